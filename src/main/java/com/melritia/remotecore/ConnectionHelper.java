/*
 * Wraps the remote core service in static calls that either query it or send commands to a client.
 * Queries build a sync action, run it on the default SyncActionBus and return the field read back
 * after the call. Commands post an action object on the service's event bus and return nothing, so
 * any outcome has to arrive some other way. Each method bails out, directly or through
 * getLastClientId, with null, false or no action when the service isn't running. Most commands go
 * to the last client id rather than to getClientId, so they depend on getLastClientId returning a
 * value.
 */
package com.melritia.remotecore;

import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.actions.ClearQueueAction;
import com.melritia.remotecore.actions.ClientIsConnectedSyncAction;
import com.melritia.remotecore.actions.ConnectClientAction;
import com.melritia.remotecore.actions.DisconnectClientAction;
import com.melritia.remotecore.actions.GetClientNameSyncAction;
import com.melritia.remotecore.actions.GetClientsListSyncAction;
import com.melritia.remotecore.actions.GetCurrentClientSyncAction;
import com.melritia.remotecore.actions.GetLastClientSyncAction;
import com.melritia.remotecore.actions.GetPlayerStateAction;
import com.melritia.remotecore.actions.GetQueueAction;
import com.melritia.remotecore.actions.GetUserFullNameSyncAction;
import com.melritia.remotecore.actions.LookupPlayerUserAction;
import com.melritia.remotecore.actions.MoveQueueItemAction;
import com.melritia.remotecore.actions.PlayItemAction;
import com.melritia.remotecore.actions.PlayItemRadioAction;
import com.melritia.remotecore.actions.PlayerAction;
import com.melritia.remotecore.actions.QueueItemAction;
import com.melritia.remotecore.actions.RemoveClientAction;
import com.melritia.remotecore.actions.RemoveQueueItemAction;
import com.melritia.remotecore.actions.SetClientNameAction;
import com.melritia.remotecore.actions.SetTrackPosAction;
import com.melritia.remotecore.actions.SetVolumeAction;
import com.melritia.remotecore.types.Client;
import com.melritia.remotecore.types.PlayerActionType;
import com.melritia.remotecore.types.PlayerItem;

import java.util.ArrayList;

public class ConnectionHelper {

	// DIRECT CALLS
	public static String getClientId() {
		// Null means no service; otherwise the result is whatever the current-client action holds
		// in m_clientId once the call returns.
		if (RemoteCoreService.getInstance() == null) return null;
		GetCurrentClientSyncAction syncAction = new GetCurrentClientSyncAction();
		SyncActionBus.getDefault().call(syncAction);
		return syncAction.m_clientId;
	}

	public static boolean isConnected() {
		if (RemoteCoreService.getInstance() == null) return false;
		ClientIsConnectedSyncAction syncAction = new ClientIsConnectedSyncAction();
		SyncActionBus.getDefault().call(syncAction);
		return syncAction.m_isConnected;
	}

	public static void connect(String clientId) {
		if (RemoteCoreService.getInstance() == null) return;
		// Only posts the request; whether the connection succeeded is not returned here.
		RemoteCoreService.getInstance().getEventBus().post(new ConnectClientAction(clientId));
	}

	public static void disconnect() {
		if (RemoteCoreService.getInstance() == null) return;
		// Disconnects the id from getClientId, not the last client that most commands here use;
		// that lookup runs a second synchronous query before the post.
		RemoteCoreService.getInstance().getEventBus().post(new DisconnectClientAction(getClientId()));
	}

	public static ArrayList<Client> getClients() {
		// Returns null, not an empty list, when the service is absent, so callers such as
		// reconnect must check for null.
		if (RemoteCoreService.getInstance() == null) return null;
		GetClientsListSyncAction syncAction = new GetClientsListSyncAction();
		SyncActionBus.getDefault().call(syncAction);
		return syncAction.m_clients;
	}

	// REMOVE CLIENT
	public static void removeClient(String clientId) {
		if (RemoteCoreService.getInstance() == null) return;
		RemoveClientAction removeClientAction = new RemoveClientAction(clientId);
		RemoteCoreService.getInstance().getEventBus().post(removeClientAction);
	}

	// SET CLIENT NAME
	public static void setClientName(String clientId, String newClientName) {
		if (RemoteCoreService.getInstance() == null) return;
		SetClientNameAction action = new SetClientNameAction(clientId, newClientName);
		RemoteCoreService.getInstance().getEventBus().post(action);
	}

