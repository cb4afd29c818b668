/*
 * Turns a scanned QR code string into a new Hermes client record and reports the outcome through a
 * callback. The string is base64-decoded and parsed as a client QR message. Its ids, keys, magic
 * values, name and browser kind are copied into a client builder. When the QR message has
 * additional data, a pool task fetches and parses that data to fill the push id before the client
 * is saved. The callback receives the new client's unique id on success and null when decoding,
 * parsing or fetching fails, and it may run on a pool thread rather than the caller's.
 */
package com.melritia.remoteextension.tools;

import android.util.Base64;

import com.melritia.Hermes.Hermes;
import com.melritia.Hermes.proto.HermesAndroid;
import com.melritia.pool.IAsynchronousCallback;
import com.melritia.pool.PoolMgr;
import com.melritia.remoteextension.events.InvalidQRcodeEvent;
import com.melritia.remoteextension.proto.Qrcode;

public class ClientScanHandler {

    /**
     * Receives the stored client's unique id, or null when the scan could not be turned into a
     * client.
     */
    public interface ClientScanCallback {
        void onClientScanHandled(String clientId);
    }

    public static void handleClientScan(String qrCodeString, final ClientScanCallback clientScanCallback) {
        // A null string reports failure without posting InvalidQRcodeEvent, unlike the decode and
        // parse failures below.
        if (qrCodeString == null) {
            clientScanCallback.onClientScanHandled(null);
            return;
        }

        // The QR code is composed of base64 data. Let's try to decode it... it's all or nothing,
        // so if parsing the QR code fails, we fail too.
        try {
            // Android's Base64.decode throws IllegalArgumentException on malformed input. The
            // outer catch turns that into an InvalidQRcodeEvent and a null callback.
            byte[] qrCode = Base64.decode(qrCodeString, Base64.NO_WRAP);

            if (qrCode == null) {
                Hermes.getEventBus().post(new InvalidQRcodeEvent());
                clientScanCallback.onClientScanHandled(null);
                return;
            }

            Qrcode.WRClientQRCode qrCodeData = Qrcode.WRClientQRCode.parseFrom(qrCode);
            final HermesAndroid.Client.Builder newClient = HermesAndroid.Client.newBuilder();

            // Both directions use the single IV from the QR code, while the device and the server
            // each get their own key and magic value.
            newClient.setUniqueId(qrCodeData.getClientId());
            newClient.setEncryptionKey(qrCodeData.getDeviceEncryptionKey());
            newClient.setEncryptionIv(qrCodeData.getIv());
            newClient.setDeviceMagic(qrCodeData.getDeviceMagic());
            newClient.setName(qrCodeData.getName());
            newClient.setNature(HermesAndroid.ClientNature.Browser.getNumber());
            newClient.setNeedUpdate(false);
            newClient.setServerEncryptionKey(qrCodeData.getServerEncryptionKey());
            newClient.setServerEncryptionIv(qrCodeData.getIv()); // Same IV
            newClient.setServerMagic(qrCodeData.getServerMagic());
            newClient.setLastAuthTime(0L);

            if (qrCodeData.hasPushId()) {
                newClient.setPushId(qrCodeData.getPushId());
            }

            // Type starts as Unknown and is replaced only for recognized browser values. For a
            // browser number the enum does not know, valueOf returns null and switching on null
            // throws, which the outer catch reports as an invalid QR code.
            newClient.setType(HermesAndroid.ClientType.Unknown.getNumber());
            final Qrcode.WRBrowser browser = Qrcode.WRBrowser.valueOf(qrCodeData.getBrowser());
            switch (browser) {
                case Firefox:
                    newClient.setType(HermesAndroid.ClientType.BrowserFirefox.getNumber());
                    break;
                case InternetExplorer:
                    newClient.setType(HermesAndroid.ClientType.BrowserInternetExplorer.getNumber());
                    break;
                case Opera:
                    newClient.setType(HermesAndroid.ClientType.BrowserOpera.getNumber());
                    break;
                case Safari:
                    newClient.setType(HermesAndroid.ClientType.BrowserSafari.getNumber());
                    break;
                case Chrome:
                    newClient.setType(HermesAndroid.ClientType.BrowserChrome.getNumber());
                    break;
                default:
                    break;
            }

            // With additional data, the method returns at once and the client is stored later by
            // the pool task. The task fetches the data using the client's id, key and IV, and the
            // callback then runs on the pool thread.
            if (qrCodeData.hasAdditionalData()) {
                // Fetching the additional data takes time, so it runs as an asynchronous task.
                PoolMgr.addPriorityTask(new IAsynchronousCallback() {
                    @Override
                    public void callback() {
                        byte[] additionalData = Hermes.getClientAdditionalData(
                                newClient.getUniqueId(),
                                newClient.getEncryptionKey().toByteArray(),
                                newClient.getEncryptionIv().toByteArray());
                        // A missing or unparsable reply reports null and stores no client.
                        if (additionalData == null) {
                            clientScanCallback.onClientScanHandled(null);
                            return;
                        }
                        Qrcode.WRClientQRCodeAdditionalData clientQRCodeAdditionalData;
                        try {
                            clientQRCodeAdditionalData = Qrcode.WRClientQRCodeAdditionalData.parseFrom(
                                    additionalData);
                        } catch (Exception e) {
                            e.printStackTrace();
                            clientScanCallback.onClientScanHandled(null);
                            return;
                        }
                        // The fetched push id replaces any push id that was copied from the QR
                        // code itself.
                        newClient.setPushId(clientQRCodeAdditionalData.getPushId());
                        setClient(newClient, clientScanCallback);

                    }
                }, "Get Additional Data");

                return;
            }

            //No additional data.
            setClient(newClient, clientScanCallback);

        } catch (Exception e) {
            //Probably a parsing exception
            Hermes.getEventBus().post(new InvalidQRcodeEvent());
            clientScanCallback.onClientScanHandled(null);
        }
    }

    /**
     * Stores the built client in Hermes, then reports the builder's unique id, which is the same
     * id the stored record was built with.
     */
    private static void setClient(HermesAndroid.Client.Builder client, ClientScanCallback clientScanCallback){
        Hermes.getClients();
        Hermes.newClient(client.build());
        clientScanCallback.onClientScanHandled(client.getUniqueId());
    }
}
