/*
 * Drives ChatActivity under Robolectric using ChatTest's users and helpers. Each test registers
 * two users and starts MainIvm signed in as the first, with the second as a friend. It then opens
 * a conversation and checks four things: paging on a pull-down, clearing of service.weidu on
 * leaving, copying a long-pressed message, and the screens the title bar opens. Host.start runs
 * before every test, so neither the singletons nor the saved msg_weidu file carry over from an
 * earlier test. The sent helper looks through every broadcast the application has sent during the
 * test.
 */
package com.syvenia.talkall;

import static com.syvenia.talkall.ChatTest.friend;
import static com.syvenia.talkall.ChatTest.open;
import static com.syvenia.talkall.ChatTest.register;
import static com.syvenia.talkall.ChatTest.rowText;
import static com.syvenia.talkall.ChatTest.startApp;
import static com.syvenia.talkall.ChatTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.syvenia.db.FriendDao;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * In a conversation (ChatActivity) with a friend; the users and helpers are ChatTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

	/**
	 * Set anew in setUp before every test: me is the signed-in user's id, bobId the friend's id,
	 * and main the running MainIvm whose badge the back test reads.
	 */
	Application app;
	String me, bobId;
	MainIvm main;

	@Before
	public void setUp() throws Exception {
		// Comes before any registration, so the app's singletons are made fresh for this test's
		// application.
		Host.start();
		app = RuntimeEnvironment.getApplication();
		me = register("Ann");
		bobId = register("Bob");
		main = startApp(me, "Ann", friend(bobId, "Bob"));
	}

	@Test
	public void pullingDownAtTheTopLoadsThreeMore() throws Exception {
		// Ten messages, one second apart, so m0 is the oldest and m9 the newest.
		for (int i = 0; i < 10; i++) {
			store(bobId, "Bob", 1700000000000L + i * 1000, "m" + i, 0);
		}
		ChatActivity talk = open(bobId);
		ListView list = talk.findViewById(R.id.listview);
		// getCount includes header views, so they are subtracted to count message rows; of the
		// ten, only m5 to m9 show at first, which puts m5 in row 0.
		assertEquals(5, list.getCount() - list.getHeaderViewsCount());
		assertEquals("m5", rowText(list, 0, R.id.tv_chatcontent));

		// A drag from y 10 down to y 400 in 50-pixel steps, with times rising from the shared down
		// time t, forms the pull-down gesture at the top of the list.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 50; y <= 400; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, 100, 400, 0));
		// Loading answers in the background, so waitFor pumps the main looper until there are 8
		// rows: the five shown plus three older ones.
		Host.waitFor(() -> list.getCount() - list.getHeaderViewsCount() == 8);

		// The three older messages go above the earlier rows, so row 0 is now m2 and row 7 is
		// still m9.
		assertEquals("m2", rowText(list, 0, R.id.tv_chatcontent));
		assertEquals("m9", rowText(list, 7, R.id.tv_chatcontent));
	}

	@Test
	public void backClearsTheFriendsUnreadCount() throws Exception {
		// A second friend, stored directly through FriendDao, so that two senders can each leave
		// an unread message.
		String danId = register("Dan");
		new FriendDao(app).insertFriend(friend(danId, "Dan"));
		Robolectric.buildActivity(Chat.class).setup();
		HttpConnService service = HttpConnService.getInstance();
		// Each peer sends one message to me; both peers are closed only after service.weidu holds
		// one entry per sender.
		try (ChatTest.Peer bob = new ChatTest.Peer(bobId); ChatTest.Peer dan = new ChatTest.Peer(danId)) {
			bob.send(me, 1700000000000L, "Hi Ann");
			dan.send(me, 1700000060000L, "Hello Ann");
			Host.waitFor(() -> service.weidu != null && service.weidu.size() == 2);
		}
		View badge = main.findViewById(R.id.new_img);
		assertEquals(View.VISIBLE, badge.getVisibility());

		ChatActivity talk = open(bobId);
		talk.findViewById(R.id.btn_back).performClick();
		Host.idle();
		assertTrue(talk.isFinishing());
		// Leaving the first conversation removes only its sender: the other sender's count of 1
		// stays, UpdateMSGBtn1 is not broadcast yet and the badge stays visible.
		assertEquals(Map.of(danId, 1), service.weidu);
		assertFalse(sent("UpdateMSGBtn1"));
		assertEquals(View.VISIBLE, badge.getVisibility());

		// onBackPressed clears the entry just as the back button does. With the last entry gone
		// the map is empty, UpdateMSGBtn1 is broadcast, the badge hides, and the file read back
		// from savePath holds an empty map.
		open(danId).onBackPressed();
		Host.idle();
		assertTrue(service.weidu.isEmpty());
		assertTrue(sent("UpdateMSGBtn1"));
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(Map.of(), MainIvm.Reader(service.savePath + "/msg_weidu"));
	}

	@Test
	public void longPressOnATextCopiesIt() {
		// The single stored message is the only row, at position 0.
		store(bobId, "Bob", 1700000000000L, "Copy me", 0);
		ChatActivity talk = open(bobId);
		ListView list = talk.findViewById(R.id.listview);

		ChatTest.row(list, 0).findViewById(R.id.tv_chatcontent).performLongClick();
		// Item 0 of the dialog that the long press opens copies the text; the clipboard's first
		// item is then checked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		ClipboardManager clip = talk.getSystemService(ClipboardManager.class);
		assertEquals("Copy me", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void theTranslateButtonOpensTranslate() {
		ChatActivity talk = open(bobId);
		talk.findViewById(R.id.right_btn).performClick();

		assertEquals(Translate.class.getName(), shadowOf(talk).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theHeaderOpensContactInformation() {
		ChatActivity talk = open(bobId);
		talk.findViewById(R.id.tv_header).performClick();

		Intent next = shadowOf(talk).getNextStartedActivity();
		assertEquals(ViewContactInformation.class.getName(), next.getComponent().getClassName());
		// The friend's id travels in the contactid extra.
		assertEquals(bobId, next.getStringExtra("contactid"));
	}

	/**
	 * True when any broadcast the application sent during this test has the given action; the
	 * shadow application records every one.
	 */
	boolean sent(String action) {
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
	}
}
