// Stand-in for Tag Manager (remote configuration): there is no configuration server, so a load
// reads the default container, a JSON object in the app's raw resource, and hands it to the
// callback on the main thread, as the real library does. A resource that cannot be read gives a
// failed status.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

public class TagManager {
	private final Context m_context;

	private TagManager(Context context) {
		m_context = context;
	}

	public static TagManager getInstance(Context context) {
		return new TagManager(context.getApplicationContext());
	}

	public PendingResult<ContainerHolder> loadContainerPreferFresh(String containerId, final int defaultContainerResourceId) {
		return new PendingResult<ContainerHolder>() {
			@Override
			public void setResultCallback(final ResultCallback<ContainerHolder> callback, long maxWaitTime, TimeUnit timeUnit) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(load(defaultContainerResourceId));
					}
				});
			}
		};
	}

	private ContainerHolder load(int resourceId) {
		try (InputStream in = m_context.getResources().openRawResource(resourceId); Scanner scanner = new Scanner(in, "UTF-8")) {
			return new ContainerHolder(new Container(new JSONObject(scanner.useDelimiter("\\A").next())), new Status(true));
		}
		catch (Exception e) {
			return new ContainerHolder(new Container(new JSONObject()), new Status(false));
		}
	}
}
