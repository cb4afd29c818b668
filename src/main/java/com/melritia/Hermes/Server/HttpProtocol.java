/*
 * Builds a protobuf request for each server operation, sends it through the service's HTTP channel
 * and turns each reply into an event on the service's event bus. Device authentication takes two
 * steps: authDevice sends the opening request, and authDeviceProof handles the server's base64
 * answer. That second step proves the device can use the server's key by encrypting a SHA-256
 * hash, then checks that the server echoes the plain hash back. Most callbacks check three things
 * in order: transport status, whether the reply parses, and the status inside the reply. getToken
 * and publishThroughServer also retry on the server named in a StatusNotFound reply.
 */
package com.melritia.Hermes.Server;

import android.util.Base64;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.melritia.Hermes.Events.ClientAuthenticatedEvent;
import com.melritia.Hermes.Events.ClientMessageEvent;
import com.melritia.Hermes.Events.ClientsLocationEvent;
import com.melritia.Hermes.Events.DeviceAuthenticatedToServerEvent;
import com.melritia.Hermes.Events.MsgPublishedEvent;
import com.melritia.Hermes.Events.OAuthTokenActionEvent;
import com.melritia.Hermes.Events.ServerTokenEvent;
import com.melritia.Hermes.Events.UnablePublishMsgEvent;
import com.melritia.Hermes.Events.UnableToAuthenticateClientEvent;
import com.melritia.Hermes.Events.UnableToAuthenticateToServerEvent;
import com.melritia.Hermes.Events.UnableToGetAwaitingMsgsEvent;
import com.melritia.Hermes.Events.UnableToGetClientsLocationEvent;
import com.melritia.Hermes.Events.UnableToGetTokenEvent;
import com.melritia.Hermes.Events.UnableToPerformOAuthTokenActionEvent;
import com.melritia.Hermes.HermesGlobals;
import com.melritia.Hermes.Service.HermesService;
import com.melritia.Hermes.proto.HermesProtocol;
import com.melritia.Hermes.tools.Crypto;

import java.util.Arrays;
import java.util.List;

/**
 * Has no fields. Every operation is a static method that reaches all shared state through the
 * HermesService it is given, so one instance is as good as none.
 */
public class HttpProtocol {

    /**
     * Holds no state; callers use the static methods directly.
     */
    public HttpProtocol() {
    }

