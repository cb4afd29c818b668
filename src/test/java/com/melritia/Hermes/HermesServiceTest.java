/*
 * Exercises HermesService end to end under Robolectric: each test boots the service through
 * HermesRig, in most cases configures and authenticates the device, pairs simulated computers and
 * then checks the callbacks the rig recorded. The flows covered are the start broadcast and a
 * second start, device authentication by push proof, pairing and removal of computers, publishing
 * by relay and by push with answers coming back, undecryptable waiting answers, connection
 * diagnostics, OAuth actions over the event bus and a flag kept across restarts. Results arrive on
 * other threads, so each assertion on them follows an await that runs the host until its condition
 * holds or 20 seconds pass.
 */
package com.melritia.Hermes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.google.protobuf.ByteString;
import com.melritia.Hermes.Events.OAuthTokenActionFailedEvent;
import com.melritia.Hermes.Events.OAuthTokenActionSucceedEvent;
import com.melritia.Hermes.Service.HermesService;
import com.melritia.Hermes.Types.DeviceAuthStatus;
import com.melritia.Hermes.Types.GcmStatus;
import com.melritia.Hermes.Types.HermesDiagnosticItem;
import com.melritia.Hermes.Types.ServerStatus;
import com.melritia.Hermes.proto.HermesProtocol;
import com.melritia.Hermes.proto.HermesProtocol.HGenericStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HermesServiceTest {
    /**
     * JUnit builds a new test object for each test method, so the rig's recorded messages, errors
     * and update count start empty in every test.
     */
    private final HermesRig m_rig = new HermesRig();

    @Test
    public void bootsOnCoreStartedAndBroadcastsHermesStarted() throws Exception {
        // The CORE_STARTED action makes this the receiver's start command, unlike the action-less
        // command that boot() sends.
        HermesService service = HermesRig.boot(new Intent(HermesRig.app(), HermesService.class).setAction(HermesRig.CORE_STARTED));

        assertTrue(Hermes.isReady());
        assertNotNull("push token registered", service.getRegistrationId());
        // the extension's receiver goes on with the start chain after it
        boolean sent = false;
        // Every broadcast sent so far is scanned; one with the hermes_started action is enough to
        // set the flag.
        for (Intent broadcast : shadowOf(HermesRig.app()).getBroadcastIntents())
            sent |= HermesRig.app().getString(R.string.hermes_started).equals(broadcast.getAction());
        assertTrue("hermes_started broadcast", sent);

        // stopped, then started again in the same process: the new service object boots its own components
        service.onDestroy();
        // A second service object goes through create and a start command with flags 0 and start
        // id 1; getInstance must now return it, and it must have its own event bus.
        HermesService again = Robolectric.buildService(HermesService.class).create().startCommand(0, 1).get();
        assertSame(again, HermesService.getInstance());
        assertNotNull(again.getEventBus());
    }

    @Test
    public void deviceAuthenticatesWithPushProofAndWrongProofIsRefused() throws Exception {
        HermesService service = HermesRig.boot();
        m_rig.configure();
        // the first proof push is altered in transit: its proof cannot match
        m_rig.alterNextStart(intent -> {
            try {
                // The proof push travels as NO_WRAP Base64 in the msg extra; it is decoded, given
                // 32 fresh random bytes as its random value, and encoded back the same way.
                HermesProtocol.HAuthDevicePushMsg push = HermesProtocol.HAuthDevicePushMsg.parseFrom(
                        Base64.decode(intent.getStringExtra("msg"), Base64.NO_WRAP));
                push = push.toBuilder().setRandomValue(ByteString.copyFrom(HermesRig.random(32))).build();
                return intent.putExtra("msg", Base64.encodeToString(push.toByteArray(), Base64.NO_WRAP));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        m_rig.await(() -> !m_rig.m_errors.isEmpty());
        // Index 1 of the first reported status list must be StatusInvalidServerMsg, and the device
        // must still need its authentication reset.
        assertEquals(HGenericStatus.StatusInvalidServerMsg, m_rig.m_errors.get(0).get(1));
        assertTrue(service.getAuthentication().shouldResetDeviceAuth());

        // The second attempt is not altered, so it completes and leaves a 32-byte server
        // encryption key.
        Hermes.testDeviceAuth();
        m_rig.await(() -> !service.getAuthentication().shouldResetDeviceAuth());
        assertEquals(32, service.getAuthentication().getServerEncryptionKey().length);
    }

    @Test
    public void computerIsAuthenticatedStoredRenamedRemoved() throws Exception {
        m_rig.authenticated();
        // The computer has put its id on the relay, encrypted with its QR key and IV, so the
        // fetched data must equal the raw id bytes.
        HermesRig.Computer computer = new HermesRig.Computer(false);
        // the extra pairing data, as the scan fetches it, comes back decrypted with the QR code's key
        assertArrayEquals(computer.m_id.getBytes(), Hermes.getClientAdditionalData(computer.m_id, computer.m_key, computer.m_iv));

        m_rig.pair(computer);
        // client() sends a last auth time of 0, so a positive value shows that pairing
        // authenticated the computer.
        assertTrue(Hermes.getClient(computer.m_id).getLastAuthTime() > 0);
        Hermes.setClientName(computer.m_id, "Office");
        assertEquals("Office", Hermes.getClient(computer.m_id).getName());
        Hermes.removeClient(Hermes.getClient(computer.m_id));
        assertNull(Hermes.getClient(computer.m_id));

        // a QR code whose server key is not the computer's is refused and not stored
        Hermes.newClient(computer.client().toBuilder().setServerEncryptionKey(ByteString.copyFrom(HermesRig.random(32))).build());
        m_rig.await(() -> !m_rig.m_errors.isEmpty());
        // The first reported error must list exactly two StatusAuthenticateClientFailed entries.
        assertEquals(Arrays.asList(HGenericStatus.StatusAuthenticateClientFailed, HGenericStatus.StatusAuthenticateClientFailed),
                m_rig.m_errors.get(0));
        assertNull(Hermes.getClient(computer.m_id));
    }

    @Test
    public void publishReachesComputerByServerAndPushAndAnswersComeBack() throws Exception {
        m_rig.authenticated();
        // This computer has no push id and answers through the relay; the next one registers with
        // PushServer, so its client carries a push id and it answers by push.
        HermesRig.Computer byServer = new HermesRig.Computer(false);
        HermesRig.Computer byPush = new HermesRig.Computer(true);
        m_rig.pair(byServer);
        m_rig.pair(byPush);

        assertTrue(Hermes.publishMessage(byServer.m_id, 10, "play".getBytes("UTF-8")));
        assertTrue(Hermes.publishMessage(byPush.m_id, 20, "next".getBytes("UTF-8")));
        // The two answers can arrive in either order, which is why the checks below use contains.
        m_rig.await(() -> m_rig.m_messages.size() == 2);
        List<String> answers = new ArrayList<>();
        for (Object[] m : m_rig.m_messages) {
            answers.add(m[0] + " " + m[1] + " " + new String((byte[]) m[2], "UTF-8"));
        }
        // Each answer carries keyword plus one and the text with a re: prefix, so 10 play comes
        // back as 11 re:play and 20 next as 21 re:next.
        assertTrue(answers.contains(byServer.m_id + " 11 re:play"));
        assertTrue(answers.contains(byPush.m_id + " 21 re:next"));
        // The push computer must have received exactly one message, recorded as keyword 20 and
        // text next.
        assertEquals(Arrays.asList("20:next"), byPush.m_received);

        // an answer too large for a push waits on the server and is fetched
        Hermes.publishMessage(byServer.m_id, 30, "big".getBytes("UTF-8"));
        m_rig.await(() -> m_rig.m_messages.size() == 3);
        // The third message answers big: keyword 30 plus one gives 31, with 5000 zero bytes as
        // data.
        assertEquals(31, m_rig.m_messages.get(2)[1]);
        assertArrayEquals(new byte[5000], (byte[]) m_rig.m_messages.get(2)[2]);
    }

    @Test
    public void awaitingMessageThatFailsToDecryptIsNotDelivered() throws Exception {
        m_rig.authenticated();
        HermesRig.Computer computer = new HermesRig.Computer(false);
        m_rig.pair(computer);

        // For bad, the computer first sends 5000 bytes under a random key, chosen so they fail to
        // decrypt with the device key, then 5000 bytes of ones under the right key.
        Hermes.publishMessage(computer.m_id, 40, "bad".getBytes("UTF-8"));
        m_rig.await(() -> !m_rig.m_messages.isEmpty());
        // The pause leaves time for a late delivery of the first answer before the count must
        // still be one.
        Thread.sleep(500);
        assertEquals(1, m_rig.m_messages.size());
        byte[] good = new byte[5000];
        Arrays.fill(good, (byte) 1);
        assertArrayEquals(good, (byte[]) m_rig.m_messages.get(0)[2]);
    }

    @Test
    public void connectionTestsReportTheirStatuses() throws Exception {
        m_rig.authenticated();
        HermesRig.Computer computer = new HermesRig.Computer(false);
        m_rig.pair(computer);

        // The three tests run at once; the wait needs every expected status and at least three
        // status-update callbacks.
        Hermes.testGcm(false);
        Hermes.testDeviceAuth();
        Hermes.testConnection(computer.m_id);
        m_rig.await(() -> Hermes.getGcmStatus() == GcmStatus.Ok && Hermes.getServerStatus() == ServerStatus.Online
                && Hermes.getClientStatus() == HGenericStatus.StatusSuccess && m_rig.m_testUpdates >= 3);
        assertEquals(DeviceAuthStatus.Authenticated, Hermes.getDeviceAuthStatus());
        // The device test reaches the computer with empty text, and the computer returns without
        // answering it.
        assertTrue(computer.m_received.contains(HermesProtocol.HGenericKeywords.ClientDeviceTest.getNumber() + ":"));
        List<String> types = new ArrayList<>();
        for (HermesDiagnosticItem item : Hermes.getConnectionTestStatus()) {
            types.add(item.m_type + "=" + item.m_success);
        }
        // Five diagnostic items must come back in this order, all of them successful.
        assertEquals(Arrays.asList("internet=true", "gcm=true", "server=true", "authentication=true", "computer=true"), types);

        // An id that was never paired must end with StatusNotFound as the client status.
        Hermes.testConnection("unknown-computer");
        m_rig.await(() -> Hermes.getClientStatus() == HGenericStatus.StatusNotFound);
    }

    /**
     * The fields are volatile because ASYNC subscribers run on a background thread while the test
     * thread polls them in await.
     */
    public static class OAuthListener {
        volatile OAuthTokenActionSucceedEvent m_succeeded;
        volatile OAuthTokenActionFailedEvent m_failed;

        @Subscribe(threadMode = ThreadMode.ASYNC)
        public void onSucceeded(OAuthTokenActionSucceedEvent e) {
            m_succeeded = e;
        }

        @Subscribe(threadMode = ThreadMode.ASYNC)
        public void onFailed(OAuthTokenActionFailedEvent e) {
            m_failed = e;
        }
    }

    @Test
    public void oauthActionResultComesBack() throws Exception {
        m_rig.authenticated();
        OAuthListener listener = new OAuthListener();
        Hermes.getEventBus().register(listener);

        // Authorizing with code-1 must report the same service and code, a 3600-second expiry and
        // a non-empty token.
        assertTrue(Hermes.performOAuthAction("music", "authorize", "code-1"));
        m_rig.await(() -> listener.m_succeeded != null);
        assertEquals("music", listener.m_succeeded.m_serviceName);
        assertEquals("code-1", listener.m_succeeded.m_code);
        assertEquals(3600, listener.m_succeeded.m_expiresInSeconds);
        assertFalse(listener.m_succeeded.m_oauthToken.isEmpty());

        // A refresh with a token the server does not know must fail with StatusNotFound.
        Hermes.performOAuthAction("music", "refresh", "not-a-refresh-token");
        m_rig.await(() -> listener.m_failed != null);
        assertEquals(HGenericStatus.StatusNotFound, listener.m_failed.m_statusCode);
    }

    @Test
    public void ignoreOfflineFlagSurvivesRestart() throws Exception {
        // The flag starts false; restart() clears the static instance field by reflection so the
        // next boot builds the components again, and the flag must still read true afterwards.
        HermesRig.boot();
        assertFalse(Hermes.ignoreOnlineStatus());
        Hermes.setIgnoreOnlineStatus(true);

        HermesRig.restart();
        assertTrue(Hermes.ignoreOnlineStatus());
    }
}
