/*
 * Drives the first-run flow with a relay server, a host process and a computer from the standin
 * package. The first test lets MainActivity request the checks screen, reads each status row, and
 * fixes the missing Google account through that row's dialog. It then hands the Exit result back
 * by hand. The second pairs a computer from the scan screen: Next before any connection is
 * refused, a bad code shows its error, and a good code names and connects the computer. After
 * that, Next opens the main screen. Host.kill after each test keeps process state out of the next
 * one.
 */
package com.melritia.remoteextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.melritia.Hermes.Hermes;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remoteextension.activities.GettingStartedExtensionActivity;
import com.melritia.remoteextension.activities.GettingStartedScanActivity;
import com.melritia.remoteextension.activities.MainActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Computer;
import standin.Host;
import standin.RelayServer;

/** The first run: the checks screen, then pairing the first computer. */
@RunWith(RobolectricTestRunner.class)
public class GettingStartedTest {
    @After
    public void stop() {
        // the app's process ends with the test
        Host.kill();
    }

    /** With no computer yet, the checks screen shows the results; a failing row offers its fix; Exit leaves. */
    @Test
    public void firstRunChecks() throws Exception {
        // The relay server runs before the process starts, so the cloud and push-message rows can
        // reach authenticated and operational.
        RelayServer.start();
        // a new process
        Host.run();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity requests the checks screen asynchronously; peek waits without taking the
        // request off the queue, and the next line takes it.
        Rig.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GettingStartedExtensionActivity.class.getName(), request.intent.getComponent().getClassName());

        // Built from the very intent MainActivity sent, so the screen runs as the requested one.
        GettingStartedExtensionActivity checks = Robolectric.buildActivity(GettingStartedExtensionActivity.class, request.intent).setup().get();
        Rig.await(() -> Rig.text(checks, R.id.cloudPlatformTextView).equals(checks.getString(R.string.authenticated))
                && Rig.text(checks, R.id.pushMessagesTextView).equals(checks.getString(R.string.operational)));
        assertEquals(checks.getString(R.string.available), Rig.text(checks, R.id.internetAccessTextView));
        // No Google account exists yet, so this row reads not_configured and the overall status is
        // issues_detected.
        assertEquals(checks.getString(R.string.not_configured), Rig.text(checks, R.id.googleAccountTextView));
        assertEquals(checks.getString(R.string.issues_detected), Rig.text(checks, R.id.statusTextView));

        checks.findViewById(R.id.googleAccountTextView).performClick();
        AlertDialog fix = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(checks.getString(R.string.google_account_required), shadowOf(fix).getTitle().toString());
        // The account is added while the fix dialog is open; after the negative button, the
        // awaited good_to_go shows that the checks ran again and found it.
        shadowOf(AccountManager.get(checks)).addAccount(new Account("alice@example.com", "com.google"));
        fix.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Rig.await(() -> Rig.text(checks, R.id.statusTextView).equals(checks.getString(R.string.good_to_go)));
        assertEquals(checks.getString(R.string.configured), Rig.text(checks, R.id.googleAccountTextView));

        checks.findViewById(R.id.exitButton).performClick();
        assertTrue(checks.isFinishing());
        // Exit finishes the screen and also starts the home screen.
        assertEquals(Intent.CATEGORY_HOME, shadowOf(checks).getNextStartedActivity().getCategories().iterator().next());
        // Robolectric does not deliver activity results itself, so the checks screen's result code
        // is passed in here; MainActivity finishing shows it treats that result as leaving.
        shadowOf(main).receiveResult(request.intent, shadowOf(checks).getResultCode(), null);
        assertTrue(main.isFinishing());
    }

    /** Next waits for a computer; scan, authentication, the name, connect, Next to the main screen; a bad QR code shows its error. */
    @Test
    public void pairFirstComputer() throws Exception {
        Rig.start();
        Computer computer = new Computer("alice");
        GettingStartedScanActivity screen = Robolectric.buildActivity(GettingStartedScanActivity.class).setup().get();

        // Next waits for a connected computer
        screen.findViewById(R.id.nextButton).performClick();
        Rig.await(() -> Rig.shows(screen, screen.getString(R.string.synchronize_first)));
        // Croutons show one at a time, so this one is cleared to keep the awaited error crouton
        // from queuing behind it.
        Crouton.clearCroutonsForActivity(screen);

        // The next scan reads this text, which is no computer's code.
        Computer.s_screen = "not a computer's code";
        screen.findViewById(R.id.scanButton).performClick();
        Rig.scan(screen);
        Rig.await(() -> Rig.shows(screen, screen.getString(R.string.invalid_qr_code)));

        computer.showQrCode();
        screen.findViewById(R.id.scanButton).performClick();
        Rig.scan(screen);
        // Pairing is complete once this computer is recorded as the last client.
        Rig.await(() -> computer.getClientId().equals(ConnectionHelper.getLastClientId()));
        // Nothing was typed in the naming step, so the computer gets the default name.
        assertEquals(screen.getString(R.string.my_computer), Hermes.getClient(computer.getClientId()).getName());
        assertTrue(ConnectionHelper.isConnected());

        // Next opens the main screen
        screen.findViewById(R.id.nextButton).performClick();
        // The full name is needed because the expected screen is the deemote MainActivity, not
        // this package's own MainActivity.
        assertEquals(com.melritia.deemote.activities.MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
