// Stand-in for the host's part that Robolectric leaves out. Robolectric records startService and
// never starts the service: Host creates and starts each service the app asked for, in order, as
// Android would (one instance per service class, onCreate once, then onStartCommand for each
// start), and idles the main looper so that posted work runs and registered or manifest
// receivers get their broadcasts. Each test has a new application: Host then starts a new process
// for it, destroying the previous services and clearing the process-wide singletons.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.melritia.pool.IAsynchronousCallback;
import com.melritia.pool.PoolMgr;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Host {
	/** Static fields holding one instance per process, "class#field". */
	private static final String[] SINGLETONS = {
		"com.melritia.remotecore.RemoteCoreService#instance",
		"com.melritia.Hermes.Service.HermesService#instance",
		"org.greenrobot.eventbus.EventBus#defaultInstance",
		"com.melritia.lib.SyncActionBus#mSingleton",
		"com.melritia.remoteextension.services.RemoteExtensionService#instance",
	};

	private static Application s_application;
	private static final Map<String, ServiceController<? extends Service>> s_services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	private static int s_startId = 0;

	/**
	 * Starts the services asked for so far, and those they ask for in turn, idling the main looper
	 * between starts, until nothing is left to run on the main thread.
	 */
	public static synchronized void run() {
		Application application = RuntimeEnvironment.getApplication();
		if (application != s_application) {
			newProcess(application);
		}
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			start(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Runs the host until the condition holds, for at most the given time; the app's worker
	 * threads run meanwhile. Returns whether the condition held.
	 */
	public static boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			run();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Ends the app's process, as when the system kills it: its services and singletons go, its
	 * files stay.
	 */
	public static synchronized void kill() {
		newProcess(RuntimeEnvironment.getApplication());
	}

	/**
	 * Stops the service, as stopService does: it is destroyed, and a later start creates a new one.
	 */
	public static synchronized void stop(Class<? extends Service> serviceClass) {
		s_services.remove(serviceClass.getName()).destroy();
	}

	/**
	 * The running instance of the service class, or null.
	 */
	public static synchronized <T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = s_services.get(serviceClass.getName());
		return controller == null ? null : serviceClass.cast(controller.get());
	}

	@SuppressWarnings("unchecked")
	private static void start(Intent intent) {
		if (intent.getComponent() == null) {
			return;
		}
		String className = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = s_services.get(className);
		try {
			if (controller == null) {
				Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(className);
				controller = Robolectric.buildService(serviceClass, intent).create();
				s_services.put(className, controller);
			}
			else {
				controller.withIntent(intent);
			}
		}
		catch (ClassNotFoundException e) {
			throw new IllegalStateException("No service " + className, e);
		}
		controller.startCommand(0, ++s_startId);
	}

	private static void newProcess(Application application) {
		endPoolWork();
		for (ServiceController<? extends Service> controller : s_services.values()) {
			try {
				controller.destroy();
			}
			catch (RuntimeException e) {
			}
		}
		s_services.clear();
		s_startId = 0;
		for (String singleton : SINGLETONS) {
			String[] parts = singleton.split("#");
			try {
				Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
			catch (ReflectiveOperationException e) {
				// A class not in the build holds no instance.
			}
		}
		s_application = application;
	}

	/**
	 * The work that the ending process left on the JVM's worker pool (com.melritia.pool) runs to
	 * its end first, while the process's singletons are still there: four tasks that wait for one
	 * another take the four workers once the tasks before them are done.
	 */
	private static void endPoolWork() {
		final CountDownLatch free = new CountDownLatch(4);
		for (int i = 0; i < 4; i++) {
			PoolMgr.addTask(new IAsynchronousCallback() {
				@Override
				public void callback() {
					free.countDown();
					try {
						free.await(2, TimeUnit.SECONDS);
					}
					catch (InterruptedException e) {
					}
				}
			}, "end of process");
		}
		try {
			free.await(2, TimeUnit.SECONDS);
		}
		catch (InterruptedException e) {
		}
	}
}
