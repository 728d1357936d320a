/*
 * Exercises each way of finding people and of adding them from SerchView. Serch searches by name,
 * Serch1 by spinner conditions, Serch2 and Groupmembers by group, and NearMembers by distance. All
 * of it runs through real HTTP calls to the servers Host starts. Users are registered through
 * ContactsTest's helpers, and every name carries the suffix u so that users left on the server by
 * earlier tests never match. Host.waitFor pumps the main looper while background requests answer,
 * and Host.offline makes a request fail.
 */
package com.syvenia.talkall;

import static com.syvenia.talkall.ContactsTest.click;
import static com.syvenia.talkall.ContactsTest.found;
import static com.syvenia.talkall.ContactsTest.names;
import static com.syvenia.talkall.ContactsTest.open;
import static com.syvenia.talkall.ContactsTest.register;
import static com.syvenia.talkall.ContactsTest.searchByName;
import static com.syvenia.talkall.ContactsTest.signUp;
import static com.syvenia.talkall.ContactsTest.text;
import static com.syvenia.talkall.ContactsTest.typeOnServer;
import static com.syvenia.talkall.Host.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvenia.db.Friend;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Finding people from SerchList, and SerchView's add, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FindPeopleTest {
	/**
	 * A base-36 rendering of System.nanoTime, different for each test instance; appended to every
	 * name so that a search finds only this test's users.
	 */
	final String u = Long.toString(System.nanoTime(), 36);
	String me;

	@Before
	public void setUp() throws Exception {
		Host.start();
		me = signUp("Me" + u);
	}

	@Test
	public void byNameNeedsFourCharacters() throws Exception {
		// The search text is a lower-case part of the name, ü included, yet it still finds the
		// user.
		String lisa = register("Lisa Müller" + u, 2, ";3", ";2;5", ";7");
		Serch serch = searchByName("müller" + u);
		Host.waitFor(() -> names(serch, R.id.listview).equals(List.of("Lisa Müller" + u)));
		ListView list = serch.findViewById(R.id.listview);
		View row = list.getAdapter().getView(0, null, list);
		// The spoken-languages column shows language names joined by a comma, not the codes the
		// user was registered with.
		assertEquals("Afar,Albanian", ((TextView) row.findViewById(R.id.tv_speak_s)).getText().toString());

		// too short: nothing is asked, and the rows on screen still open their person
		((EditText) serch.findViewById(R.id.editText1)).setText("Lis");
		// Three characters are refused with the atlfc toast and no request. The list keeps its
		// earlier row, and tapping that row still opens SerchView with that user's id in
		// contact_id.
		click(serch, R.string.serch);
		assertEquals(serch.getString(R.string.atlfc), ShadowToast.getTextOfLatestToast());
		shadowOf(list).performItemClick(0);
		assertEquals(lisa, text(open(SerchView.class), R.id.contact_id));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a picture not in savePath decodes to none
	public void byNameANewSearchReplacesTheLast() throws Exception {
		register("Anna" + u, 2, "0", "0", "0");
		String bert = register("Bert" + u, 1, "0", "0", "0");
		Serch serch = searchByName("Anna" + u);
		ListView list = serch.findViewById(R.id.listview);
		Host.waitFor(() -> names(serch, R.id.listview).equals(List.of("Anna" + u)));
		list.getAdapter().getView(0, null, list); // Anna's picture is asked for; there is none
		// Bert's picture, in the same row of the next search, is fetched
		String picture = "profilepic_" + bert + "_small.png";
		Host.upload(picture, new byte[] { 1 });
		((EditText) serch.findViewById(R.id.editText1)).setText("Bert" + u);
		click(serch, R.string.serch);
		Host.waitFor(() -> names(serch, R.id.listview).equals(List.of("Bert" + u)));
		// Asking for row 0's view of the new result starts the fetch, and waitFor pumps until the
		// one-byte file appears.
		list.getAdapter().getView(0, null, list);
		Host.waitFor(() -> new File(HttpConnService.getInstance().savePath, picture).length() == 1);

		// a search that fails shows no result, not the last one's
		((EditText) serch.findViewById(R.id.editText1)).setText("Anna" + u);
		Host.offline(() -> {
			// Both the click and the wait run inside offline, because the request is made in the
			// background after the click; the proxy is restored only once the list has emptied.
			click(serch, R.string.serch);
			Host.waitFor(() -> names(serch, R.id.listview).isEmpty());
			return null;
		});
		assertEquals(serch.getString(R.string.noresult), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void byConditionsSendsTheSpinnersPositions() throws Exception {
		// Each of the three users differs from the chosen conditions in at most one field: the
		// second has gender 1 and the third country ;41, so only the first matches all four.
		register("Gwen" + u, 2, ";40", ";9;12", ";7");
		register("Hank" + u, 1, ";40", ";12", ";7");
		register("Ines" + u, 2, ";41", ";12", ";7");
		SerchList serchList = Robolectric.buildActivity(SerchList.class).setup().get();
		click(serchList, R.string.tiaojian);
		Serch1 serch1 = open(Serch1.class);
		// The spinner positions are sent as they are, so position 40 has to meet a registered ;40,
		// and likewise for the other three values.
		int[] positions = { 40, 12, 7, 2 }; // country, spoken, learned, female
		int[] spinners = { R.id.spinner01, R.id.spinner02, R.id.spinner03, R.id.spinner04 };
		for (int i = 0; i < 4; i++) {
			((Spinner) serch1.findViewById(spinners[i])).setSelection(positions[i]);
		}
		// Runs whatever the selections posted to the main looper before the search reads the
		// spinners.
		Host.idle();
		click(serch1, R.string.serch);
		// Waits for the expected user to appear, then asserts the whole list, so the other two
		// must be absent.
		Host.waitFor(() -> names(serch1, R.id.listview).contains("Gwen" + u));
		assertEquals(List.of("Gwen" + u), names(serch1, R.id.listview));
	}

	@Test
	public void byGroupJoinsAndListsTheMembers() throws Exception {
		String ivy = register("Ivy" + u, 2, "0", "0", "0");
		// The other user is put in group_3 through the API; the signed-in user joins by tapping
		// the group.
		api("JoinGroup", new JSONObject().put("userid", ivy).put("groupid", "group_3").toString());
		SerchList serchList = Robolectric.buildActivity(SerchList.class).setup().get();
		click(serchList, R.string.zusousuo);
		Serch2 serch2 = open(Serch2.class);
		ListView groups = serch2.findViewById(R.id.listview);
		// Serch2 lists six groups. Row 2 leads to the group used above, since both users then
		// appear among its members.
		assertEquals(6, groups.getAdapter().getCount());
		shadowOf(groups).performItemClick(2);
		Groupmembers members = open(Groupmembers.class);
		Host.waitFor(() -> names(members, R.id.groupitemlistview).contains("Me" + u));
		assertTrue(names(members, R.id.groupitemlistview).contains("Ivy" + u));
		// Taps the row holding the user added through the API, wherever the server placed it, and
		// checks that SerchView shows that user's id.
		shadowOf((ListView) members.findViewById(R.id.groupitemlistview))
				.performItemClick(names(members, R.id.groupitemlistview).indexOf("Ivy" + u));
		assertEquals(ivy, text(open(SerchView.class), R.id.contact_id));
	}

	@Test
	public void nearbyShowsTheNearestSixAPage() throws Exception {
		// Both location permissions are granted, so only the provider's state decides the first
		// outcome.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager location = shadowOf(lm);
		SerchList serchList = Robolectric.buildActivity(SerchList.class).setup().get();

		// With the network provider off, the near button shows location_denied_str and opens the
		// location source settings screen.
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		click(serchList, R.string.near);
		assertEquals(serchList.getString(R.string.location_denied_str), ShadowToast.getTextOfLatestToast());
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(serchList).getNextStartedActivity().getAction());

		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// the location's upload fails: the screen closes, as when the server refuses it
		Host.offline(() -> {
			// nearby returns once the list has an adapter or the screen is finishing; with the
			// upload failing, the screen must be finishing.
			assertTrue(nearby(location).isFinishing());
			return null;
		});
		String[] near = new String[7]; // near[i] 1.1 km * (i + 1) north of here
		// Users are registered out of distance order, so only a list sorted by distance can match
		// near in index order.
		for (int i : new int[] { 1, 0, 6, 5, 4, 3, 2 }) {
			near[i] = "Near" + i + u;
			api("saveUserLocation", new JSONObject().put("UserId", register(near[i], 0, "0", "0", "0"))
					.put("CurrentlyLatitude", 48.01 + 0.01 * i).put("CurrentlyLongitude", 11.0)
					.put("UploadTime", "2024-01-01 10:00:00").put("Visible", "1").toString());
			if (i == 0) { // two around: one page, fewer than six
				// Ordered by distance: index 0 comes before index 1 even though index 1 was saved
				// first.
				assertEquals(List.of(near[0], near[1]), names(nearby(location), R.id.nearitemlistview));
			}
		}
		// With seven users, the first page holds the nearest six, near[0] to near[5]. more fetches
		// the seventh and then hides, because nothing is left to load.
		NearMembers nearMembers = nearby(location);
		assertEquals(List.of(near).subList(0, 6), names(nearMembers, R.id.nearitemlistview));
		nearMembers.findViewById(R.id.more).performClick();
		Host.waitFor(() -> names(nearMembers, R.id.nearitemlistview).size() == 7);
		assertEquals(List.of(near), names(nearMembers, R.id.nearitemlistview));
		assertEquals(View.GONE, nearMembers.findViewById(R.id.more).getVisibility());
	}

	/** Opens the people near here (the network location). */
	private NearMembers nearby(ShadowLocationManager location) throws Exception {
		// Each call builds a new SerchList, so the location fix reaches a freshly opened
		// NearMembers.
		SerchList serchList = Robolectric.buildActivity(SerchList.class).setup().get();
		click(serchList, R.string.near);
		NearMembers nearMembers = open(NearMembers.class);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(48.0);
		here.setLongitude(11.0);
		// The simulated fix at 48.0, 11.0 is the point distances are measured from.
		location.simulateLocation(here);
		// Either outcome ends the wait, so the caller can check whichever one it expects.
		Host.waitFor(() -> ((ListView) nearMembers.findViewById(R.id.nearitemlistview)).getAdapter() != null
				|| nearMembers.isFinishing());
		return nearMembers;
	}

	@Test
	public void serchViewStoresFriendsAndStrangersOnce() throws Exception {
		String jack = register("Jack" + u, 1, "0", "0", "0");
		String kate = register("Kate" + u, 2, "0", "0", "0");
		// Jack's result tapped twice: the first screen adds him as a friend, the second finds him stored
		Serch serch = searchByName("Jack" + u);
		ListView list = serch.findViewById(R.id.listview);
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// The same row tapped twice opens two SerchView screens, both built before either one
		// adds.
		shadowOf(list).performItemClick(0);
		SerchView first = open(SerchView.class);
		shadowOf(list).performItemClick(0);
		SerchView second = open(SerchView.class);
		// Dialog item 0 adds as a friend and item 1 as a stranger; the server then stores type 0
		// for the friend.
		add(first, 0);
		Host.waitFor(() -> typeOnServer(me, jack) == 0);
		// The second screen's add is refused with friendexist, and type asserts exactly one local
		// row, still of type 0.
		add(second, 1);
		assertEquals(second.getString(R.string.friendexist), ShadowToast.getTextOfLatestToast());
		assertEquals(0, (int) type(jack));

		// Kate as a stranger; blocked, she is added again
		add(found("Kate" + u), 1);
		assertEquals(1, (int) type(kate));
		Host.waitFor(() -> typeOnServer(me, kate) == 1);
		ViewContactInformation info = Robolectric.buildActivity(ViewContactInformation.class,
				new Intent().putExtra("contactid", kate)).setup().get();
		// Blocking is confirmed through the dialog's positive button and sets the stored type to
		// 2. A fresh search still shows the add button, and item 0 makes the user a friend again,
		// type 0 on both sides.
		click(info, R.string.block);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(2, (int) type(kate));
		SerchView again = found("Kate" + u);
		assertEquals(View.VISIBLE, again.addlist.getVisibility());
		add(again, 0);
		assertEquals(0, (int) type(kate));
		Host.waitFor(() -> typeOnServer(me, kate) == 0);

		// oneself
		add(found("Me" + u), 0);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.caddy), ShadowToast.getTextOfLatestToast());
		assertTrue(MyProfile.getInstance().frienddao.getFriendByID(me).isEmpty());
	}

	/**
	 * Opens the add dialog, picks the given item, and runs what the choice posts to the main
	 * looper.
	 */
	private static void add(SerchView view, int item) {
		view.addlist.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Host.idle();
	}

	/**
	 * Fails unless exactly one local row exists for the id, so duplicates are caught here; returns
	 * that row's friend type.
	 */
	private static Integer type(String id) {
		List<Friend> stored = MyProfile.getInstance().frienddao.getFriendByID(id);
		assertEquals(1, stored.size());
		return stored.get(0).getFriendType();
	}
}
