/*
 * Resets the app's environment before each test and gives tests direct access to the servers.
 * start deletes the saved msg_weidu file and calls restart. restart starts ChatServer, mounts
 * external storage, stops the previous HttpConnService and nulls the static instance fields by
 * reflection, so that every singleton is created again for the new application. A sticky
 * connectivity broadcast then tells the app the network is up. waitFor, idle and offline control
 * timing and reachability, while api, register and upload make HTTP requests directly.
 */
package com.syvenia.talkall;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.syvenia.common.util.Constants;
import com.syvenia.db.DBOpenHelper;
import com.syvenia.requestManager.RequestSingle;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URL;
import java.util.concurrent.Callable;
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
	 * A new install: no unread counts saved (savePath, fixed when Constants loads, outlives a test),
	 * then the app's start.
	 */
	public static void start() throws Exception {
		new File(Constants.HAVE_SDCARD, "msg_weidu").delete();
		restart();
	}

	/**
	 * The app's process started anew: starts the stand-in (once per JVM), clears the singletons,
	 * puts the SD card in and says the network is up.
	 */
	public static void restart() throws Exception {
		ChatServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The old service is stopped before its static field is cleared, since afterwards it could
		// no longer be reached.
		stop((HttpConnService) get(HttpConnService.class, null, "instance"));
		// Each of these classes keeps its singleton in a static field named instance;
		// DBOpenHelper's is named sInstance.
		for (Class<?> c : new Class<?>[] { MyProfile.class, HttpConnService.class, CheckNetWork.class,
				MyApplication.class, RequestSingle.class }) {
			set(c, "instance", null);
		}
		set(DBOpenHelper.class, "sInstance", null);
		// Sticky, so receivers registered after this call still get it.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	public static void idle() {
		// Runs everything already due on the main looper; it does not wait for background threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; background work comes back through it. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 50 ms, about ten seconds: each sleep lets background threads post,
		// and each idle runs what they posted.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		// A last idle and check after the loop, so a result posted during the final sleep still
		// counts; only then does the wait fail with timed out.
		idle();
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** One request to the stand-in's profile API, answered 200; headers in name, value pairs. */
	public static HttpURLConnection api(String action, String body, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://s2.chat.example:7080/alltalkserver/userinfo")
				.openConnection();
		c.setRequestProperty("Action", action);
		// headers is read in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		// Writing a body turns the request into a POST; without a body it stays a GET.
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(UTF_8));
			}
		}
		// Asking for the response code sends the request; any status other than 200 fails the
		// test.
		assertEquals(200, c.getResponseCode());
		return c;
	}

	/** A device's user, as Prepare (getuid) and Registe (saveuserinfo) register it; returns the id. */
	public static String register(String device, String name) throws IOException {
		// The server hands out the id for the device, then saveuserinfo stores the name with it,
		// along with a push id made from the device string.
		String id = api("getuid", null, "Deviceuuid", device).getHeaderField("Userid");
		api("saveuserinfo", null, "Userid", id, "Displayname", name, "Deviceuuid", device, "Pushid", "push" + device);
		return id;
	}

	/** Runs the steps with no HTTP request getting through to the servers. */
	public static void offline(Callable<?> steps) throws Exception {
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
		try {
			steps.call();
		} finally {
			ProxySelector.setDefault(direct);
		}
	}

	/** A file on the media server, as the app's uploads store it. */
	public static void upload(String name, byte[] data) throws IOException {
		// Posts the bytes, with the file name carried in the filename header.
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.media.example/youcast/mediamsg").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("filename", name);
		try (OutputStream out = c.getOutputStream()) {
			out.write(data);
		}
		assertEquals(200, c.getResponseCode());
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
		// shutdownNow interrupts running tasks and drops queued ones; up to ten seconds are
		// allowed for them to end.
		pool.shutdownNow();
		pool.awaitTermination(10, TimeUnit.SECONDS);
		// its message thread's next read ends it: ThreadDeath passes ReceiveMsg's catch and ends the
		// thread quietly; a thread that is no longer the service's reader ends instead of connecting
		// again when the closed socket fails its read
		old.dis = new DataInputStream(new InputStream() {
			@Override
			public int read() {
				throw new ThreadDeath();
			}
		});
		old.thread = null;
		if (old.s != null) {
			old.s.close();
		}
		// A null token matches every pending callback and message, so handler1 delivers nothing
		// more.
		old.handler1.removeCallbacksAndMessages(null);
		// Drops the old service's references to earlier screens.
		old.activitys.clear();
	}

	/**
	 * Reads a field by name, private or not; o is null for a static field.
	 */
	private static Object get(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Writes a static field; a null value clears a singleton.
	 */
	static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
