package com.syvenia.talkall;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.syvenia.db.DBOpenHelper;
import com.syvenia.requestManager.RequestSingle;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import server.ChatServer;

/**
 * The host's part for tests: the servers' stand-in, the connectivity broadcast a device sends, the
 * main looper, and the app's process-wide singletons made anew for each test's application.
 */
public class Host {

	/**
	 * Starts the stand-in (once per JVM), clears the singletons, puts the SD card in (savePath then
	 * lies in the test's own folder) and says the network is up.
	 */
	public static void start() throws Exception {
		ChatServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		stop((HttpConnService) get(HttpConnService.class, null, "instance"));
		for (Class<?> c : new Class<?>[] { MyProfile.class, HttpConnService.class, CheckNetWork.class,
				MyApplication.class, RequestSingle.class }) {
			set(c, "instance", null);
		}
		set(DBOpenHelper.class, "sInstance", null);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; background work comes back through it. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		idle();
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/**
	 * The last test's service: its pending work and connection end here, so nothing it still had
	 * to hand on reaches this test's screens and database.
	 */
	private static void stop(HttpConnService old) throws Exception {
		if (old == null) {
			return;
		}
		ThreadPoolExecutor pool = (ThreadPoolExecutor) get(HttpConnService.class, old, "mHighPool");
		pool.shutdownNow();
		pool.awaitTermination(10, TimeUnit.SECONDS);
		if (old.s != null) {
			old.s.close();
		}
		old.handler1.removeCallbacksAndMessages(null);
		old.activitys.clear();
	}

	private static Object get(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
