package com.melritia.Hermes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.protobuf.ByteString;
import com.melritia.Hermes.Service.HermesService;
import com.melritia.Hermes.proto.HermesAndroid;
import com.melritia.Hermes.proto.HermesProtocol;
import com.melritia.Hermes.tools.Crypto;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.PushServer;
import standin.RelayServer;

/**
 * Test rig: starts HermesService as CoreStartedReceiver does, runs the services that pushes start
 * (the host's part), records the client callbacks, and plays a minimal computer.
 */
class HermesRig implements Hermes.ClientCallbacks {
    static final String CORE_STARTED = "com.melritia.RemoteExtension.CORE_STARTED";

    final List<Object[]> m_messages = Collections.synchronizedList(new ArrayList<Object[]>());
    final List<List<HermesProtocol.HGenericStatus>> m_errors = Collections.synchronizedList(new ArrayList<List<HermesProtocol.HGenericStatus>>());
    volatile int m_testUpdates;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A start command as the system gives it when it restarts the service (no action), run by the
     * host: Hermes alone, without the extension that the hermes_started broadcast would start and
     * that would configure Hermes and take its callbacks over.
     */
    static HermesService boot() throws Exception {
        return boot(new Intent(app(), HermesService.class));
    }

    /** The start command as CoreStartedReceiver sends it. */
    static HermesService boot(Intent start) throws Exception {
        RelayServer.start();
        app().startService(start);
        Host.run();
        return Host.service(HermesService.class);
    }

    /** The service's components die with the process; the next start command builds them again. */
    static HermesService restart() throws Exception {
        Field instance = HermesService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return boot();
    }

    void configure() {
        Hermes.setCallbacks(this);
        Hermes.setConfiguration(HermesAndroid.Configuration.newBuilder()
                .setServerUrl(app().getString(app().getResources().getIdentifier("remote_servers", "string", app().getPackageName()))).build());
    }

    /** Boots, configures and waits for the device authentication. */
    HermesService authenticated() throws Exception {
        HermesService service = boot();
        configure();
        await(() -> !service.getAuthentication().shouldResetDeviceAuth());
        return service;
    }

    /** Pairs the computer through Hermes.newClient. */
    void pair(Computer computer) throws Exception {
        Hermes.newClient(computer.client());
        await(() -> Hermes.getClient(computer.m_id) != null);
    }

    void await(BooleanSupplier condition) throws Exception {
        assertTrue("timed out", Host.runUntil(condition::getAsBoolean, 20000));
    }

    /** Alters the next service start before the host runs it (a push in transit). */
    void alterNextStart(UnaryOperator<Intent> transit) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        app().startService(transit.apply(started));
    }

    @Override
    public void hermesMessageCallback(String channel, int keyword, byte[] data) {
        m_messages.add(new Object[] {channel, keyword, data});
    }

    @Override
    public void hermesMessagePublishedCallback() {
    }

    @Override
    public void hermesErrorCallback(String channel, List<HermesProtocol.HGenericStatus> result, String msg) {
        m_errors.add(result);
    }

    @Override
    public void hermesConnectionTestStatusUpdate() {
        m_testUpdates++;
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    /**
     * A computer: joins the relay with the keys its QR code shows, answers each message with
     * keyword + 1 and "re:" + text (a 5000-byte answer to "big"), by push when it has a push id.
     */
    static class Computer implements RelayServer.ComputerSide, PushServer.Receiver {
        final String m_id = "computer-" + System.nanoTime();
        final byte[] m_key = random(32), m_iv = random(16), m_serverKey = random(32);
        final int m_magic = 4242, m_serverMagic = 777;
        final String m_pushId;
        final List<String> m_received = Collections.synchronizedList(new ArrayList<String>());

        Computer(boolean push) {
            m_pushId = push ? PushServer.register(this) : null;
            RelayServer.registerComputer(m_id, m_serverKey, m_iv, m_serverMagic, Crypto.encryptAes(m_id.getBytes(), m_key, m_iv), this);
        }

        HermesAndroid.Client client() {
            HermesAndroid.Client.Builder c = HermesAndroid.Client.newBuilder().setUniqueId(m_id).setName("Desk")
                    .setEncryptionKey(ByteString.copyFrom(m_key)).setEncryptionIv(ByteString.copyFrom(m_iv))
                    .setDeviceMagic(m_magic).setServerEncryptionKey(ByteString.copyFrom(m_serverKey))
                    .setServerEncryptionIv(ByteString.copyFrom(m_iv)).setServerMagic(m_serverMagic).setLastAuthTime(0L)
                    .setNature(HermesAndroid.ClientNature.Browser.getNumber()).setNeedUpdate(false)
                    .setType(HermesAndroid.ClientType.BrowserChrome.getNumber());
            if (m_pushId != null) {
                c.setPushId(m_pushId);
            }
            return c.build();
        }

        @Override
        public void onPush(Map<String, String> data) {
            onDeviceMessage(null, Base64.getDecoder().decode(data.get("msg")));
        }

        @Override
        public boolean onDeviceMessage(String deviceId, byte[] bytes) {
            try {
                HermesProtocol.HGenericMsg msg = HermesProtocol.HGenericMsg.parseFrom(bytes);
                if (msg.getMagic() != m_magic) {
                    return false;
                }
                String text = msg.hasData() ? new String(Crypto.decryptAes(msg.getData().toByteArray(), m_key, m_iv), "UTF-8") : "";
                m_received.add(msg.getKeyword() + ":" + text);
                if (msg.getKeyword() == HermesProtocol.HGenericKeywords.ClientDeviceTest.getNumber()) {
                    return true;
                }
                byte[] answer = text.equals("big") ? new byte[5000] : ("re:" + text).getBytes("UTF-8");
                if (text.equals("bad")) {
                    // first a large answer under a key that is not the device's, then a good one
                    byte[] bad;
                    do {
                        bad = Crypto.encryptAes(new byte[5000], random(32), m_iv);
                    } while (Crypto.decryptAes(bad, m_key, m_iv) != null);
                    send(msg, bad);
                    answer = new byte[5000];
                    Arrays.fill(answer, (byte) 1);
                }
                return send(msg, Crypto.encryptAes(answer, m_key, m_iv)) == HermesProtocol.HGenericStatus.StatusSuccess;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        private HermesProtocol.HGenericStatus send(HermesProtocol.HGenericMsg to, byte[] data) {
            HermesProtocol.HGenericMsg reply = HermesProtocol.HGenericMsg.newBuilder().setKeyword(to.getKeyword() + 1)
                    .setEncrypted(true).setMagic(m_magic).setId(m_id).setClientType(HermesProtocol.HClientType.clientComputer.getNumber())
                    .setData(ByteString.copyFrom(data)).build();
            return RelayServer.sendToDevice(m_id, to.getId(), reply.toByteArray());
        }
    }
}