    /**
     * Sends HAuthDeviceMsg and handles the reply asynchronously. Each of the three failure checks
     * clears the authentication in-progress flag before posting UnableToAuthenticateToServerEvent,
     * so another attempt can start. A successful reply posts nothing here; the handshake continues
     * in authDeviceProof.
     */
    public static void authDevice(final HermesService service) {
        HermesProtocol.HAuthDeviceMsg.Builder msgBuilder = HermesProtocol.HAuthDeviceMsg.newBuilder();
        // getNumber stores the enum's wire number in the message's int field.
        msgBuilder.setDeviceStore(HermesProtocol.HDeviceStore.GooglePlay.getNumber());

        service.getHttpServerCom().sendMessageAsync(HermesProtocol.HGenericKeywords.ServerAuthDevice.getNumber(), msgBuilder.build().toByteArray(),
                false, new HttpServerCom.MessageCallback() {
            @Override
            public void onMessageSent(HermesProtocol.HGenericStatus status, byte[] replyBytes) {
                // The transport status is passed on unchanged, whereas a failed send in
                // authDeviceProof is always reported as StatusHttpError.
                if (status != HermesProtocol.HGenericStatus.StatusSuccess) {
                    service.getAuthentication().resetAuthInProgressFlag();
                    service.getEventBus().
                            post(new UnableToAuthenticateToServerEvent(status, "unable to send AuthDeviceMsg to server"));
                    return;
                }

                HermesProtocol.HAuthDeviceReply reply;
                try {
                    reply = HermesProtocol.HAuthDeviceReply.parseFrom(replyBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    service.getAuthentication().resetAuthInProgressFlag();
                    service.getEventBus().
                            post(new UnableToAuthenticateToServerEvent(HermesProtocol.HGenericStatus.StatusInvalidServerMsg,
                                                                "unable to parse HAuthDeviceReply"));
                    return;
                }
                // Only a server-side error is reported. A StatusSuccess reply falls through
                // without posting any event.
                if (reply.getStatus().getStatus() != HermesProtocol.HGenericStatus.StatusSuccess) {
                    service.getAuthentication().resetAuthInProgressFlag();
                    service.getEventBus().
                            post(new UnableToAuthenticateToServerEvent(reply.getStatus().getStatus(),
                                                                 "server error"));
                }
            }
        });
    }

    /**
     * Decodes the server's base64 HAuthDevicePushMsg and hashes its random value with SHA-256. It
     * encrypts that hash with the server-supplied AES key and iv and sends the ciphertext as
     * proof. The async reply must then contain the plain hash for the server to count as
     * authenticated. Every failure before or after the send clears the in-progress flag and posts
     * UnableToAuthenticateToServerEvent.
     */
    public static void authDeviceProof(final HermesService service, String base64Msg) {
        byte [] decodedMsg = Base64.decode(base64Msg, Base64.NO_WRAP);

        // A null decode result is reported as a malformed server message, not as a crypto error.
        if (decodedMsg == null) {
            service.getAuthentication().resetAuthInProgressFlag();
            service.getEventBus().
                    post(new UnableToAuthenticateToServerEvent(HermesProtocol.HGenericStatus.StatusInvalidServerMsg,
                                                        "unable to decode base64"));
            return;
        }

        HermesProtocol.HAuthDevicePushMsg pushMsg;
        try {
            pushMsg = HermesProtocol.HAuthDevicePushMsg.parseFrom(decodedMsg);
        } catch (InvalidProtocolBufferException e) {
            service.getAuthentication().resetAuthInProgressFlag();
            service.getEventBus().
                    post(new UnableToAuthenticateToServerEvent(HermesProtocol.HGenericStatus.StatusInvalidServerMsg,
                                                        "unable to parse HAuthDevicePushMsg"));
            e.printStackTrace();
            return;
        }

        // Key, iv and magic are copied into final locals because the callback runs after this
        // method returns, and on success all three are handed out in
        // DeviceAuthenticatedToServerEvent.
        final byte [] finalServerEncryptionKey = pushMsg.getServerDeviceEncryptionKey().toByteArray();
        final byte [] finalServerEncryptionIv = pushMsg.getServerDeviceEncryptionIv().toByteArray();
        final int finalMagic = pushMsg.getMagic();
        byte [] randomValue = pushMsg.getRandomValue().toByteArray();
        // A null hash is taken as failure of the hashing step and stops the handshake before
        // anything is sent.
        byte [] randomValueHash = Crypto.getSha256(randomValue);

        if (randomValueHash == null) {
            service.getAuthentication().resetAuthInProgressFlag();
            service.getEventBus().
                    post(new UnableToAuthenticateToServerEvent(HermesProtocol.HGenericStatus.StatusCryptoError,
                            "unable to compute random sha256"));
            return;

        }

        // Keeps the plain hash before the variable is overwritten with ciphertext on the next
        // line. The callback compares the server's reply against this plain value, so capturing it
        // after the encryption would compare against ciphertext.
        final byte [] finalRandomValueHash = randomValueHash;
        // Encrypting with the key and iv from the push message is what shows the device holds
        // them. A null result ends the handshake as StatusCryptoError.
        randomValueHash = Crypto.encryptAes(randomValueHash, finalServerEncryptionKey, finalServerEncryptionIv);

        if (randomValueHash == null) {
            service.getAuthentication().resetAuthInProgressFlag();
            service.getEventBus().
                    post(new UnableToAuthenticateToServerEvent(HermesProtocol.HGenericStatus.StatusCryptoError,
                            "unable to encrypt random sha256"));
            return;
        }

        HermesProtocol.HAuthDeviceProofMsg.Builder proofMessageBuilder = HermesProtocol.HAuthDeviceProofMsg.newBuilder();
        proofMessageBuilder.setEncryptedRandomValueHash(ByteString.copyFrom(randomValueHash));
        service.getHttpServerCom().sendMessageAsync(HermesProtocol.HGenericKeywords.ServerAuthDeviceProof.getNumber(),
                proofMessageBuilder.build().toByteArray(), false, new HttpServerCom.MessageCallback() {
            @Override
            public void onMessageSent(HermesProtocol.HGenericStatus status, byte[] replyBytes) {
                // Any non-success transport status is collapsed to StatusHttpError, so the
                // original status is not seen by listeners.
                if (status != HermesProtocol.HGenericStatus.StatusSuccess) {
                    service.getAuthentication().resetAuthInProgressFlag();
                    service.getEventBus().
                            post(new UnableToAuthenticateToServerEvent(HermesProtocol.HGenericStatus.StatusHttpError,
                                                                "unable to send proof to server"));
                    return;
                }

                HermesProtocol.HAuthDeviceProofReply reply;

                try {
                    reply = HermesProtocol.HAuthDeviceProofReply.parseFrom(replyBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    service.getAuthentication().resetAuthInProgressFlag();
                    service.getEventBus().
                            post(new UnableToAuthenticateToServerEvent(HermesProtocol.HGenericStatus.StatusInvalidServerMsg,
                                                                "unable to parse HAuthDeviceProofReply"));
                    return;
                }
                // the server proves itself by returning the hash of the random value
                if (reply.hasRandomValueHash()
                        && Arrays.equals(reply.getRandomValueHash().toByteArray(), finalRandomValueHash)) {
                    // This is the only path in the device handshake that posts a success event.
                    Log.d(HermesGlobals.TAG, "server proof is valid");
                    service.getEventBus().post(new DeviceAuthenticatedToServerEvent(finalServerEncryptionKey,
                                                                                    finalServerEncryptionIv, finalMagic));
                    return;
                }
                // Reached when the reply lacks the hash field or when any byte differs from the
                // hash computed before encryption.
                service.getAuthentication().resetAuthInProgressFlag();
                service.getEventBus().
                        post(new UnableToAuthenticateToServerEvent(HermesProtocol.HGenericStatus.StatusInvalidServerMsg,
                                                            "decrypted random value hash doesn't match"));
            }
        });
    }

    /**
     * Registers a client with the server, passing along the device's magic, key and iv. The
     * request must be built from values of the same kinds that DeviceAuthenticatedToServerEvent
     * carries. Every failure posts UnableToAuthenticateClientEvent tagged with clientId, and
     * success posts ClientAuthenticatedEvent. Unlike the device steps, it never touches the
     * authentication in-progress flag.
     */
    public static void authClient(final HermesService service, final String clientId, int magic, byte [] serverEncryptionKey,
                                  byte [] serverEncryptionIv) {

        HermesProtocol.HDeviceAuthClientMsg.Builder msgBuilder = HermesProtocol.HDeviceAuthClientMsg.newBuilder();
        msgBuilder.setClientId(clientId);
        msgBuilder.setMagic(magic);
        // ByteString.copyFrom copies the arrays, so later changes to the caller's key or iv do not
        // alter the built message.
        msgBuilder.setServerClientEncryptionKey(ByteString.copyFrom(serverEncryptionKey));
        msgBuilder.setServerClientEncryptionIv(ByteString.copyFrom(serverEncryptionIv));

        service.getHttpServerCom().sendMessageAsync(HermesProtocol.HGenericKeywords.ServerDeviceAuthClient.getNumber(),
                                                    msgBuilder.build().toByteArray(), true, new HttpServerCom.MessageCallback() {
            @Override
            public void onMessageSent(HermesProtocol.HGenericStatus status, byte[] replyBytes) {
                if (status != HermesProtocol.HGenericStatus.StatusSuccess) {
                    service.getEventBus().post(new UnableToAuthenticateClientEvent(clientId, status));
                    return;
                }

                HermesProtocol.HDeviceAuthClientReply reply;
                try {
                    reply = HermesProtocol.HDeviceAuthClientReply.parseFrom(replyBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    service.getEventBus().post(new UnableToAuthenticateClientEvent(clientId,
                            HermesProtocol.HGenericStatus.StatusInvalidServerMsg));
                    return;
                }

                if (reply.getStatus().getStatus() != HermesProtocol.HGenericStatus.StatusSuccess) {
                    service.getEventBus().post(new UnableToAuthenticateClientEvent(clientId,
                            reply.getStatus().getStatus()));
                    return;
                }
                service.getEventBus().post(new ClientAuthenticatedEvent(clientId));
            }
        });
    }

    /**
     * Asks for a token for clientId from the server at serviceUrl. Success posts the whole reply
     * as ServerTokenEvent, and each failure posts UnableToGetTokenEvent with the most specific
     * status available.
     */
    public static void getToken(final HermesService service, final String clientId, String serviceUrl) {

        HermesProtocol.HGetTokenMsg.Builder msgBuilder = HermesProtocol.HGetTokenMsg.newBuilder();
        msgBuilder.setClientId(clientId);

        service.getHttpServerCom().sendMessageAsync("https://" + serviceUrl,
                                                    HermesProtocol.HGenericKeywords.ServerGetToken.getNumber(),
                                                    msgBuilder.build().toByteArray(), true,
                                                    new HttpServerCom.MessageCallback() {
            @Override
            public void onMessageSent(HermesProtocol.HGenericStatus status, byte[] replyBytes) {
                if (status != HermesProtocol.HGenericStatus.StatusSuccess) {
                    service.getEventBus().post(new UnableToGetTokenEvent(status));
                    return;
                }

                HermesProtocol.HGetTokenReply reply;
                try {
                    reply = HermesProtocol.HGetTokenReply.parseFrom(replyBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    service.getEventBus().post(new UnableToGetTokenEvent(HermesProtocol.HGenericStatus.StatusInvalidServerMsg));
                    return;
                }

                if (reply.getStatus().getStatus() != HermesProtocol.HGenericStatus.StatusSuccess) {
                    // Follows a redirect. For example, a request to server A that answers
                    // StatusNotFound with location B leads to getToken(service, clientId, B). If
                    // the location equals A ignoring case, the code falls through to the failure
                    // event instead. Recursion ends when a server succeeds, returns another
                    // status, omits a location or names itself.
                    if (reply.getStatus().getStatus() == HermesProtocol.HGenericStatus.StatusNotFound &&
                        reply.hasClientLocation() && !serviceUrl.equalsIgnoreCase(reply.getClientLocation().getServerUrl())) {

                        getToken(service, clientId, reply.getClientLocation().getServerUrl());
                        return;
                    }

                    service.getEventBus().post(new UnableToGetTokenEvent(reply.getStatus().getStatus()));
                    return;
                }

                // The whole reply is forwarded, so listeners read the token fields from it
                // themselves.
                service.getEventBus().post(new ServerTokenEvent(reply));
            }
        });
    }

    /**
     * Requests the locations of the given clients in a single message, adding the ids in list
     * order; an empty list sends a request with no ids. Success posts the full reply as
     * ClientsLocationEvent.
     */
    public static void getClientsLocation(final HermesService service, List<String> clientsId) {

        HermesProtocol.HGetClientsLocationMsg.Builder msgBuilder = HermesProtocol.HGetClientsLocationMsg.newBuilder();
        for (String clientId : clientsId) {
            msgBuilder.addClientsId(clientId);
        }

        service.getHttpServerCom().sendMessageAsync(HermesProtocol.HGenericKeywords.ServerGetClientsLocation.getNumber(),
                                                    msgBuilder.build().toByteArray(), true,
                                                    new HttpServerCom.MessageCallback() {
            @Override
            public void onMessageSent(HermesProtocol.HGenericStatus status, byte[] replyBytes) {
                if (status != HermesProtocol.HGenericStatus.StatusSuccess) {
                    service.getEventBus().post(new UnableToGetClientsLocationEvent(status));
                    return;
                }

                HermesProtocol.HGetClientsLocationReply reply;
                try {
                    reply = HermesProtocol.HGetClientsLocationReply.parseFrom(replyBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    service.getEventBus().post(new UnableToGetClientsLocationEvent(HermesProtocol.HGenericStatus.StatusInvalidServerMsg));
                    return;
                }

                if (reply.getStatus().getStatus() != HermesProtocol.HGenericStatus.StatusSuccess) {
                    service.getEventBus().post(new UnableToGetClientsLocationEvent(reply.getStatus().getStatus()));
                    return;
                }

                service.getEventBus().post(new ClientsLocationEvent(reply));
            }
        });
    }

    /**
     * Sends one OAuth token request (service name, action, code) and reports the outcome as
     * OAuthTokenActionEvent or UnableToPerformOAuthTokenActionEvent.
     */
    public static void performOAuthTokenAction(final HermesService service, final String serviceName, final String action, String code) {
        HermesProtocol.HOAuthTokenMsg.Builder msgBuilder = HermesProtocol.HOAuthTokenMsg.newBuilder();
        msgBuilder.setServiceName(serviceName);
        msgBuilder.setAction(action);
        msgBuilder.setCode(code);

        service.getHttpServerCom().sendMessageAsync(HermesProtocol.HGenericKeywords.ServerOAuthToken.getNumber(),
                                                    msgBuilder.build().toByteArray(), true,
                                                    new HttpServerCom.MessageCallback() {
            @Override
            public void onMessageSent(HermesProtocol.HGenericStatus status, byte[] replyBytes) {
                if (status != HermesProtocol.HGenericStatus.StatusSuccess) {
                    // Each failure event carries serviceName and action, so a listener with
                    // several requests in flight can tell which one failed.
                    service.getEventBus().post(new UnableToPerformOAuthTokenActionEvent(serviceName, action, status));
                    return;
                }

                HermesProtocol.HOAuthTokenReply reply;
                try {
                    reply = HermesProtocol.HOAuthTokenReply.parseFrom(replyBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    service.getEventBus().post(new UnableToPerformOAuthTokenActionEvent(serviceName, action,
                            HermesProtocol.HGenericStatus.StatusInvalidServerMsg));
                    return;
                }

                if (reply.getStatus().getStatus() != HermesProtocol.HGenericStatus.StatusSuccess) {
                    service.getEventBus().post(new UnableToPerformOAuthTokenActionEvent(serviceName, action, reply.getStatus().getStatus()));
                    return;
                }

                service.getEventBus().post(new OAuthTokenActionEvent(reply));
            }
        });
    }

    /**
     * Fetches messages held for this device on serverUrl. The request has no body (null payload),
     * and the scheme is prepended here, as in getToken.
     */
    public static void getAwaitingMsgs(final HermesService service, String serverUrl) {
        service.getHttpServerCom().sendMessageAsync("http://" + serverUrl,
                HermesProtocol.HGenericKeywords.ServerGetAwaitingMsgs.getNumber(), null, true,
                new HttpServerCom.MessageCallback() {
                    @Override
                    public void onMessageSent(HermesProtocol.HGenericStatus status, byte[] replyBytes) {
                        if (status != HermesProtocol.HGenericStatus.StatusSuccess) {
                            service.getEventBus().post(new UnableToGetAwaitingMsgsEvent(status));
                            return;
                        }

                        HermesProtocol.HAwaitingMsgsReply reply;
                        try {
                            reply = HermesProtocol.HAwaitingMsgsReply.parseFrom(replyBytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                            service.getEventBus().post(new UnableToGetAwaitingMsgsEvent(HermesProtocol.HGenericStatus.StatusInvalidServerMsg));
                            return;
                        }
                        if (reply.getStatus().getStatus() != HermesProtocol.HGenericStatus.StatusSuccess) {
                            service.getEventBus().post(new UnableToGetAwaitingMsgsEvent(reply.getStatus().getStatus()));
                            return;
                        }

                        // Each entry is a serialized generic message. An empty list posts no event
                        // at all, neither success nor failure.
                        for (ByteString awaitingMsgBytes : reply.getAwaitingMsgsList()) {
                            byte [] msgBytes = awaitingMsgBytes.toByteArray();
                            HermesProtocol.HGenericMsg.Builder msgBuilder = HermesProtocol.HGenericMsg.newBuilder();
                            // readGenericMsg fills msgBuilder from the raw bytes and returns a
                            // status; the second argument is passed as null.
                            HermesProtocol.HGenericStatus msgStatus = GenericMsgHelper.readGenericMsg(service, null, msgBytes, msgBuilder);
                            // An unreadable message is skipped without any event, and the
                            // remaining messages are still processed.
                            if (msgStatus != HermesProtocol.HGenericStatus.StatusSuccess) {
                                continue;
                            }
                            // Only messages flagged as encrypted are forwarded as
                            // ClientMessageEvent; unencrypted ones are dropped.
                            if (!msgBuilder.getEncrypted()) {
                                continue;
                            }
                            service.getEventBus().post(new ClientMessageEvent(msgBuilder));
                        }
                    }
                });
    }

    /**
     * Blocking call that returns the client's additional data decrypted with key and iv. It
     * returns null when the server reports failure, when key or iv is null, or when any step
     * throws.
     */
    public static byte [] getClientAdditionalData(final HermesService service, final String clientId,
                                                  final byte [] key, final byte [] iv) {

        HermesProtocol.HGetAdditionalDataMsg.Builder msgBuilder = HermesProtocol.HGetAdditionalDataMsg.newBuilder();
        msgBuilder.setClientId(clientId);

        // Uses the synchronous send, so this method blocks the calling thread until the reply
        // bytes come back.
        byte [] replyBytes = service.getHttpServerCom().sendMessageSync(HermesProtocol.HGenericKeywords.ServerGetClientAdditionalData.getNumber(),
                                                    msgBuilder.build().toByteArray(), true);

        // Any exception from parsing or decryption is caught and turned into a null result rather
        // than passed to the caller.
        try {
            HermesProtocol.HGetAdditionalDataReply reply = HermesProtocol.HGetAdditionalDataReply.parseFrom(replyBytes);

            if (reply.getStatus().getStatus() != HermesProtocol.HGenericStatus.StatusSuccess) {
                return null;
            }

            // key and iv are checked only after the round trip, so a null key still costs a full
            // request before returning null.
            if (key == null || iv == null) {
                return null;
            }

            return Crypto.decryptAes(reply.getAdditionalData().toByteArray(), key, iv);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Wraps msg in a generic message for clientId and either pushes it directly or publishes it
     * through serverUrl. Returns false only when building the generic message fails; true means
     * the message was handed off. The server's verdict arrives later as MsgPublishedEvent or
     * UnablePublishMsgEvent.
     */
    public static boolean publishThroughServer(final HermesService service, final String serverUrl, final String clientId,
                                            int keyword, byte [] msg, boolean synchronous, String clientPushId) {

        HermesProtocol.HPublishMsg.Builder msgBuilder = HermesProtocol.HPublishMsg.newBuilder();

        HermesProtocol.HGenericMsg.Builder genericMsgBuilder = HermesProtocol.HGenericMsg.newBuilder();

        // generate device message
        HermesProtocol.HGenericStatus status = GenericMsgHelper.generateGenericMsg(service, clientId, keyword, msg,
                                                                                    true, genericMsgBuilder);
        // The generic message is built before any send, so a build failure is reported both as an
        // event and as the false return.
        if (status != HermesProtocol.HGenericStatus.StatusSuccess) {
            service.getEventBus().post(new UnablePublishMsgEvent(status, null));
            return false;
        }

        boolean resetClientAuth = false;
        // An auth reset is requested when either the device-level or the per-client authentication
        // is due to be reset. The flag travels in the request so the server sees it.
        if (service.getAuthentication().shouldResetDeviceAuth() || service.getClientsMgr().shouldResetClientAuth(clientId)) {
            resetClientAuth = true;
        }
        msgBuilder.setTargetId(clientId);
        msgBuilder.setMsg(genericMsgBuilder.build().toByteString());
        msgBuilder.setResetAuth(resetClientAuth);
        // The push id is also placed in the server-bound request, not only used for the direct
        // push below.
        if (clientPushId != null) {
            msgBuilder.setTargetPushId(clientPushId);
        }

        // asynchronous sends without a pending auth reset go straight through push
        if (clientPushId != null && resetClientAuth == false && synchronous == false) {
            // The direct push sends only the generic message bytes, not the HPublishMsg wrapper,
            // and posts no MsgPublishedEvent.
            service.getHttpServerCom().sendMessagePush(clientPushId, genericMsgBuilder.build().toByteArray());
            return true;
        }

        // Copied to a final local so the anonymous callback can read it.
        final boolean finalResetAuth = resetClientAuth;

        // The synchronous flag is passed through to sendMessage. Either way, this method's true
        // return does not reflect the server's answer.
        service.getHttpServerCom().sendMessage("http://" + serverUrl, HermesProtocol.HGenericKeywords.ServerPublishMsg.getNumber(),
                                                    msgBuilder.build().toByteArray(), true,
                                                    new HttpServerCom.MessageCallback() {
            @Override
            public void onMessageSent(HermesProtocol.HGenericStatus status, byte[] replyBytes) {
                if (status != HermesProtocol.HGenericStatus.StatusSuccess) {
                    service.getEventBus().post(new UnablePublishMsgEvent(status, null));
                    return;
                }

                HermesProtocol.HPublishMsgReply reply;
                try {
                    reply = HermesProtocol.HPublishMsgReply.parseFrom(replyBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    service.getEventBus().post(new UnablePublishMsgEvent(HermesProtocol.HGenericStatus.StatusInvalidServerMsg, null));
                    return;
                }

                if (reply.getStatus().getStatus() != HermesProtocol.HGenericStatus.StatusSuccess) {
                    if (reply.getStatus().getStatus() == HermesProtocol.HGenericStatus.StatusNotFound &&
                        reply.hasClientLocation()) {

                        // If the server says the client lives on this same server ignoring case,
                        // retrying would loop, so the failure is posted with the reply. For
                        // example, a request to A naming A fails here, while a request to A naming
                        // B is retried on B.
                        if (serverUrl.equalsIgnoreCase(reply.getClientLocation().getServerUrl())) {
                            service.getEventBus().post(new UnablePublishMsgEvent(reply.getStatus().getStatus(), reply));
                            return;
                        }
                        // The retry reruns the whole method, so the generic message is regenerated
                        // and the reset decision is made again for the new server. The retry's
                        // boolean return is ignored.
                        publishThroughServer(service, reply.getClientLocation().getServerUrl(), clientId, keyword, msg,
                                            synchronous, clientPushId);
                        return;
                    }

                    service.getEventBus().post(new UnablePublishMsgEvent(reply.getStatus().getStatus(), reply));
                } else {
                    // Last-auth times are reset only after a server accepted a message that
                    // actually carried the reset flag. A failed publish therefore leaves the reset
                    // pending for the next attempt.
                    if (finalResetAuth == true) {
                        service.getAuthentication().resetLastAuthTime();
                        service.getClientsMgr().resetClientLastAuthTime(clientId);
                    }
                    service.getEventBus().post(new MsgPublishedEvent(reply));
                }
            }
        }, synchronous);

        // Reached after handing the request to sendMessage, whatever the callback later reports.
        return true;
    }

    /**
     * Sends a ClientDeviceTest generic message with no payload to clientId and returns a status
     * instead of posting events. It uses push when a push id is given and otherwise publishes
     * through serverUrl without following redirects.
     */
    public static HermesProtocol.HGenericStatus publishTestMsg(final HermesService service, final String serverUrl, final String clientId,
                                                        String clientPushId) {

        HermesProtocol.HPublishMsg.Builder msgBuilder = HermesProtocol.HPublishMsg.newBuilder();

        HermesProtocol.HGenericMsg.Builder genericMsgBuilder = HermesProtocol.HGenericMsg.newBuilder();

        // generate device message
        HermesProtocol.HGenericStatus status = GenericMsgHelper.generateGenericMsg(service, clientId,
                                HermesProtocol.HGenericKeywords.ClientDeviceTest.getNumber(), null, true, genericMsgBuilder);
        // Generation failure is returned directly; nothing is sent.
        if (status != HermesProtocol.HGenericStatus.StatusSuccess) {
            return status;
        }

        msgBuilder.setTargetId(clientId);
        msgBuilder.setMsg(genericMsgBuilder.build().toByteString());
        // A test message never asks for an auth reset, so it cannot consume a pending reset.
        msgBuilder.setResetAuth(false);
        if (clientPushId != null) {
            msgBuilder.setTargetPushId(clientPushId);
        }

        // The push path returns sendPushMsg's status directly, with the generic message sent as
        // base64 NO_WRAP text. serverUrl is not used on this path.
        if (clientPushId != null) {
            return service.getHttpServerCom().sendPushMsg(clientPushId, Base64.encodeToString(
                                                                        genericMsgBuilder.build().toByteArray(), Base64.NO_WRAP));
        }

        // A one-element array lets the anonymous callback store a result in a captured final
        // local.
        final HermesProtocol.HGenericStatus [] returnStatus = new HermesProtocol.HGenericStatus[1];

        service.getHttpServerCom().sendMessage("http://" + serverUrl, HermesProtocol.HGenericKeywords.ServerPublishMsg.getNumber(),
                msgBuilder.build().toByteArray(), true,
                new HttpServerCom.MessageCallback() {
                    @Override
                    public void onMessageSent(HermesProtocol.HGenericStatus status, byte[] replyBytes) {
                        if (status != HermesProtocol.HGenericStatus.StatusSuccess) {
                            returnStatus[0] = status;
                            return;
                        }

                        HermesProtocol.HPublishMsgReply reply;
                        try {
                            reply = HermesProtocol.HPublishMsgReply.parseFrom(replyBytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                            returnStatus[0] = HermesProtocol.HGenericStatus.StatusInvalidServerMsg;
                            return;
                        }

                        // The reply status is returned as is; a StatusNotFound with a client
                        // location is not retried here.
                        returnStatus[0] = reply.getStatus().getStatus();
                    }
                }, true);

        // The result holds a status only if the callback ran before sendMessage returned;
        // otherwise the array element is still null and null is returned.
        return returnStatus[0];
    }
}
