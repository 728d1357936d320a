/*
 * Robolectric tests of the contact lists, the contact information screen, blocking and abuse
 * reports, run against live servers. setUp signs the device's user up through the real Prepare,
 * Registe and MainIvm screens. Other people become known to the app by sending it a text, which
 * the service stores as a stranger. Screens the app starts are built with open, and most checks
 * poll with Host.waitFor because service and network work finishes on other threads.
 */
package com.syvenia.talkall;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvenia.common.util.Constants;
import com.syvenia.db.Friend;
import com.syvenia.db.MessageSession;
import com.syvenia.db.MessageSessionDB;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The contacts tab and a contact's information screen, against the stand-in server. Other people
 * are made there over HTTP and TCP as their own devices' apps would.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * A base-36 nanoTime suffix makes names unique per test instance, so devices and search hits
	 * from earlier tests don't collide.
	 */
	final String u = Long.toString(System.nanoTime(), 36);
	String me;

	@Before
	public void setUp() throws Exception {
		Host.start();
		me = signUp("Me" + u);
	}

	@Test
	public void contactsTabListsTheFriendTableAndFollowsItsChanges() throws Exception {
		String carl = register("Carl" + u, 1, ";3", ";2", ";5");
		register("Bob" + u, 1, "0", "0", "0");
		write(carl, me, "hello"); // the service stores an unknown sender as a stranger
		received(carl);
		ActivityController<AllActivity> all = Robolectric.buildActivity(AllActivity.class).setup();
		ActivityController<FriendsActivity> friends = Robolectric.buildActivity(FriendsActivity.class).setup();
		ActivityController<StrangerActivity> strangers = Robolectric.buildActivity(StrangerActivity.class).setup();
		// A stranger shows in the all and stranger lists but not among friends.
		assertEquals(List.of("Carl" + u), names(all.get(), R.id.alllistview));
		assertEquals(List.of(), names(friends.get(), R.id.friendlistview));
		assertEquals(List.of("Carl" + u), names(strangers.get(), R.id.strangerlistview));

		// the user leaves the tab and comes back, twice
		for (int i = 0; i < 2; i++) {
			// The screens are cycled through background and foreground twice before any change, so
			// the checks below cover lists that came back.
			all.pause().stop().restart().resume();
			strangers.pause().stop().restart().resume();
		}
		// "UPdateall": Bob added as a friend
		SerchView view = found("Bob" + u);
		view.addlist.performClick();
		// Item 0 of the add dialog makes Bob a friend. He then shows after Carl in the all list
		// and alone in the friends list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.idle();
		assertEquals(List.of("Carl" + u, "Bob" + u), names(all.get(), R.id.alllistview));
		assertEquals(List.of("Bob" + u), names(friends.get(), R.id.friendlistview));

		// the service's notification: Carl renamed himself; his avatar opens his information, which
		// refreshes him
		profile(carl, "Carlo" + u, 1, ";3", ";2", ";5");
		// At this point only the server has the new name; the lists change only after the
		// information screen fetches it.
		ListView list = strangers.get().findViewById(R.id.strangerlistview);
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_header).performClick();
		ViewContactInformation info = open(ViewContactInformation.class);
		Host.waitFor(() -> names(strangers.get(), R.id.strangerlistview).equals(List.of("Carlo" + u)));
		assertEquals(List.of("Carlo" + u, "Bob" + u), names(all.get(), R.id.alllistview));
		assertEquals(carl, text(info, R.id.contact_id));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a missing picture decodes to null
	public void eachStrangerRowFetchesItsOwnPicture() throws Exception {
		// Two strangers' small pictures are uploaded to the server but not saved locally, so each
		// row must download its own file.
		List<String> files = new ArrayList<>();
		for (String id : new String[] { "gus" + u, "hal" + u }) { // strangers whose pictures are not here yet
			files.add("profilepic_" + id + "_small.png");
			Host.upload(files.get(files.size() - 1), id.getBytes(UTF_8));
			MyProfile.getInstance().frienddao.insertFriend(new Friend(id, Constants.StrangerType, id,
					null, 1, 0, "", "0", "0", "0", null, ""));
		}
		List<Runnable> downloads = new ArrayList<>(); // run once both rows are drawn
		// AsyncTask work is captured instead of run, so both getView calls finish before any
		// download starts, and each file must still arrive.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		ListView list = Robolectric.buildActivity(StrangerActivity.class).setup().get().findViewById(R.id.strangerlistview);
		list.getAdapter().getView(0, null, list);
		list.getAdapter().getView(1, null, list);
		downloads.forEach(Runnable::run);
		for (String file : files) {
			// length() is 0 for a missing file, so this checks that each picture was written.
			assertTrue(file, new File(HttpConnService.getInstance().savePath, file).length() > 0);
		}
	}

	@Test
	public void contactInformationShowsTheProfileAndRefreshesIt() throws Exception {
		String dana = register("Dana" + u, 2, ";3", ";2;5", ";7");
		write(dana, me, "hi");
		received(dana);
		ViewContactInformation info = Robolectric.buildActivity(ViewContactInformation.class,
				new Intent().putExtra("contactid", dana)).setup().get();
		assertEquals("Dana" + u, text(info, R.id.contacttitle));
		assertEquals("Albania", text(info, R.id.contact_country));
		assertEquals("Afar,Albanian", text(info, R.id.contact_speak));
		assertEquals("Arabic", text(info, R.id.contact_learn));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.female), text(info, R.id.contact_gender));
		((View) info.findViewById(R.id.contact_speak).getParent()).performClick();
		assertEquals("Afar,Albanian", text(open(ViewContactSpeak.class), R.id.c_tv));
		((View) info.findViewById(R.id.contact_learn).getParent()).performClick();
		assertEquals("Arabic", text(open(ViewContactLearn.class), R.id.c_tv));

		// she changes her profile on her device; the screen opened again refreshes from the server
		profile(dana, "Dora" + u, 2, ";4", ";2", ";7");
		ViewContactInformation again = Robolectric.buildActivity(ViewContactInformation.class,
				new Intent().putExtra("contactid", dana)).setup().get();
		// The reopened screen refreshes from the server asynchronously, so the title is polled.
		// The new name must also reach the stored friend row and the chat session.
		Host.waitFor(() -> ("Dora" + u).equals(text(again, R.id.contacttitle)));
		assertEquals("Algeria", text(again, R.id.contact_country));
		assertEquals("Dora" + u, MyProfile.getInstance().frienddao.getFriendByID(dana).get(0).getFriendDisplayName());
		assertEquals("Dora" + u, sessionName(dana));
	}

	@Test
	public void blockingAContactMovesItOutOfTheListsAndTellsTheServer() throws Exception {
		String erin = register("Erin" + u, 2, "0", "0", "0");
		write(erin, me, "hi");
		received(erin);
		ActivityController<StrangerActivity> strangers = Robolectric.buildActivity(StrangerActivity.class).setup();
		assertEquals(List.of("Erin" + u), names(strangers.get(), R.id.strangerlistview));
		ViewContactInformation info = Robolectric.buildActivity(ViewContactInformation.class,
				new Intent().putExtra("contactid", erin)).setup().get();
		click(info, R.string.block);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		// Confirming the block closes the screen, stores type 2 locally and empties the stranger
		// list. The server's copy changes later, so it is polled.
		assertTrue(info.isFinishing());
		assertEquals(2, (int) MyProfile.getInstance().frienddao.getFriendByID(erin).get(0).getFriendType());
		assertEquals(List.of(), names(strangers.get(), R.id.strangerlistview));
		Host.waitFor(() -> typeOnServer(me, erin) == 2);
	}

	@Test
	public void aReportIsStoredOnceAndARepeatIsRefused() throws Exception {
		String finn = register("Finn" + u, 1, "0", "0", "0");
		write(finn, me, "spam");
		received(finn);
		ViewContactInformation info = Robolectric.buildActivity(ViewContactInformation.class,
				new Intent().putExtra("contactid", finn)).setup().get();
		// The same report is sent twice: the first answer is the success toast and the second the
		// refusal. The double tap adds no toast either time, so exactly two are shown.
		for (int reply : new int[] { R.string.reportOk, R.string.reportFail }) {
			click(info, R.string.reportabuse);
			ReportDetil report = open(ReportDetil.class);
			click(report, R.string.report_reason_2);
			click(report, R.string.send);
			click(report, R.string.send); // a second tap before the screen closes sends nothing more
			String expected = report.getString(reply);
			// String.valueOf turns a missing toast into "null", so the poll never throws.
			Host.waitFor(() -> expected.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		}
		assertEquals(2, ShadowToast.shownToastCount());
	}

	// ---- the user's own device ----

	/** Prepare, the registration form with the name, then MainIvm, which fills MyProfile. */
	static String signUp(String name) throws Exception {
		// ANDROID_ID is set per name, so each sign-up is a new device.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "dev-" + name);
		Robolectric.buildActivity(Prepare.class).setup();
		Registe registe = open(Registe.class);
		((EditText) registe.findViewById(R.id.reg_name)).setText(name);
		registe.findViewById(R.id.register_btn).performClick();
		open(MainIvm.class);
		// MyProfile holds the registered user once MainIvm is set up.
		return MyProfile.getInstance().user.getUserId();
	}

	/** Builds the next screen of that class the app starts, once it has started it. */
	static <T extends Activity> T open(Class<T> c) throws Exception {
		Intent[] next = new Intent[1];
		Host.waitFor(() -> {
			// Started intents are drained in order until one for class c turns up. Intents for
			// other classes are discarded, and the scan repeats on each poll.
			for (Intent i; next[0] == null
					&& (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				next[0] = i.getComponent().getClassName().equals(c.getName()) ? i : null;
			}
			return next[0] != null;
		});
		// The matched intent builds the activity, so its extras reach onCreate.
		return Robolectric.buildActivity(c, next[0]).setup().get();
	}

	/** From SerchList, finds people by name and opens the first one found. */
	static SerchView found(String name) throws Exception {
		Serch serch = searchByName(name);
		ListView list = serch.findViewById(R.id.listview);
		// The search answer arrives asynchronously, so the list is polled until it has an adapter
		// and at least one row.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		shadowOf(list).performItemClick(0);
		return open(SerchView.class);
	}

	static Serch searchByName(String name) throws Exception {
		SerchList serchList = Robolectric.buildActivity(SerchList.class).setup().get();
		click(serchList, R.string.jingquechazhao);
		Serch serch = open(Serch.class);
		((EditText) serch.findViewById(R.id.editText1)).setText(name);
		click(serch, R.string.serch);
		return serch;
	}

	static List<String> names(Activity screen, int listId) {
		ListView list = screen.findViewById(listId);
		List<String> names = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Adapters here hold either maps with a personName key or Friend objects, and both
			// yield the shown name.
			names.add(item instanceof Map ? (String) ((Map<?, ?>) item).get("personName")
					: ((Friend) item).getFriendDisplayName());
		}
		return names;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Clicks the view showing that text, as a user would. */
	static void click(Activity screen, int stringId) {
		// Idling after the click runs posted work, such as dialogs and started screens, before the
		// caller checks.
		assertTrue(click(screen.getWindow().getDecorView(), screen.getString(stringId)));
		Host.idle();
	}

	private static boolean click(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			// A matching TextView that isn't clickable passes the click to its parent, which
			// covers labels inside clickable rows.
			return v.isClickable() ? v.performClick() : ((View) v.getParent()).performClick();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (click(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	static String sessionName(String friendId) {
		for (MessageSession s : new MessageSessionDB(RuntimeEnvironment.getApplication()).allSessionsOrderById()) {
			if (friendId.equals(s.getFriendUserId())) {
				return s.getFriendDisplayName();
			}
		}
		return null;
	}

	// ---- other people's devices ----

	/** An id for a device, the registration with a name and the profile, as that device's app sends them. */
	static String register(String name, int gender, String country, String speak, String learn) throws Exception {
		// The device is named from the person's name alone, so each name registers once per run; u
		// keeps them apart.
		String id = Host.register("dev-" + name, name);
		profile(id, name, gender, country, speak, learn);
		return id;
	}

	static void profile(String id, String name, int gender, String country, String speak, String learn)
			throws Exception {
		Host.api("saveuserprofile", new JSONObject().put("name", name).put("id", id).put("gender", String.valueOf(gender))
				.put("age", "0").put("intro", "I am " + name).put("country", country).put("learn", learn)
				.put("speak", speak).toString());
	}

	/** Waits until the service has handled a message from that sender: it counts it as unread last. */
	static void received(String from) throws Exception {
		// The map is checked for null first, since the service may have none before any message.
		Host.waitFor(() -> HttpConnService.getInstance().weidu != null && HttpConnService.getInstance().weidu.get(from) != null);
	}

	/** A text message from one id to another, over the text server. */
	static void write(String from, String to, String text) throws Exception {
		IvmMessage msg = new IvmMessage();
		// The frame is built by the app's own IvmMessage.getString, so the test sends exactly the
		// format the app writes.
		msg.m_strType = "text";
		msg.m_strFromID = from;
		msg.m_strToID = to;
		msg.m_strSendTime = String.valueOf(System.currentTimeMillis());
		msg.m_strMsgBody = text;
		try (Socket s = new Socket("s2.chat.example", 5070)) {
			s.getOutputStream().write(msg.getString().getBytes(UTF_8));
		}
	}

	/** The type the server holds for a contact in someone's friend lists; -1 when it holds none. */
	static int typeOnServer(String owner, String contact) {
		try {
			// The owner's id goes as the Userid parameter, and the answer is a JSON array of
			// objects with id and type.
			JSONArray list = new JSONArray(new String(Host.api("getfriendlist", null, "Userid", owner)
					.getInputStream().readAllBytes(), UTF_8));
			for (int i = 0; i < list.length(); i++) {
				if (list.getJSONObject(i).getString("id").equals(contact)) {
					return list.getJSONObject(i).getInt("type");
				}
			}
			return -1;
		} catch (Exception e) {
			// Network and JSON failures become an AssertionError, so the helper declares no
			// checked exception and can sit inside a lambda.
			throw new AssertionError(e);
		}
	}
}
