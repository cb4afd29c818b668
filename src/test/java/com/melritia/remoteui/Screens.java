package com.melritia.remoteui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.melritia.remotecore.RemoteCoreService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import standin.Host;

/**
 * Test helpers: start the core service as Android would, open a screen from its intent, and write
 * a PNG of a window to target/screens.
 */
class Screens {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void startCore() {
		Host.run();
		app().startService(new Intent(app(), RemoteCoreService.class));
		Host.run();
	}

	static <T extends Activity> T open(Class<T> activityClass, Intent intent) {
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		Host.run();
		return activity;
	}

	static void shoot(View window, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		new File("target/screens").mkdirs();
		FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	static void shoot(Activity activity, String name) throws Exception {
		shoot(activity.getWindow().getDecorView(), name);
	}
}
