package com.melritia.remoteextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;

import com.melritia.Hermes.Hermes;
import com.melritia.pool.IAsynchronousCallback;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.types.Client;
import com.melritia.remoteextension.activities.ScanActivity;
import com.melritia.remoteextension.dialogs.SetClientName;
import com.melritia.remoteextension.services.RemoteExtensionService;
import com.melritia.remoteui.ComputersActivity;

import de.timroes.android.listview.EnhancedListView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Computer;
import standin.Host;

/** The paired computers: adding, renaming, removing, connecting, reconnecting at start. */
@RunWith(RobolectricTestRunner.class)
public class ComputersTest {
    private static int row(ListView list, Computer computer) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Client) list.getAdapter().getItem(i)).m_uniqueId.equals(computer.getClientId())) {
                return i;
            }
        }
        return -1;
    }

    private static void swipe(ListView list, int row) {
        View rowView = list.getChildAt(row - list.getFirstVisiblePosition());
        float y = rowView.getTop() + rowView.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, list.getWidth() - 10, y, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, list.getWidth() - 10, y, 0));
    }

    @After
    public void stop() {
        // the app's process ends with the test
        Host.kill();
    }

    /** Add a second computer, rename it (an empty name refused), connect to the first, remove it while connected (with an undo). */
    @Test
    public void addRenameConnectRemove() throws Exception {
        Rig.start();
        Computer first = new Computer("alice");
        Rig.pair(first, "Desk");
        Computer second = new Computer("bruno");
        ComputersActivity computers = Robolectric.buildActivity(ComputersActivity.class).setup().get();
        // a naming dialog asked of a closing screen is not shown, and keeps none from showing later
        ComputersActivity closing = Robolectric.buildActivity(ComputersActivity.class).setup().get();
        closing.finish();
        assertFalse(SetClientName.SetClientNameDialog(closing, Hermes.getClient(first.getClientId()), new IAsynchronousCallback()));

        second.showQrCode();
        shadowOf(computers).clickMenuItem(computers.getResources().getInteger(com.melritia.remoteui.R.integer.action_add_computer));
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(computers).getNextStartedActivity()).setup().get();
        Rig.scan(scan);
        Rig.await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && scan.getString(R.string.set_name).equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle())));
        // OK with no name: the default name, then connect
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Rig.await(() -> scan.isFinishing() && second.getClientId().equals(ConnectionHelper.getClientId()));
        assertEquals(scan.getString(R.string.my_computer), Hermes.getClient(second.getClientId()).getName());

        ListView list = (ListView) computers.findViewById(com.melritia.remoteui.R.id.computersListView);
        Rig.await(() -> list.getAdapter().getCount() == 2);
        for (String name : new String[] {"", "Study"}) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, second), 0);
            AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) shadowOf(rename).getView()).setText(name);
            rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Rig.await(() -> "Study".equals(Hermes.getClient(second.getClientId()).getName()));

        list.performItemClick(null, row(list, first), 0);
        Rig.await(() -> first.getClientId().equals(ConnectionHelper.getClientId()));

        // swiped away while connected: disconnected at once; undo brings the row back
        swipe(list, row(list, first));
        Rig.await(() -> !ConnectionHelper.isConnected());
        assertEquals(1, list.getAdapter().getCount());
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        ArrayList<View> undo = new ArrayList<View>();
        for (String name : windows.getViewRootNames()) {
            windows.getRootView(name).findViewsWithText(undo, "Undo", View.FIND_VIEWS_WITH_TEXT);
        }
        undo.get(0).performClick();
        Rig.await(() -> list.getAdapter().getCount() == 2);
        // swiped again: removed once undo is over
        swipe(list, row(list, first));
        ((EnhancedListView) list).discardUndo();
        Rig.await(() -> Hermes.getClient(first.getClientId()) == null);
        assertEquals(1, Hermes.getClients().getClientsCount());
    }

    /** A scan screen that is gone stops listening to Hermes, or a later bad code would show its error again. */
    @Test
    public void goneScanScreenHearsNoMore() throws Exception {
        Rig.start();
        Computer.s_screen = "not a computer's code";
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
        Rig.scan(scan.get());
        Rig.await(() -> scan.get().isFinishing());
        assertTrue(Hermes.getEventBus().isRegistered(scan.get()));
        scan.pause().stop().destroy();
        assertFalse(Hermes.getEventBus().isRegistered(scan.get()));
    }

    /** At start, the app reconnects to the last computer, as does the extension service started again. */
    @Test
    public void reconnectsAtStart() throws Exception {
        Rig.start();
        Computer computer = new Computer("alice");
        Rig.pair(computer, "Desk");

        Host.kill();
        Rig.start();
        Rig.await(() -> computer.getClientId().equals(ConnectionHelper.getClientId()));
        assertTrue(ConnectionHelper.isConnected());

        // the extension service stopped and started again in the process: the new one boots and reconnects
        Host.stop(RemoteExtensionService.class);
        Rig.app().startService(new Intent(Rig.app(), RemoteExtensionService.class).setAction("com.melritia.RemoteExtension.HERMES_STARTED"));
        Rig.await(() -> ConnectionHelper.isConnected());
    }
}