	// GET NAME OF CURRENT CLIENT
	public static String getCurrentClientName() {
		// Uses the last client id, not getClientId, so the name returned is the last client's; a
		// null id, including the no-service case, returns null without a query.
		String clientId = getLastClientId();
		if (clientId == null) return null;
		GetClientNameSyncAction syncAction = new GetClientNameSyncAction(clientId);
		SyncActionBus.getDefault().call(syncAction);
		return syncAction.m_clientName;
	}

	// GET CLIENT NAME
	public static String getClientName(String clientUniqueId) {
		// Unlike getCurrentClientName, looks up whatever id is passed in, unchanged.
		if (RemoteCoreService.getInstance() == null) return null;
		GetClientNameSyncAction syncAction = new GetClientNameSyncAction(clientUniqueId);
		SyncActionBus.getDefault().call(syncAction);
		return syncAction.m_clientName;
	}

	public static String getLastClientId() {
		if (RemoteCoreService.getInstance() == null) return null;
		GetLastClientSyncAction syncAction = new GetLastClientSyncAction();
		SyncActionBus.getDefault().call(syncAction);
		return syncAction.m_clientId;
	}

	public static void reconnect() {

		// RECONNECTION
		String lastId = getLastClientId();
		// Without a remembered client there is nothing to reconnect to.
		if (lastId == null) return;
		
		// LAST CLIENT STILL KNOWN?
		ArrayList<Client> clients = getClients();
		// A null list aborts here rather than failing in the loop below.
		if (clients == null) return ;
		boolean found = false;
		for (Client client: clients) {
			// Case is ignored, so a last id of "ab12" matches a client whose m_uniqueId is "AB12";
			// the loop keeps scanning after a match, which does not change the outcome.
			if (client.m_uniqueId.equalsIgnoreCase(lastId)) found = true;
		}
		if (found == false) return;
				
		// Connects with lastId as stored, not with the casing of the matched client's id.
		connect(lastId);
	}

	// PLAYER ACTIONS
	public static void sendAction(String clientId, PlayerActionType actionType) {
		// Targets an explicit client; the overload below fills in the last client id.
		if (RemoteCoreService.getInstance() == null) return;
		RemoteCoreService.getInstance().getEventBus().post(new PlayerAction(clientId, actionType));
	}

	public static void sendAction(PlayerActionType actionType) {
		// No last client drops the action silently; the service check happens inside
		// getLastClientId.
		String clientId = getLastClientId();
		if (clientId == null) return;
		sendAction(clientId, actionType);
	}

	public static void getPlayerState() {
		if (RemoteCoreService.getInstance() == null) return;
		// Posts a request with no client id and returns nothing; ItemsHelper.getPlayerState reads
		// a state synchronously instead.
		RemoteCoreService.getInstance().getEventBus().post(new GetPlayerStateAction());
	}

	public static String getUserFullName() {
		if (RemoteCoreService.getInstance() == null) return null;
		GetUserFullNameSyncAction syncAction = new GetUserFullNameSyncAction();
		SyncActionBus.getDefault().call(syncAction);
		return syncAction.m_userFullName;
	}

	public static String getUserId() {
		if (RemoteCoreService.getInstance() == null) return null;
		// Reads the id straight from the service's user manager rather than through a sync action,
		// unlike the other getters here.
		return RemoteCoreService.getInstance().getUserMgr().getUserId();
	}

	// PlayItem ACTIONS
	public static void playItem(int index, PlayerItem item, PlayerItem contextPlayerItem) {
		if (RemoteCoreService.getInstance() == null) return;
		// The target is the last client, and the user id is attached so the action carries both.
		String clientId = getLastClientId();
		if (clientId == null) return;
		String userId = RemoteCoreService.getInstance().getUserMgr().getUserId();
		// index, item and contextPlayerItem go into the action unchecked.
		PlayItemAction action = new PlayItemAction(clientId, index, item, contextPlayerItem, userId);
		RemoteCoreService.getInstance().getEventBus().post(action);
	}

	public static void playItemRadio(PlayerItem item) {
		if (RemoteCoreService.getInstance() == null) return;
		String clientId = getLastClientId();
		if (clientId == null) return;
		String userId = RemoteCoreService.getInstance().getUserMgr().getUserId();
		// Same steps as playItem, but posts a radio request for the single item.
		RemoteCoreService.getInstance().getEventBus().post(new PlayItemRadioAction(clientId, item, userId));
	}

