/*
 * Robolectric tests of text chat through the live message relay, with each test's result checked
 * in the database, the screens and the other user's socket. setUp registers Ann and Bob with the
 * server, stores Ann as the returning user with Bob as a friend, and waits until the service is
 * connected. The other side is a Peer, a raw socket client that writes and parses the relay's
 * framed text. The static helpers here are also used by ChatTabTest.
 */
package com.syvenia.talkall;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvenia.common.util.Constants;
import com.syvenia.db.ChatMessage;
import com.syvenia.db.ChatMessageDAO;
import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;
import com.syvenia.db.MessageSession;
import com.syvenia.db.MessageSessionDB;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The Chat tab and text conversations through the message relay: the app's user (registered with
 * the stand-in, stored as a returning user) and a friend played by a plain socket client.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Counter mixed into each device string, so registering the same name twice in one run gives
	 * different devices.
	 */
	static int devices;

	Application app;
	String me, bobId;
	MainIvm main;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		me = register("Ann");
		bobId = register("Bob");
		main = startApp(me, "Ann", friend(bobId, "Bob"));
	}

	@Test
	public void writingFirstFromTheFriendsListReachesTheFriendAndTheChatTab() throws Exception {
		// The peer logs in before anything is sent, so the relay has a socket to deliver to.
		try (Peer bob = new Peer(bobId)) {
			Chat chat = Robolectric.buildActivity(Chat.class).setup().get();
			FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
			shadowOf((ListView) friends.findViewById(R.id.friendlistview)).performItemClick(0);
			ChatActivity talk = Robolectric.buildActivity(ChatActivity.class, shadowOf(friends).getNextStartedActivity())
					.setup().get();
			EditText text = talk.findViewById(R.id.et_sendmessage);
			// The first click, with the box still empty, sends nothing. That is why Bob's first
			// frame and the single stored message are the second text.
			talk.findViewById(R.id.btn_send).performClick();
			text.setText("Hello Bob");
			talk.findViewById(R.id.btn_send).performClick();
			Host.idle();

			String[] got = bob.receive();
			assertEquals("text", got[1]);
			assertEquals(me, got[3]);
			assertEquals(bobId, got[4]);
			// The body keeps its leading bar because receive splits at most seven fields and
			// leaves the "|" in the last one.
			assertEquals("|Hello Bob", got[6]);
			assertEquals("", text.getText().toString());
			List<ChatMessage> stored = new ChatMessageDAO(app).getMessageById(bobId, 5);
			assertEquals(1, stored.size());
			assertEquals("Hello Bob", stored.get(0).getTextContent());
			// The stored message id is the send time carried in the frame. The session row's time
			// is formatted from that same value.
			assertEquals(got[5], stored.get(0).getMsgID());
			assertEquals("Hello Bob", rowText(talk.findViewById(R.id.listview), 0, R.id.tv_chatcontent));
			ListView sessions = chat.findViewById(R.id.mainchatListview);
			assertEquals(1, sessions.getAdapter().getCount());
			assertEquals("Bob", rowText(sessions, 0, R.id.mainchat_displayname));
			assertEquals("Hello Bob", rowText(sessions, 0, R.id.mainchat_lastmessage));
			assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm").format(Long.valueOf(got[5])),
					rowText(sessions, 0, R.id.mainchat_lasttalktime));
		}
	}

	@Test
	public void receivingFromAFriendStoresItAndMarksItUnread() throws Exception {
		try (Peer bob = new Peer(bobId)) {
			Chat chat = Robolectric.buildActivity(Chat.class).setup().get();
			ChatActivity talk = open(bobId);
			bob.send(me, 1700000000000L, "Hi Ann");
			bob.send(me, 1700000060000L, "Are you there?");
			HttpConnService service = HttpConnService.getInstance();
			// Arrival is handled on the service's reader thread, so the test polls the unread map
			// until Bob's count reaches 2.
			Host.waitFor(() -> service.weidu != null && Integer.valueOf(2).equals(service.weidu.get(bobId)));

			List<ChatMessage> stored = new ChatMessageDAO(app).getMessageById(bobId, 5);
			assertEquals(2, stored.size());
			assertEquals("Are you there?", stored.get(1).getTextContent());
			// 0 marks the message as incoming.
			assertEquals(0, (int) stored.get(1).getMsgInOrOut());
			MessageSession session = new MessageSessionDB(app).allSessionsOrderById().get(0);
			// The session id becomes the send time of the latest message.
			assertEquals("1700000060000", session.getSessionId());
			assertEquals("Bob", session.getFriendDisplayName());
			ListView sessions = chat.findViewById(R.id.mainchatListview);
			assertEquals("Are you there?", rowText(sessions, 0, R.id.mainchat_lastmessage));
			assertEquals(View.VISIBLE, row(sessions, 0).findViewById(R.id.mainchat_num).getVisibility());
			assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "UpdateMSGBtn".equals(i.getAction())));
			assertEquals(View.VISIBLE, main.findViewById(R.id.new_img).getVisibility());
			assertEquals("Are you there?", rowText(talk.findViewById(R.id.listview), 1, R.id.tv_chatcontent));
		}
	}

	@Test
	public void unreadCountsShowAgainOnANewStart() throws Exception {
		// The service writes the unread map to this file, and MainIvm.Reader reads it back as a
		// map.
		String file = HttpConnService.getInstance().savePath + "/msg_weidu";
		try (Peer bob = new Peer(bobId)) {
			bob.send(me, 1700000000000L, "Hi Ann");
			bob.send(me, 1700000060000L, "Are you there?");
			Host.waitFor(() -> Map.of(bobId, 2).equals(MainIvm.Reader(file)));
		}
		// After the restart, Prepare must go straight to MainIvm for the stored user. Both the tab
		// badge and the session row show unread from the file alone.
		Host.restart();
		Activity prepare = Robolectric.buildActivity(Prepare.class).setup().get();
		MainIvm again = Robolectric.buildActivity(MainIvm.class, shadowOf(prepare).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.new_img).getVisibility());
		ListView sessions = Robolectric.buildActivity(Chat.class).setup().get().findViewById(R.id.mainchatListview);
		assertEquals(View.VISIBLE, row(sessions, 0).findViewById(R.id.mainchat_num).getVisibility());
	}

	@Test
	public void receivingFromAnUnknownIdStoresAStranger() throws Exception {
		String cleoId = register("Cleo");
		try (Peer cleo = new Peer(cleoId)) {
			Chat chat = Robolectric.buildActivity(Chat.class).setup().get();
			cleo.send(me, 1700000000000L, "Hello, I am Cleo");
			HttpConnService service = HttpConnService.getInstance();
			Host.waitFor(() -> service.weidu != null && Integer.valueOf(1).equals(service.weidu.get(cleoId)));

			Friend stranger = new FriendDao(app).getFriendByID(cleoId).get(0);
			assertEquals("Cleo", stranger.getFriendDisplayName());
			assertEquals(Constants.StrangerType, stranger.getFriendType());
			assertEquals("Hello, I am Cleo", new ChatMessageDAO(app).getMessageById(cleoId, 5).get(0).getTextContent());
			ListView sessions = chat.findViewById(R.id.mainchatListview);
			assertEquals("Cleo", rowText(sessions, 0, R.id.mainchat_displayname));
			assertEquals(View.VISIBLE, row(sessions, 0).findViewById(R.id.mainchat_num).getVisibility());

			// an id the server has no profile for: its message is kept, and so is the next one
			cleo.write("zzz404", me, "1700000060000", "No profile");
			cleo.send(me, 1700000120000L, "Still Cleo");
			// Waiting on Cleo's second count shows that the reader carried on past the unknown
			// frame.
			Host.waitFor(() -> Integer.valueOf(2).equals(service.weidu.get(cleoId)));
			assertEquals("No profile", new ChatMessageDAO(app).getMessageById("zzz404", 5).get(0).getTextContent());
		}
	}

	@Test
	public void aBrokenConnectionIsMadeAgainWithOneReader() throws Exception {
		HttpConnService service = HttpConnService.getInstance();
		// The current reader is captured before the socket is closed. The wait can then demand a
		// new thread and the death of the old one, so two readers never run at once.
		Thread reader = service.thread;
		service.s.close();
		Host.waitFor(() -> service.thread != reader && !reader.isAlive());
		try (Peer bob = new Peer(bobId)) {
			bob.send(me, 1700000000000L, "Back again");
			Host.waitFor(() -> service.weidu != null && Integer.valueOf(1).equals(service.weidu.get(bobId)));
		}
		assertEquals("Back again", new ChatMessageDAO(app).getMessageById(bobId, 5).get(0).getTextContent());
	}

	@Test
	public void sendingWithTheNetworkDownDropsTheText() throws Exception {
		ChatActivity talk = open(bobId);
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Both mobile and wifi are marked disconnected, and the connectivity broadcast is sent so
		// the app's receiver sees no network.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
					true, NetworkInfo.State.DISCONNECTED));
		}
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		// Toasts from before the click are dropped, so the two counted toasts, not-reachable and
		// failed-to-send, both come from the send.
		ShadowToast.reset();
		EditText text = talk.findViewById(R.id.et_sendmessage);
		text.setText("Lost words");
		talk.findViewById(R.id.btn_send).performClick();
		Host.idle();

		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.NetWorkNotReachable)));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.failtosend)));
		// The box is cleared even though nothing is stored or sent.
		assertEquals("", text.getText().toString());
		assertTrue(new ChatMessageDAO(app).getMessageById(bobId, 5).isEmpty());
		assertTrue(new MessageSessionDB(app).allSessionsOrderById().isEmpty());
	}

	// ---- helpers ----

	/** Registers a user with the stand-in the way Prepare (getuid) and Registe (saveuserinfo) do. */
	static String register(String name) throws IOException {
		// Name, counter and nanoTime together give a new device string on every call in one JVM.
		String device = "device-" + name + "-" + ++devices + "-" + System.nanoTime();
		return Host.register(device, name);
	}

	static Friend friend(String id, String name) {
		Friend f = new Friend();
		f.setFriendUserId(id);
		f.setFriendDisplayName(name);
		// Type 0 puts the contact in FriendsActivity's list, where writingFirst clicks position 0.
		f.setFriendType(0);
		return f;
	}

	/** A returning user with these friends: Prepare opens MainIvm, which connects to the relay. */
	static MainIvm startApp(String id, String name, Friend... friends) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		User u = new User();
		u.setUserId(id);
		u.setDisplayName(name);
		// Prepare is built only after the user and friend rows exist, since the assertion below
		// needs it to start MainIvm.
		new UserDao(app).insert(u);
		for (Friend f : friends) {
			new FriendDao(app).insertFriend(f);
		}
		Activity prepare = Robolectric.buildActivity(Prepare.class).setup().get();
		Intent next = shadowOf(prepare).getNextStartedActivity();
		assertEquals(MainIvm.class.getName(), next.getComponent().getClassName());
		MainIvm main = Robolectric.buildActivity(MainIvm.class, next).setup().get();
		// isConnected is private, so it is read by reflection. waitFor polls it until the reader
		// has connected, so every test starts with a live socket.
		Field connected = HttpConnService.class.getDeclaredField("isConnected");
		connected.setAccessible(true);
		Host.waitFor(() -> {
			try {
				return (Boolean) connected.get(HttpConnService.getInstance());
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		return main;
	}

	/** The conversation with a stored friend, as the Chat tab or a contact list opens it. */
	static ChatActivity open(String friendId) {
		// get(0) throws when the friend is not stored.
		Friend f = new FriendDao(RuntimeEnvironment.getApplication()).getFriendByID(friendId).get(0);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("friend", f);
		return Robolectric.buildActivity(ChatActivity.class, i).setup().get();
	}

	/** A stored conversation: one message and its session, as a returning user has them. */
	static void store(String friendId, String name, long time, String text, int inOrOut) {
		Context app = RuntimeEnvironment.getApplication();
		ChatMessage m = new ChatMessage();
		m.setMsgID(String.valueOf(time));
		m.setFriendUserID(friendId);
		m.setMsgInOrOut(inOrOut);
		m.setType(0);
		m.setTextContent(text);
		new ChatMessageDAO(app).SaveMessage(m);
		// The session id is the same time used as the message id, matching how received messages'
		// sessions are keyed.
		MessageSessionDB sessions = new MessageSessionDB(app);
		MessageSession s = new MessageSession(String.valueOf(time), friendId, name, text);
		if (sessions.getSessionByid(new String[] { friendId }) == 0) {
			sessions.update(s);
		} else {
			sessions.insetAMessageSession(s);
		}
	}

	/** Row position of a list (after its header rows) as its adapter builds it. */
	static View row(ListView list, int position) {
		// getView is called with no convertView, so a fresh, unattached row is built each time.
		// Header rows are skipped by offsetting the position.
		return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
	}

	static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/** Clicks the view of the screen that shows this text (a button with no id). */
	static void click(Activity screen, String text) {
		View v = find(screen.getWindow().getDecorView(), text);
		assertTrue(text, v != null);
		v.performClick();
	}

	static View find(View v, String text) {
		// Depth-first search of the view tree. The first TextView, Buttons included, whose text
		// equals the string wins, and null means none matched.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The other user: a plain socket client of the relay, logged in under its id. */
	static class Peer implements AutoCloseable {
		final String id;
		final Socket s;
		final StringBuilder got = new StringBuilder();

		Peer(String id) throws IOException {
			this.id = id;
			// The 10 s read timeout makes receive fail instead of hanging when nothing arrives.
			s = new Socket("s2.chat.example", Constants.TEXT_SERVER_PORT);
			s.setSoTimeout(10000);
			// The first frame logs this id in, so the relay can route messages addressed to it.
			write(id, "TTTTTTTTTT", "0", "login");
		}

		void send(String to, long time, String body) throws IOException {
			write(id, to, String.valueOf(time), body);
		}

		void write(String from, String to, String time, String body) throws IOException {
			// Example: a 30-byte rest gives n = 46, that is the 14-byte "ivmmsgv1:text:" header
			// plus two digits plus 30. The sum holds only while n has two digits, so rest must
			// stay at most 83 bytes.
			byte[] rest = (":" + from + ":" + to + ":" + time + ":|" + body + "|ivmmsgend").getBytes(UTF_8);
			OutputStream out = s.getOutputStream();
			// n: the whole message's length in bytes, its own two digits included
			out.write(("ivmmsgv1:text:" + (16 + rest.length)).getBytes(UTF_8));
			out.write(rest);
			out.flush();
		}

		/** The next message: ivmmsgv1, type, n, fromID, toID, sendTime, "|" + body. */
		String[] receive() throws IOException {
			InputStream in = s.getInputStream();
			byte[] b = new byte[1024];
			int end;
			// Bytes collect in got until an end marker appears. A frame split across reads is
			// joined, and bytes after the marker stay for the next call.
			while ((end = got.indexOf("|ivmmsgend")) < 0) {
				int n = in.read(b);
				if (n < 0) {
					throw new IOException("closed");
				}
				got.append(new String(b, 0, n, UTF_8));
			}
			// The frame starts at the first header in the buffer, and everything up to and
			// including the end marker is then removed.
			String msg = got.substring(got.indexOf("ivmmsgv1:"), end);
			got.delete(0, end + "|ivmmsgend".length());
			// The limit of 7 keeps any colons in the body inside the last field.
			return msg.split(":", 7);
		}

		@Override
		public void close() throws IOException {
			s.close();
		}
	}
}
