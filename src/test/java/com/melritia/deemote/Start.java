package com.melritia.deemote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.melritia.deemote.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import standin.Host;
import standin.MusicApi;
import standin.PushServer;
import standin.RelayServer;

/**
 * The start command (README, "Start"): starts the stand-in servers, launches the launcher activity
 * under Robolectric with the host's part (standin.Host), lets the app become ready, and writes a
 * PNG of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MusicApi.start();
        RelayServer.start();
        PushServer.start();
        Host.run();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ready: onRemoteCoreReady has run (on a first run it asks for the getting started screen)
        assertTrue(Host.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 60000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
