/*
 * Starts the app from Prepare under different conditions and follows it to Registe or MainIvm,
 * checking what lands in the local User and Friend tables and on the server. setUp gives each test
 * a fresh ANDROID_ID, which the app sends as Deviceuuid, so the server treats every test as an
 * unseen device even though it keeps earlier registrations. next turns the intent an activity
 * started into the built activity. profile reads back what the server stores for a user.
 */
package com.syvenia.talkall;

import static java.nio.charset.StandardCharsets.UTF_8;
import static com.syvenia.talkall.Host.api;
import static com.syvenia.talkall.Host.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.EditText;

import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;
import com.syvenia.requestManager.RequestSingle;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The app's start from the launcher Prepare: new device, known device, stored user, no network. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * A random UUID gives a device id that no earlier test used.
	 */
	private final String device = "dev-" + UUID.randomUUID();

	@Before
	public void setUp() throws Exception {
		Host.start();
		// each test is another device: the stand-in keeps what earlier ones registered
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
	}

	@Test
	public void newDeviceRegistersWithFourCharactersOrMore() throws Exception {
		// An unknown device gets a user id from getuid and is sent to Registe with it as the
		// userid extra; asking getuid again for the same device returns that same id.
		Activity registe = next(Robolectric.buildActivity(Prepare.class).setup().get());
		String id = registe.getIntent().getStringExtra("userid");
		assertEquals(id, api("getuid", null, "Deviceuuid", device).getHeaderField("Userid"));

		EditText name = registe.findViewById(R.id.reg_name);
		// Three characters are refused: the atlfc toast shows, no next screen starts, no display
		// name reaches the server and no local user is stored.
		name.setText("Ann");
		registe.findViewById(R.id.register_btn).performClick();
		Host.idle();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.atlfc)));
		assertNull(shadowOf(registe).peekNextStartedActivity());
		assertNull(api("getuid", null, "Deviceuuid", device).getHeaderField("Displayname"));
		assertTrue(new UserDao(app).getUser().isEmpty());

		// Four characters pass: Registe starts MainIvm and finishes, and the server and the local
		// User table both hold the name under the same id.
		name.setText("Anna");
		registe.findViewById(R.id.register_btn).performClick();
		Host.waitFor(() -> shadowOf(registe).peekNextStartedActivity() != null);
		assertEquals(MainIvm.class.getName(), shadowOf(registe).getNextStartedActivity().getComponent().getClassName());
		assertTrue(registe.isFinishing());
		assertEquals("Anna", api("getuid", null, "Deviceuuid", device).getHeaderField("Displayname"));
		User stored = new UserDao(app).getUser().get(0);
		assertEquals(id, stored.getUserId());
		assertEquals("Anna", stored.getDisplayName());
		// SaveUserProfile sends the fresh profile; its unset describe goes as "null", which the
		// screens read as empty; the stand-in starts every intro as ""
		Host.waitFor(() -> "null".equals(profile(id).optString("intro")));
		assertEquals("Anna", profile(id).getString("name"));
	}

	@Test
	public void registeBackQuits() throws Exception {
		// Registe's back button finishes both screens and kills the process, leaving no stored
		// user.
		Activity prepare = Robolectric.buildActivity(Prepare.class).setup().get();
		Activity registe = next(prepare);
		registe.findViewById(R.id.reg_back_btn).performClick();
		assertTrue(registe.isFinishing());
		assertTrue(prepare.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(new UserDao(app).getUser().isEmpty());
	}

	@Test
	public void knownDeviceStoresUserAndFetchesFriendsAndProfile() throws Exception {
		// The device is registered on the server beforehand, with a profile and one user in each
		// friend category, so Prepare takes the known-device path.
		String id = register(device, "Berta");
		api("saveuserprofile", "{\"id\":\"" + id + "\",\"name\":\"Berta\",\"gender\":\"2\",\"age\":\"0\","
				+ "\"intro\":\"hello\",\"country\":\";3\",\"learn\":\";2\",\"speak\":\";5\"}");
		String friend = register("dev-" + UUID.randomUUID(), "Carla");
		String stranger = register("dev-" + UUID.randomUUID(), "Dora");
		String blocked = register("dev-" + UUID.randomUUID(), "Emil");
		api("saveuserfriends", "{\"id\":\"" + id + "\",\"friends\":\"" + friend + "\",\"strangers\":\""
				+ stranger + "\",\"blockeds\":\"" + blocked + "\"}");

		Activity prepare = Robolectric.buildActivity(Prepare.class).setup().get();
		Host.waitFor(() -> shadowOf(prepare).peekNextStartedActivity() != null);
		assertEquals(MainIvm.class.getName(), shadowOf(prepare).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Berta", MyProfile.getInstance().user.getDisplayName());

		FriendDao friends = new FriendDao(app);
		// the list lands in order, so the blocked one comes last
		Host.waitFor(() -> !friends.getFriendByType(2).isEmpty()
				&& "hello".equals(new UserDao(app).getUser().get(0).getDescribe()));
		// friends, strangers and blockeds are stored as types 0, 1 and 2, each holding exactly the
		// one id given. The profile's gender string "2" becomes Integer 2, and the country is kept
		// as given.
		assertEquals(List.of(friend), ids(friends.getFriendByType(0)));
		assertEquals(List.of(stranger), ids(friends.getFriendByType(1)));
		assertEquals(List.of(blocked), ids(friends.getFriendByType(2)));
		assertEquals("Carla", friends.getFriendByID(friend).get(0).getFriendDisplayName());
		User stored = new UserDao(app).getUser().get(0);
		assertEquals(id, stored.getUserId());
		assertEquals("Berta", stored.getDisplayName());
		assertEquals(Integer.valueOf(2), stored.getGender());
		assertEquals(";3", stored.getCountry());
	}

	@Test
	public void storedUserOpensMainIvmAtOnce() throws Exception {
		// With a user already in the local table, Prepare starts MainIvm synchronously, so the
		// next intent is read without any waitFor.
		User u = new User();
		u.setUserId("usr42");
		u.setDisplayName("Frida");
		new UserDao(app).insert(u);
		Activity prepare = Robolectric.buildActivity(Prepare.class).setup().get();
		Intent next = shadowOf(prepare).getNextStartedActivity();
		assertEquals(MainIvm.class.getName(), next.getComponent().getClassName());
		assertTrue(prepare.isFinishing());
		assertEquals("usr42", MyProfile.getInstance().user.getUserId());
	}

	@Test
	public void userInfoRequestBroadcastsTheIdTheServerGives() throws Exception {
		Robolectric.buildActivity(Prepare.class).setup();
		// The broadcast list is read without waiting, so GetUserInfoFinished must already have
		// been sent when the call returns; findFirst().get() throws otherwise.
		RequestSingle.getInstance().GetUserInfoFromServer();
		Intent done = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "GetUserInfoFinished".equals(i.getAction())).findFirst().get();
		// The device compared against is the application's uid as a string, not the ANDROID_ID set
		// in setUp.
		String uid = String.valueOf(app.getApplicationInfo().uid);
		assertEquals(api("getuid", null, "Deviceuuid", uid).getHeaderField("Userid"), done.getStringExtra("Userid"));
	}

	@Test
	public void withoutNetworkNewDeviceWarns() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wifi and mobile are both marked disconnected, so no network type reports as up.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		Activity prepare = Robolectric.buildActivity(Prepare.class).setup().get();
		Host.idle();
		// Prepare warns with NetWorkNotReachable and stays open without starting another screen.
		// MainIvm, built after the toasts are reset, warns the same way.
		assertEquals(app.getString(R.string.NetWorkNotReachable), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(prepare).peekNextStartedActivity());
		assertFalse(prepare.isFinishing());

		ShadowToast.reset();
		Robolectric.buildActivity(MainIvm.class).setup();
		assertEquals(app.getString(R.string.NetWorkNotReachable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreachableServerWarnsAsWithoutNetwork() throws Exception {
		// the network is up, but no request reaches the servers
		Host.offline(() -> {
			Activity prepare = Robolectric.buildActivity(Prepare.class).setup().get();
			// The failing requests run in the background, so the test waits for any toast before
			// checking its text.
			Host.waitFor(() -> ShadowToast.getLatestToast() != null);
			assertEquals(app.getString(R.string.NetWorkNotReachable), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(prepare).peekNextStartedActivity());
			return null;
		});
	}

	/** Waits for the screen an activity starts and builds it. */
	private static Activity next(Activity from) throws Exception {
		// Waits for the started intent, then builds the activity named by its component with that
		// same intent, so its extras reach the new screen.
		Host.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(c, next).setup().get();
	}

	private static List<String> ids(List<Friend> friends) {
		// Keeps the DAO's order, so callers can compare with List.of.
		return friends.stream().map(Friend::getFriendUserId).toList();
	}

	private static JSONObject profile(String id) {
		// Any failure, a non-200 answer from api included, becomes an AssertionError, which lets
		// the helper be called inside a waitFor lambda that cannot throw checked exceptions.
		try {
			HttpURLConnection c = api("getuserprofile", null, "Userid", id);
			return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
