/*
 * Drives MainIvm as Prepare forwards a stored user to it. It checks the four radio-button tabs,
 * the unread badge that two broadcasts toggle, and the two ways of quitting, from the options menu
 * and from the Setting screen. Both quit paths confirm a dialog and then expect MainIvm and
 * Prepare to finish and the process to be killed. The Setting path also expects CheckNetWork's
 * receiver to be gone afterwards.
 */
package com.syvenia.talkall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.syvenia.db.User;
import com.syvenia.db.UserDao;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;

/** MainIvm as a stored user reaches it from Prepare: its tabs, the unread badge and quitting. */
@RunWith(RobolectricTestRunner.class)
public class MainIvmTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private Activity prepare;
	private MainIvm main;

	@Before
	public void setUp() throws Exception {
		Host.start();
		User u = new User();
		u.setUserId("usr77");
		u.setDisplayName("Greta");
		// With a user stored, Prepare starts MainIvm; its intent is taken from Prepare's started
		// activities, so MainIvm gets exactly what Prepare sent.
		new UserDao(app).insert(u);
		prepare = Robolectric.buildActivity(Prepare.class).setup().get();
		main = Robolectric.buildActivity(MainIvm.class, shadowOf(prepare).getNextStartedActivity()).setup().get();
	}

	@Test
	public void eachRadioButtonShowsItsTab() throws Exception {
		int[] buttons = { R.id.radio_button0, R.id.radio_button1, R.id.radio_button2, R.id.radio_button3 };
		int[] plain = { R.drawable.recent, R.drawable.contact, R.drawable.share, R.drawable.profile };
		int[] chosen = { R.drawable.recents1, R.drawable.contacts1, R.drawable.share1, R.drawable.profile1 };
		int[] labels = { R.string.weixin, R.string.adress, R.string.movie, R.string.setting };
		List<Class<? extends Activity>> tabs = List.of(Chat.class, Scroll.class, Share.class, Setting.class);
		// Clicks from the last button to the first; after each click, the current tab's label and
		// content activity must match that button's index.
		for (int i = 3; i >= 0; i--) {
			main.findViewById(buttons[i]).performClick();
			ShadowTabSpec tab = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec());
			assertEquals(app.getString(labels[i]), tab.getIndicatorLabel());
			Intent content = tab.getContentAsIntent();
			assertEquals(tabs.get(i).getName(), content.getComponent().getClassName());
			for (int j = 0; j < 4; j++) {
				RadioButton b = main.findViewById(buttons[j]);
				// Index 1 of getCompoundDrawables is the top drawable: only the clicked button
				// shows its chosen icon and black text, the other three their plain icon and grey
				// text.
				assertEquals(j == i ? chosen[j] : plain[j], shadowOf(b.getCompoundDrawables()[1]).getCreatedFromResId());
				assertEquals(j == i ? Color.BLACK : Color.GRAY, b.getCurrentTextColor());
			}
			// the tab's screen itself, launched directly (tab content intents don't start here)
			assertFalse(Robolectric.buildActivity(tabs.get(i), content).setup().get().isFinishing());
		}
	}

	@Test
	public void unreadBadgeFollowsBroadcasts() {
		View badge = main.findViewById(R.id.new_img);
		assertEquals(View.GONE, badge.getVisibility());
		// sendBroadcast delivers later, so the badge is checked only after Host.idle.
		app.sendBroadcast(new Intent("UpdateMSGBtn"));
		Host.idle();
		assertEquals(View.VISIBLE, badge.getVisibility());
		app.sendBroadcast(new Intent("UpdateMSGBtn1"));
		Host.idle();
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void menuQuitAsksThenFinishesRegisteredScreens() {
		// Menu item id 1 is the quit item; it must only ask at first, leaving MainIvm running
		// until the positive button is clicked.
		shadowOf(main).clickMenuItem(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.querentuichu), shadowOf(dialog).getMessage().toString());
		assertFalse(main.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(main.isFinishing());
		assertTrue(prepare.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void settingQuitFinishesRegisteredScreens() {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		// Opening Setting registers CheckNetWork's receiver, which quitting must unregister.
		assertTrue(networkWatched());
		// The quit button is found by its label text through the whole view tree.
		find(setting.getWindow().getDecorView(), app.getString(R.string.setting_quit)).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(main.isFinishing());
		assertTrue(prepare.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertFalse(networkWatched());
	}

	/** Whether CheckNetWork's receiver is registered with the application. */
	private boolean networkWatched() {
		// Compares each registered receiver by identity with the static
		// CheckNetWork.connectionReceiver.
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(w -> w.broadcastReceiver == CheckNetWork.connectionReceiver);
	}

	/**
	 * Depth-first search for the first Button whose text equals text; returns null when nothing
	 * matches, including for a leaf that is no Button.
	 */
	private static Button find(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
			return (Button) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = find(((ViewGroup) v).getChildAt(i), text);
			if (b != null) {
				return b;
			}
		}
		return null;
	}
}
