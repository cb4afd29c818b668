/*
 * start brings up PushServer first and then binds this port through Ports.listen. Every POST body
 * is parsed as an HGenericMsg and handed to answer, which checks the id and serves the two
 * authentication keywords unencrypted. For any other keyword answer needs the device's active key
 * and matching magic: it decrypts the data, lets request dispatch on the keyword, and encrypts the
 * inner reply with the same key and IV. A device gets an active key only after proof finds the
 * SHA-256 of its random value in the hash that it decrypts with the pending key from authDevice,
 * so that pair of calls must come before any encrypted request. Pairing in request looks the
 * computer up by lowercased id, so registerComputer must run first. State lives in static maps
 * shared by the HTTP threads and the in-JVM calls, and each Device object is the lock for its own
 * key, clients and awaiting list.
 */
package standin;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.melritia.Hermes.proto.HermesProtocol;
import com.melritia.Hermes.proto.HermesProtocol.HGenericStatus;
import com.melritia.Hermes.tools.Crypto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in Hermes relay server, in this JVM on loopback at localhost:18471 (the app's
 * remote_servers setting). It speaks HermesProtocol as the app's HttpServerCom sends it:
 * POST / with a serialized HGenericMsg, answered by an HGenericReply (its data AES-encrypted with
 * the device's server key when the request was); GET / answers 200 (reachability).
 * Devices are known by HGenericMsg.id, their push token. ServerAuthDevice makes a key, IV, magic
 * and random value, answers Success and pushes them (HPushKeywords.AuthDevice); the proof must be
 * SHA-256(random) encrypted with that key. Encrypted requests need that key and magic.
 *
 * The computer side: a computer joins with registerComputer(clientId, serverKey, serverIv,
 * serverMagic, additionalData, side), the server key, IV and magic that its QR code shows and the
 * additional data (already encrypted with its device key). A device that proves the same values
 * (ServerDeviceAuthClient) is paired with it. Each HPublishMsg from a paired device is handed to
 * side.onDeviceMessage(deviceId, msg): msg is the device's serialized HGenericMsg, encrypted
 * with the device/computer key that the relay does not know; false means the computer is offline
 * (StatusDisconnected). The computer writes to a device with sendToDevice(clientId, deviceId,
 * msg): pushed to the device (HPushKeywords.ClientMsg), or, too large for a push, kept for
 * ServerGetAwaitingMsgs and announced by an HPushKeywords.AwaitingMsgs push.
 */
public class RelayServer {
    public static final int PORT = 18471;
    public static final String URL = "localhost:" + PORT;
    /** Longest message text that a push carries. */
    public static final int MAX_PUSH = 4000;

    public interface ComputerSide {
        boolean onDeviceMessage(String deviceId, byte[] msg);
    }

    private static class Device {
        byte[] m_key, m_iv, m_random, m_pendingKey, m_pendingIv;
        int m_magic, m_pendingMagic;
        final Set<String> m_clients = new HashSet<>();
        final List<ByteString> m_awaiting = new ArrayList<>();
    }

    private static class Computer {
        byte[] m_key, m_iv, m_additionalData;
        int m_magic;
        ComputerSide m_side;
    }

    private static HttpServer s_server;
    private static final SecureRandom s_random = new SecureRandom();
    private static final Map<String, Device> s_devices = new ConcurrentHashMap<>();
    private static final Map<String, Computer> s_computers = new ConcurrentHashMap<>();
    private static final Map<String, String> s_refreshTokens = new ConcurrentHashMap<>();

    public static synchronized void start() {
        PushServer.start();
        if (s_server != null && System.getProperties().get(RelayServer.class.getName()) == s_server) {
            return;
        }
        // a test sandbox loads its own copy of this class: the latest one takes the port over
        Object running = System.getProperties().get(RelayServer.class.getName());
        if (running instanceof HttpServer) {
            ((HttpServer) running).stop(0);
        }
        s_server = Ports.listen(PORT);
        s_server.createContext("/", RelayServer::onRequest);
        s_server.setExecutor(Executors.newCachedThreadPool());
        s_server.start();
        System.getProperties().put(RelayServer.class.getName(), s_server);
    }

    public static void registerComputer(String clientId, byte[] serverKey, byte[] serverIv, int serverMagic,
                                        byte[] additionalData, ComputerSide side) {
        Computer c = new Computer();
        c.m_key = serverKey;
        c.m_iv = serverIv;
        c.m_magic = serverMagic;
        c.m_additionalData = additionalData;
        c.m_side = side;
        s_computers.put(clientId.toLowerCase(), c);
    }

    public static HGenericStatus sendToDevice(String clientId, String deviceId, byte[] msg) {
        Device d = deviceId == null ? null : s_devices.get(deviceId);
        if (d == null) {
            return HGenericStatus.StatusNotFound;
        }
        String text = Base64.getEncoder().encodeToString(msg);
        Map<String, String> push = new HashMap<>();
        synchronized (d) {
            if (!d.m_clients.contains(clientId.toLowerCase())) {
                return HGenericStatus.StatusAuthenticateClientFailed;
            }
            if (text.length() > MAX_PUSH) {
                d.m_awaiting.add(ByteString.copyFrom(msg));
                push.put("keyword", Integer.toString(HermesProtocol.HPushKeywords.AwaitingMsgs.getNumber()));
            } else {
                push.put("keyword", Integer.toString(HermesProtocol.HPushKeywords.ClientMsg.getNumber()));
                push.put("msg", text);
            }
        }
        return PushServer.send(deviceId, push) ? HGenericStatus.StatusSuccess : HGenericStatus.StatusDisconnected;
    }

    private static void onRequest(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 200, new byte[0]);
            return;
        }
        HermesProtocol.HGenericReply reply;
        try {
            reply = answer(HermesProtocol.HGenericMsg.parseFrom(body));
        } catch (InvalidProtocolBufferException e) {
            send(exchange, 400, new byte[0]);
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
            return;
        }
        send(exchange, 200, reply.toByteArray());
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static HermesProtocol.HGenericReply plain(MessageLite inner) {
        return HermesProtocol.HGenericReply.newBuilder().setEncrypted(false).setData(inner.toByteString()).build();
    }

    private static HermesProtocol.HStatus status(HGenericStatus s) {
        return HermesProtocol.HStatus.newBuilder().setStatus(s).build();
    }

    /** Every reply holds its status in field 1, so a bare status reads as any reply. */
    private static MessageLite only(HGenericStatus s) {
        return HermesProtocol.HAuthDeviceReply.newBuilder().setStatus(status(s)).build();
    }

    private static HermesProtocol.HClientLocation location(String clientId) {
        return HermesProtocol.HClientLocation.newBuilder().setId(clientId).setServerUrl(URL).build();
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        s_random.nextBytes(b);
        return b;
    }

    private static HermesProtocol.HGenericReply answer(HermesProtocol.HGenericMsg msg) throws InvalidProtocolBufferException {
        int keyword = msg.getKeyword();
        if (!msg.hasId() || msg.getId().isEmpty()) {
            return plain(only(HGenericStatus.StatusNoRegistrationId));
        }
        if (keyword == HermesProtocol.HGenericKeywords.ServerAuthDevice.getNumber()) {
            return plain(authDevice(msg.getId()));
        }
        if (keyword == HermesProtocol.HGenericKeywords.ServerAuthDeviceProof.getNumber()) {
            return plain(proof(msg.getId(), HermesProtocol.HAuthDeviceProofMsg.parseFrom(msg.getData())));
        }
        Device d = s_devices.get(msg.getId());
        if (!msg.getEncrypted() || d == null || d.m_key == null) {
            return plain(only(HGenericStatus.StatusMissingEncryptionData));
        }
        if (msg.getMagic() != d.m_magic) {
            return plain(only(HGenericStatus.StatucEncryptionDataOutdated));
        }
        byte[] data = msg.hasData() ? Crypto.decryptAes(msg.getData().toByteArray(), d.m_key, d.m_iv) : new byte[0];
        if (data == null) {
            return plain(only(HGenericStatus.StatusDecryptionError));
        }
        MessageLite inner = request(msg.getId(), d, keyword, data);
        return HermesProtocol.HGenericReply.newBuilder().setEncrypted(true)
                .setData(ByteString.copyFrom(Crypto.encryptAes(inner.toByteArray(), d.m_key, d.m_iv))).build();
    }

    private static MessageLite authDevice(String deviceId) {
        Device d = s_devices.computeIfAbsent(deviceId, id -> new Device());
        HermesProtocol.HAuthDevicePushMsg.Builder push = HermesProtocol.HAuthDevicePushMsg.newBuilder();
        synchronized (d) {
            d.m_pendingKey = randomBytes(32);
            d.m_pendingIv = randomBytes(16);
            d.m_pendingMagic = s_random.nextInt(Integer.MAX_VALUE - 1) + 1;
            d.m_random = randomBytes(32);
            push.setServerDeviceEncryptionKey(ByteString.copyFrom(d.m_pendingKey))
                .setServerDeviceEncryptionIv(ByteString.copyFrom(d.m_pendingIv))
                .setMagic(d.m_pendingMagic)
                .setRandomValue(ByteString.copyFrom(d.m_random));
        }
        Map<String, String> data = new HashMap<>();
        data.put("keyword", Integer.toString(HermesProtocol.HPushKeywords.AuthDevice.getNumber()));
        data.put("msg", Base64.getEncoder().encodeToString(push.build().toByteArray()));
        if (!PushServer.send(deviceId, data)) {
            return only(HGenericStatus.StatusNoRegistrationId);
        }
        return only(HGenericStatus.StatusSuccess);
    }

    private static MessageLite proof(String deviceId, HermesProtocol.HAuthDeviceProofMsg proof) {
        Device d = s_devices.get(deviceId);
        if (d == null) {
            return only(HGenericStatus.StatusNotFound);
        }
        synchronized (d) {
            if (d.m_random == null) {
                return only(HGenericStatus.StatusNotFound);
            }
            byte[] hash = Crypto.getSha256(d.m_random);
            byte[] proved = Crypto.decryptAes(proof.getEncryptedRandomValueHash().toByteArray(), d.m_pendingKey, d.m_pendingIv);
            d.m_random = null;
            if (!Arrays.equals(hash, proved)) {
                return only(HGenericStatus.StatusCryptoError);
            }
            d.m_key = d.m_pendingKey;
            d.m_iv = d.m_pendingIv;
            d.m_magic = d.m_pendingMagic;
            return HermesProtocol.HAuthDeviceProofReply.newBuilder().setStatus(status(HGenericStatus.StatusSuccess))
                    .setRandomValueHash(ByteString.copyFrom(hash)).build();
        }
    }

    private static MessageLite request(String deviceId, Device d, int keyword, byte[] data) throws InvalidProtocolBufferException {
        if (keyword == HermesProtocol.HGenericKeywords.ServerDeviceAuthClient.getNumber()) {
            HermesProtocol.HDeviceAuthClientMsg m = HermesProtocol.HDeviceAuthClientMsg.parseFrom(data);
            Computer c = s_computers.get(m.getClientId().toLowerCase());
            if (c == null) {
                return only(HGenericStatus.StatusNotFound);
            }
            if (c.m_magic != m.getMagic() || !Arrays.equals(c.m_key, m.getServerClientEncryptionKey().toByteArray())
                    || !Arrays.equals(c.m_iv, m.getServerClientEncryptionIv().toByteArray())) {
                return only(HGenericStatus.StatusAuthenticateClientFailed);
            }
            synchronized (d) {
                d.m_clients.add(m.getClientId().toLowerCase());
            }
            return only(HGenericStatus.StatusSuccess);
        }
        if (keyword == HermesProtocol.HGenericKeywords.ServerGetToken.getNumber()) {
            String clientId = HermesProtocol.HGetTokenMsg.parseFrom(data).getClientId();
            if (!s_computers.containsKey(clientId.toLowerCase())) {
                return only(HGenericStatus.StatusNotFound);
            }
            return HermesProtocol.HGetTokenReply.newBuilder().setStatus(status(HGenericStatus.StatusSuccess))
                    .setClientLocation(location(clientId)).setToken(Base64.getUrlEncoder().encodeToString(randomBytes(24))).build();
        }
        if (keyword == HermesProtocol.HGenericKeywords.ServerGetClientsLocation.getNumber()) {
            HermesProtocol.HGetClientsLocationReply.Builder reply = HermesProtocol.HGetClientsLocationReply.newBuilder()
                    .setStatus(status(HGenericStatus.StatusSuccess));
            for (String clientId : HermesProtocol.HGetClientsLocationMsg.parseFrom(data).getClientsIdList()) {
                if (s_computers.containsKey(clientId.toLowerCase())) {
                    reply.addClientsLocation(location(clientId));
                }
            }
            return reply.build();
        }
        if (keyword == HermesProtocol.HGenericKeywords.ServerOAuthToken.getNumber()) {
            return oauth(HermesProtocol.HOAuthTokenMsg.parseFrom(data));
        }
        if (keyword == HermesProtocol.HGenericKeywords.ServerGetAwaitingMsgs.getNumber()) {
            synchronized (d) {
                HermesProtocol.HAwaitingMsgsReply reply = HermesProtocol.HAwaitingMsgsReply.newBuilder()
                        .setStatus(status(HGenericStatus.StatusSuccess)).addAllAwaitingMsgs(d.m_awaiting).build();
                d.m_awaiting.clear();
                return reply;
            }
        }
        if (keyword == HermesProtocol.HGenericKeywords.ServerGetClientAdditionalData.getNumber()) {
            Computer c = s_computers.get(HermesProtocol.HGetAdditionalDataMsg.parseFrom(data).getClientId().toLowerCase());
            if (c == null || c.m_additionalData == null) {
                return only(HGenericStatus.StatusNotFound);
            }
            return HermesProtocol.HGetAdditionalDataReply.newBuilder().setStatus(status(HGenericStatus.StatusSuccess))
                    .setAdditionalData(ByteString.copyFrom(c.m_additionalData)).build();
        }
        if (keyword == HermesProtocol.HGenericKeywords.ServerPublishMsg.getNumber()) {
            HermesProtocol.HPublishMsg m = HermesProtocol.HPublishMsg.parseFrom(data);
            String clientId = m.getTargetId().toLowerCase();
            Computer c = s_computers.get(clientId);
            HGenericStatus s;
            boolean paired;
            synchronized (d) {
                paired = d.m_clients.contains(clientId);
            }
            if (c == null) {
                s = HGenericStatus.StatusNotFound;
            } else if (!paired) {
                s = HGenericStatus.StatusAuthenticateClientFailed;
            } else if (c.m_side == null || !c.m_side.onDeviceMessage(deviceId, m.getMsg().toByteArray())) {
                s = HGenericStatus.StatusDisconnected;
            } else {
                s = HGenericStatus.StatusSuccess;
            }
            return HermesProtocol.HPublishMsgReply.newBuilder().setStatus(status(s)).setClientLocation(location(m.getTargetId())).build();
        }
        return only(HGenericStatus.StatusInvalidServerMsg);
    }

    /**
     * "refresh" trades a refresh token that this server gave for new tokens; any other action
     * trades a non-empty authorization code.
     */
    private static MessageLite oauth(HermesProtocol.HOAuthTokenMsg m) {
        if (m.getCode().isEmpty()) {
            return only(HGenericStatus.StatusNoData);
        }
        if (m.getAction().equals("refresh") && !m.getServiceName().equals(s_refreshTokens.remove(m.getCode()))) {
            return only(HGenericStatus.StatusNotFound);
        }
        String refreshToken = Base64.getUrlEncoder().encodeToString(randomBytes(24));
        s_refreshTokens.put(refreshToken, m.getServiceName());
        return HermesProtocol.HOAuthTokenReply.newBuilder().setStatus(status(HGenericStatus.StatusSuccess))
                .setServiceName(m.getServiceName()).setAction(m.getAction()).setCode(m.getCode())
                .setOauthToken(Base64.getUrlEncoder().encodeToString(randomBytes(24)))
                .setRefreshToken(refreshToken).setExpiresInSeconds(3600).build();
    }
}
