/*
 * Robolectric tests of the Chat tab's session list for a returning user, covering what tapping a
 * row, a long press, the avatar, blocking a friend and the add button lead to. setUp registers Bob
 * and Ann and starts the app as Ann with Bob as a friend. It then stores one received message with
 * its session, and only after that builds Chat, so the list already holds Bob's row at position 0.
 */
package com.syvenia.talkall;

import static com.syvenia.talkall.ChatTest.friend;
import static com.syvenia.talkall.ChatTest.register;
import static com.syvenia.talkall.ChatTest.row;
import static com.syvenia.talkall.ChatTest.rowText;
import static com.syvenia.talkall.ChatTest.startApp;
import static com.syvenia.talkall.ChatTest.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;
import com.syvenia.db.MessageSessionDB;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Chat tab (MainIvm's first tab, started here directly: tab content intents don't start under
 * Robolectric) over the sessions a returning user has stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTabTest {

	Application app;
	String bobId;
	Chat chat;
	ListView sessions;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		bobId = register("Bob");
		startApp(register("Ann"), "Ann", friend(bobId, "Bob"));
		store(bobId, "Bob", 1700000000000L, "See you", 0);
		chat = Robolectric.buildActivity(Chat.class).setup().get();
		sessions = chat.findViewById(R.id.mainchatListview);
	}

	@Test
	public void tappingASessionOpensItsConversation() {
		// performItemClick goes through the list's item click listener. The started intent must
		// name ChatActivity and carry the Friend as a serializable extra.
		shadowOf(sessions).performItemClick(0);

		Intent next = shadowOf(chat).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(bobId, ((Friend) next.getSerializableExtra("friend")).getFriendUserId());
	}

	@Test
	public void longPressOffersViewAndDelete() {
		// A press held on the row, then let go: the menu, and not also the conversation behind it.
		View first = sessions.getChildAt(0);
		// A real down/up touch pair is dispatched rather than calling the listener. This also
		// checks that the release after a long press does not become an item click.
		long t = SystemClock.uptimeMillis();
		sessions.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, first.getTop() + 10, 0));
		// The main looper is advanced past the long-press timeout plus a margin, so the long-press
		// callback fires while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		sessions.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, first.getTop() + 10, 0));
		Host.idle();
		assertNull(shadowOf(chat).getNextStartedActivity());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Menu order matters: item 0 deletes and item 1 views the contact.
		assertArrayEquals(new CharSequence[] { app.getString(R.string.shanchu), app.getString(R.string.chakan) },
				shadowOf(menu).getItems());
		shadowOf(menu).clickOnItem(1);
		Intent next = shadowOf(chat).getNextStartedActivity();
		assertEquals(ViewContactInformation.class.getName(), next.getComponent().getClassName());
		assertEquals(bobId, next.getStringExtra("contactid"));

		// The second menu is opened by calling the listener directly. Delete must empty both the
		// adapter and the stored sessions without starting any screen.
		sessions.getOnItemLongClickListener().onItemLongClick(sessions, row(sessions, 0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, sessions.getAdapter().getCount());
		assertEquals(0, new MessageSessionDB(app).allSessionsOrderById().size());
		assertNull(shadowOf(chat).getNextStartedActivity());
	}

	@Test
	public void theAvatarOpensContactInformation() {
		row(sessions, 0).findViewById(R.id.mainchat_userhead).performClick();

		Intent next = shadowOf(chat).getNextStartedActivity();
		assertEquals(ViewContactInformation.class.getName(), next.getComponent().getClassName());
		assertEquals(bobId, next.getStringExtra("contactid"));
	}

	@Test
	public void blockingAFriendTakesItsSessionAway() throws Exception {
		String danId = register("Dan");
		new FriendDao(app).insertFriend(friend(danId, "Dan"));
		// Dan gets a session of his own, so blocking Bob must leave exactly Dan's row in the Chat
		// built in setUp.
		store(danId, "Dan", 1700000060000L, "Hey", 0);

		Intent view = new Intent(app, ViewContactInformation.class).putExtra("contactid", bobId);
		ViewContactInformation contact = Robolectric.buildActivity(ViewContactInformation.class, view).setup().get();
		ChatTest.click(contact, app.getString(R.string.block));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();

		assertEquals(1, sessions.getAdapter().getCount());
		assertEquals("Dan", rowText(sessions, 0, R.id.mainchat_displayname));
	}

	@Test
	public void theAddButtonOpensSerchList() {
		// The add button has no id, so it is found by its label.
		ChatTest.click(chat, app.getString(R.string.serch));

		assertEquals(SerchList.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
	}
}