	public static void getQueue(int startIndex) {
		if (RemoteCoreService.getInstance() == null) return;

		// GET CLIENT ID
		String clientId = ConnectionHelper.getLastClientId();
		// This and the queue, volume and position commands below all run the same way: check for
		// the service, take the last client id, then post, with a null id dropping the request.
		if (clientId == null) return;

		// POST EVENT
		GetQueueAction getQueueAction = new GetQueueAction(clientId, startIndex);
		// startIndex is passed through unchecked; the queue itself is not returned by this method.
		RemoteCoreService.getInstance().getEventBus().post(getQueueAction);
	}

	public static void setVolume(int volume) {				
		if (RemoteCoreService.getInstance() == null) return;

		String clientId = ConnectionHelper.getLastClientId();
		if (clientId == null) return;

		// POST EVENT
		SetVolumeAction setVolAction = new SetVolumeAction(clientId, volume);
		// No range check is made on volume before posting.
		RemoteCoreService.getInstance().getEventBus().post(setVolAction);
	}

	public static void setTrackPos(int trackPos) {				
		if (RemoteCoreService.getInstance() == null) return;

		// GET CLIENT ID
		String clientId = ConnectionHelper.getLastClientId();
		if (clientId == null) return;

		// POST EVENT
		SetTrackPosAction setTrackPosAction = new SetTrackPosAction(clientId, trackPos);
		// trackPos is posted as given, with no bounds check.
		RemoteCoreService.getInstance().getEventBus().post(setTrackPosAction);
	}

	public static void queueItem(PlayerItem item, int playerIndex, PlayerItem playlistItemAfterItem, boolean moveToBottom) {		
		if (RemoteCoreService.getInstance() == null) return;

		// GET CLIENT ID
		String clientId = ConnectionHelper.getLastClientId();
		if (clientId == null) return;

		// QUEUE ITEM
		QueueItemAction queueItemAction = new QueueItemAction(clientId, item, playerIndex, playlistItemAfterItem, moveToBottom);
		// playlistItemAfterItem and moveToBottom travel in the action unchanged; nothing here
		// reads them.
		RemoteCoreService.getInstance().getEventBus().post(queueItemAction);
	}

	public static void removeQueueItem(int playerIndex) {
		if (RemoteCoreService.getInstance() == null) return;

		// GET CLIENT ID
		String clientId = ConnectionHelper.getLastClientId();
		if (clientId == null) return;

		// REMOVE QUEUE ITEM
		RemoveQueueItemAction removeQueueItemAction = new RemoveQueueItemAction(clientId, playerIndex);
		// playerIndex is sent without bounds checks.
		RemoteCoreService.getInstance().getEventBus().post(removeQueueItemAction);
	}

	public static void clearQueue() {
		if (RemoteCoreService.getInstance() == null) return;

		// GET CLIENT ID
		String clientId = ConnectionHelper.getLastClientId();
		if (clientId == null) return;

		// CLEAR QUEUE
		ClearQueueAction clearQueueAction = new ClearQueueAction(clientId);
		RemoteCoreService.getInstance().getEventBus().post(clearQueueAction);
	}


	public static void moveQueueItem(int fromIndex, int toIndex) {
		if (RemoteCoreService.getInstance() == null) return;

		// GET CLIENT ID
		String clientId = ConnectionHelper.getLastClientId();
		if (clientId == null) return;

		// MOVE QUEUE ITEM
		MoveQueueItemAction moveQueueItemAction = new MoveQueueItemAction(clientId, fromIndex, toIndex);
		// fromIndex and toIndex are sent as given; equal values are not filtered out.
		RemoteCoreService.getInstance().getEventBus().post(moveQueueItemAction);
	}

	// LOOKUP PLAYER USER
	public static void getPlayerUser() {
		if (RemoteCoreService.getInstance() == null) return;

		// GET CLIENT ID
		String clientId = ConnectionHelper.getLastClientId();
		if (clientId == null) return;

		LookupPlayerUserAction lookupPlayerUserAction = new LookupPlayerUserAction(clientId);
		// Posts the lookup for the last client; no answer comes back from this call.
		RemoteCoreService.getInstance().getEventBus().post(lookupPlayerUserAction);
	}

}
