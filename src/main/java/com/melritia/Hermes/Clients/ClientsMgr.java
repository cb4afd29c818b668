/*
 * Keeps the device's list of paired clients as a protobuf Clients message loaded from and saved to
 * file through ProtoFile, along with an in-memory list of client locations fetched from the
 * server. Messages are immutable, so each change rebuilds m_clients: the entry whose unique id
 * matches (ignoring case) is removed, the edited copy is appended, and the result is saved.
 * newClient holds a client as pending until an authentication event names it, and only then stores
 * it with a fresh last-auth time. EventBus handlers run on async threads, so m_clientsLock guards
 * the client and location lists, and m_clientLock guards the pending client. A
 * CheckClientsLocationEvent sends every stored id to the server, and the reply or failure events
 * are turned into ClientsLocationChecked or ClientsLocationCheckFailed events.
 */
package com.melritia.Hermes.Clients;

import android.util.Log;

import com.melritia.Hermes.Events.CheckClientsLocationEvent;
import com.melritia.Hermes.Events.ClientAuthenticatedEvent;
import com.melritia.Hermes.Events.ClientLastAuthTimeChangedEvent;
import com.melritia.Hermes.Events.ClientMessageEvent;
import com.melritia.Hermes.Events.ClientNeedUpdateEvent;
import com.melritia.Hermes.Events.ClientUpdatedEvent;
import com.melritia.Hermes.Events.ClientsLocationCheckFailedEvent;
import com.melritia.Hermes.Events.ClientsLocationCheckedEvent;
import com.melritia.Hermes.Events.ClientsLocationEvent;
import com.melritia.Hermes.Events.GetClientsLocationFailedEvent;
import com.melritia.Hermes.Events.UnableToAuthenticateClientEvent;
import com.melritia.Hermes.Events.UnableToGetClientsLocationEvent;
import com.melritia.Hermes.Events.UnknownClientLocation;
import com.melritia.Hermes.HermesGlobals;
import com.melritia.Hermes.R;
import com.melritia.Hermes.Server.HttpProtocol;
import com.melritia.Hermes.Service.HermesService;
import com.melritia.Hermes.proto.HermesAndroid;
import com.melritia.Hermes.proto.HermesProtocol;
import com.melritia.Hermes.tools.ProtoFile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClientsMgr {

    /**
     * Supplies resources, the event bus and the authentication component used below.
     */
    private HermesService m_service;
    /**
     * Null means no stored list, and every reader checks for it; removeAllClients leaves an empty
     * message instead of null.
     */
    private HermesAndroid.Clients m_clients = null;
    /**
     * Stays null until the first ClientsLocationEvent, and setClientLocation only replaces entries
     * in it, never adds them.
     */
    private List<HermesProtocol.HClientLocation> m_clientsLocation = null;
    /**
     * Guards both m_clients and m_clientsLocation.
     */
    private Lock m_clientsLock = new ReentrantLock();

    /**
     * Set by newClient and cleared by the success or failure handler for the same id.
     */
    private HermesAndroid.Client m_client = null;
    private Lock m_clientLock = new ReentrantLock();

    public ClientsMgr(HermesService service) {
        m_service = service;
        m_clients = (HermesAndroid.Clients) ProtoFile.loadProto(m_service, HermesAndroid.Clients.class);
        // Remove all clients that do not have the push id set
        // They can't use push
        if (m_service.getResources().getBoolean(R.bool.hermes_force_com_by_push)) {
            removeNotPushClients();
        }
        // Registering last means no async handler can run before the stored list is loaded and
        // filtered.
        m_service.getEventBus().register(this);
    }

    /**
     * i is the index of the current client in the rebuilt message and only advances when a client
     * is kept, because each removal shifts later entries down; for [A push, B none, C push], A
     * makes i 1, B is removed at index 1, and C makes i 2.
     */
    private void removeNotPushClients() {
        m_clientsLock.lock();
        if (m_clients != null) {
            int i = 0;
            for (HermesAndroid.Client client : m_clients.getClientsList()) {
                if (client.hasPushId()) {
                    i++;
                    continue;
                }
                m_clients = m_clients.toBuilder().removeClients(i).build();
            }
            // Saves even when nothing was removed.
            ProtoFile.saveProto(m_service, m_clients);
        }
        m_clientsLock.unlock();
    }

    /**
     * Drops any stored entry with the same id, then starts authentication with the server key, iv
     * and magic; the client goes back into the list only when ClientAuthenticatedEvent arrives,
     * and the method always returns true.
     */
    public boolean newClient(HermesAndroid.Client client) {
        m_clientLock.lock();
        m_client = client;
        m_clientLock.unlock();

        // false leaves the file unchanged until the next save writes the removal.
        removeClient(client.getUniqueId(), false);

        m_clientLock.lock();
        m_service.getAuthentication().authenticateClient(m_client.getUniqueId(),
                m_client.getServerEncryptionKey().toByteArray(),
                m_client.getServerEncryptionIv().toByteArray(),
                m_client.getServerMagic());
        m_clientLock.unlock();

        return true;
    }

    /**
     * Removes only the first entry whose id matches, ignoring case; update controls whether the
     * result is saved right away.
     */
    private void removeClient(String clientId, boolean update) {
        m_clientsLock.lock();
        if (m_clients != null) {
            int i = 0;
            for (HermesAndroid.Client client : m_clients.getClientsList()) {
                if (client.getUniqueId().equalsIgnoreCase(clientId)) {
                    m_clients = m_clients.toBuilder().removeClients(i).build();
                    break;
                }
                i++;
            }
        }
        if (update && m_clients != null) {
            ProtoFile.saveProto(m_service, m_clients);
        }
        m_clientsLock.unlock();
    }

    /**
     * Appends rather than replaces, so callers remove the matching id first to keep ids unique; an
     * edited client therefore moves to the end of the list, and every call saves.
     */
    private void updateClient(HermesAndroid.Client.Builder client) {
        m_clientsLock.lock();
        if (m_clients != null) {
            m_clients = m_clients.toBuilder().addClients(client).build();
        } else {
            m_clients = HermesAndroid.Clients.newBuilder().addClients(client).build();
        }
        ProtoFile.saveProto(m_service, m_clients);
        m_clientsLock.unlock();
    }

    /**
     * True for an unknown client, one never authenticated (time 0), or one last authenticated more
     * than 30 days ago.
     */
    public boolean shouldResetClientAuth(String clientId) {
        HermesAndroid.Client client = getClientFromId(clientId);

        if (client == null)
            return true;

        // 1000L * 60 * 60 * 24 * 30 is 2,592,000,000 ms; the L keeps the product in long range,
        // since it exceeds the int maximum.
        if (client.getLastAuthTime() == 0 || (System.currentTimeMillis() - client.getLastAuthTime()) > 1000L * 60 * 60 * 24 * 30)
            return true;
        return false;
    }

    /**
     * Unknown ids are ignored; otherwise the client is replaced by a copy stamped with the current
     * time and the new time is posted.
     */
    public void resetClientLastAuthTime(String clientId) {
        HermesAndroid.Client client = getClientFromId(clientId);

        if (client == null)
            return;

        removeClient(client);
        long authTime = System.currentTimeMillis();
        updateClient(client.toBuilder().setLastAuthTime(authTime));
        m_service.getEventBus().post(new ClientLastAuthTimeChangedEvent(authTime));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onClientAuthenticatedEvent(ClientAuthenticatedEvent event) {
        // Prefers the pending client when its id matches and clears it; otherwise updates an
        // already stored client, and ignores ids that match neither.
        HermesAndroid.Client client = null;

        m_clientLock.lock();
        if (m_client != null && event.m_clientId.equalsIgnoreCase(m_client.getUniqueId())) {
            client = m_client;
            m_client = null;
        }
        else {
            client = getClientFromId(event.m_clientId);
            if (client == null) {
                // Released before the early return, because the shared unlock below would be
                // skipped.
                m_clientLock.unlock();
                return;
            }
        }
        m_clientLock.unlock();

        // Remove-then-append stores the client with the new auth time, whether it came from the
        // pending slot or the stored list.
        removeClient(client);
        long authTime = System.currentTimeMillis();
        updateClient(client.toBuilder().setLastAuthTime(authTime));
        m_service.getEventBus().post(new ClientUpdatedEvent(client.getUniqueId()));
        m_service.getEventBus().post(new ClientLastAuthTimeChangedEvent(authTime));
        Log.d(HermesGlobals.TAG, "client authenticated");
    }

    /**
     * Only a failure for the pending client matters: it is dropped, and the stored entry with that
     * id, already removed in memory by newClient, is not restored.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUnableToAuthenticateClientEvent(UnableToAuthenticateClientEvent event) {
        m_clientLock.lock();
        if (m_client != null && event.m_clientId.equalsIgnoreCase(m_client.getUniqueId())) {
         m_client = null;
        } else {
            m_clientLock.unlock();
            return;
        }
        m_clientLock.unlock();

        Log.d(HermesGlobals.TAG, "unable to authenticate client " + event.m_status.toString());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCheckClientsLocationEvent(CheckClientsLocationEvent event) {
        getClientsLocation();
    }

    /**
     * Copies the reply into a mutable list, so setClientLocation can replace entries in place,
     * then swaps it in under the lock.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onClientsLocationEvent(ClientsLocationEvent event) {
        List<HermesProtocol.HClientLocation> clientsLocation = new ArrayList<>();
        for (HermesProtocol.HClientLocation location : event.m_getClientsLocationReply.getClientsLocationList()) {
            clientsLocation.add(location);
        }

        m_clientsLock.lock();
        m_clientsLocation = clientsLocation;
        m_clientsLock.unlock();

        m_service.getEventBus().post(new ClientsLocationCheckedEvent());
    }

    /**
     * Both failure paths, this one and the next handler, report the same
     * ClientsLocationCheckFailedEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetClientsLocationFailedEvent(GetClientsLocationFailedEvent event) {
        m_service.getEventBus().post(new ClientsLocationCheckFailedEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUnableToGetClientsLocationEvent(UnableToGetClientsLocationEvent event) {
        m_service.getEventBus().post(new ClientsLocationCheckFailedEvent());
    }

    /**
     * Resetting the last-auth time to 0 makes shouldResetClientAuth return true for this client
     * next time.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUnknownClientLocation(UnknownClientLocation event) {
        HermesAndroid.Client client = getClientFromId(event.m_clientId);

        if (client == null)
            return;

        removeClient(client);

        updateClient(client.toBuilder().setLastAuthTime(0));
    }

    /**
     * Only DeviceClientKeyUpdate messages count; the message id is used as the client id, and the
     * event is posted only when that client is stored.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onClientMessageEvent(ClientMessageEvent event) {
        if (event.m_genericMsgBuilder.getKeyword() != HermesProtocol.HGenericKeywords.DeviceClientKeyUpdate.getNumber())
            return;
        if (!setClientNeedUpdate(event.m_genericMsgBuilder.getId()))
            return;
        m_service.getEventBus().post(new ClientNeedUpdateEvent(event.m_genericMsgBuilder.getId()));
    }

    /**
     * Collects the ids under the lock and sends the request after releasing it; with no list it
     * posts StatusNoData instead of sending.
     */
    public void getClientsLocation() {
        ArrayList<String> clients = new ArrayList<>();

        m_clientsLock.lock();
        if (m_clients == null) {
            m_service.getEventBus().post(new GetClientsLocationFailedEvent(HermesProtocol.HGenericStatus.StatusNoData));
            m_clientsLock.unlock();
            return;
        }

        for (HermesAndroid.Client client : m_clients.getClientsList()) {
            clients.add(client.getUniqueId());
        }
        m_clientsLock.unlock();

        HttpProtocol.getClientsLocation(m_service, clients);
    }

    /**
     * Returns the first location whose id matches, ignoring case, or null when none matches or no
     * locations have been fetched yet.
     */
    public HermesProtocol.HClientLocation getClientLocation(String clientId) {
        m_clientsLock.lock();
        if (m_clientsLocation == null) {
            m_clientsLock.unlock();
            return null;
        }
        for (HermesProtocol.HClientLocation clientLocation : m_clientsLocation) {
            Log.d(HermesGlobals.TAG, "current location id : " + clientLocation.getId());
            Log.d(HermesGlobals.TAG, "client id : " + clientId);
            if (clientLocation.getId().equalsIgnoreCase(clientId)) {
                m_clientsLock.unlock();
                return clientLocation;
            }
        }
        m_clientsLock.unlock();
        return null;
    }

    /**
     * Replaces the location with the same id; unknown ids, and calls made before any fetch, change
     * nothing.
     */
    public void setClientLocation(HermesProtocol.HClientLocation location) {
        m_clientsLock.lock();
        if (m_clientsLocation == null) {
            m_clientsLock.unlock();
            return;
        }
        int i = 0;
        for (HermesProtocol.HClientLocation clientLocation : m_clientsLocation) {
            if (clientLocation.getId().equalsIgnoreCase(location.getId())) {
                m_clientsLocation.set(i, location);
                m_clientsLock.unlock();
                return;
            }
            i++;
        }
        m_clientsLock.unlock();
    }

    /**
     * Null for an unknown client.
     */
    public byte[] getClientEncryptionKey(String clientId) {
        HermesAndroid.Client client = getClientFromId(clientId);
        if (client == null)
            return null;
        return client.getEncryptionKey().toByteArray();
    }

    /**
     * Null both for unknown clients and for clients without a push id.
     */
    public String getClientPushId(String clientId) {
        HermesAndroid.Client client = getClientFromId(clientId);
        if (client == null)
            return null;
        if (client.hasPushId())
            return client.getPushId();
        return null;
    }

    public byte[] getClientEncryptionIv(String clientId) {
        HermesAndroid.Client client = getClientFromId(clientId);
        if (client == null)
            return null;
        return client.getEncryptionIv().toByteArray();
    }

    /**
     * Returns 0 for an unknown client, so callers can't tell it from a stored magic of 0.
     */
    public int getClientMagic(String clientId) {
        HermesAndroid.Client client = getClientFromId(clientId);
        if (client == null)
            return 0;
        return client.getDeviceMagic();
    }

    /**
     * An unknown client is treated as needing an update.
     */
    public boolean clientNeedUpdate(String clientId) {
        HermesAndroid.Client client = getClientFromId(clientId);
        if (client == null)
            return true;
        return client.getNeedUpdate();
    }

    /**
     * Same lookup as getClient, but without the null-id check.
     */
    private HermesAndroid.Client getClientFromId(String clientId) {
        HermesAndroid.Client resultClient = null;
        m_clientsLock.lock();
        if (m_clients == null) {
            m_clientsLock.unlock();
            return null;
        }

        for (HermesAndroid.Client client : m_clients.getClientsList()) {
            if (client.getUniqueId().equalsIgnoreCase(clientId)) {
                resultClient = client;
                break;
            }
        }
        m_clientsLock.unlock();
        return resultClient;
    }

    /**
     * Returns the message current at the time of the call; later changes build new messages and
     * leave the returned one as it was.
     */
    public HermesAndroid.Clients getClients() {
        HermesAndroid.Clients clients;

        m_clientsLock.lock();
        clients = m_clients;
        m_clientsLock.unlock();

        return clients;
    }

    public HermesAndroid.Client getClient(String clientId) {
        if (clientId == null)
            return null;
        m_clientsLock.lock();
        if (m_clients == null) {
            m_clientsLock.unlock();
            return null;
        }
        for (HermesAndroid.Client client : m_clients.getClientsList()) {
            if (client.getUniqueId().equalsIgnoreCase(clientId)) {
                m_clientsLock.unlock();
                return client;
            }
        }
        m_clientsLock.unlock();
        return null;
    }

    /**
     * Returns false for an unknown id; otherwise stores a copy with needUpdate set, and
     * updateClient saves it.
     */
    public boolean setClientNeedUpdate(String clientId) {
        HermesAndroid.Client client = getClientFromId(clientId);
        if (client == null)
            return false;

        removeClient(clientId, false);
        HermesAndroid.Client.Builder clientBuilder = client.toBuilder();
        clientBuilder.setNeedUpdate(true);
        updateClient(clientBuilder);

        return true;
    }

    /**
     * Same replace pattern as setClientNeedUpdate, changing only the name.
     */
    public boolean setClientName(String clientId, String name) {
        HermesAndroid.Client client = getClientFromId(clientId);
        if (client == null)
            return false;

        removeClient(clientId, false);
        HermesAndroid.Client.Builder clientBuilder = client.toBuilder();
        clientBuilder.setName(name);
        updateClient(clientBuilder);

        return true;
    }

    /**
     * Adds the client only when its id is not stored yet; an existing entry is left unchanged.
     */
    public void setClient(HermesAndroid.Client client) {
        HermesAndroid.Client userClient = getClientFromId(client.getUniqueId());
        if (userClient != null)
            return;
        removeClient(client);
        updateClient(client.toBuilder());
    }

    /**
     * Unlike the internal removals, this one saves at once.
     */
    public void removeClient(HermesAndroid.Client client) {
        removeClient(client.getUniqueId(), true);
    }

    /**
     * Stores an empty message rather than null, so getClientsLocation then sends a request with no
     * ids instead of posting a failure.
     */
    public void removeAllClients() {
        m_clientsLock.lock();
        m_clients = HermesAndroid.Clients.newBuilder().build();
        ProtoFile.saveProto(m_service, m_clients);
        m_clientsLock.unlock();
    }
}
