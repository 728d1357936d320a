/*
 * Drives the profile screens under Robolectric against Host, and checks each edit three ways: the
 * text Setting shows, the row UserDao returns, and the JSON that getuserprofile answers (or, for
 * avatars, the file under MEDIA). Every test first calls register, which gives Host a fresh random
 * device id, inserts the user row and posts saveuserprofile. open then builds MainIvm before
 * Setting. click finds a view by its android:onClick handler name, and next builds whichever
 * activity the previous screen started, so screens are walked in the order they were opened.
 * Server-side results arrive later, so they are polled with Host.waitFor instead of read once.
 */
package com.syvenia.talkall;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syvenia.common.util.Constants;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The profile in Setting (MainIvm's fourth tab), the screens it opens to change it, and
 * the Share tab. The user is registered with the servers' stand-in as Prepare and Registe do, and
 * each change is checked on the stand-in (getuserprofile, media) and in userInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Base address that media() and shareTab read from; uploaded avatars are expected under it by
	 * plain file name, for example MEDIA + "profilepic_" + id + "_small.png".
	 */
	private static final String MEDIA = "http://www.media.example/youcast/mediamessages/";

	/**
	 * User id that Host.register returned for the current test; file names, server() and the tv_1
	 * check all read it, so register must run first in every test.
	 */
	private String id;

	@Before
	public void setUp() throws Exception {
		// a missing picture decodes to nothing, as on a device (Robolectric makes one up otherwise)
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Host.start();
	}

	/**
	 * Values saved before Setting opens are read back as text: gender 2 shows as Female, country
	 * ;3 as Albania, and speak ;1;4 as two names joined by a comma with no space.
	 */
	@Test
	public void settingShowsTheProfileAndFetchesTheAvatar() throws Exception {
		User u = register("Showname");
		u.setGender(2);
		u.setDescribe("Learning every day");
		u.setCountry(";3");
		u.setSpeak(";1;4");
		u.setLearn(";2");
		saveProfile(u);
		byte[] avatar = image("png", 40, 40);
		Host.upload("profilepic_" + id + "_small.png", avatar);

		Setting setting = open();
		assertEquals(id, text(setting, R.id.tv_1));
		assertEquals("Showname", text(setting, R.id.tv_2));
		assertEquals("Female", text(setting, R.id.tv_3));
		assertEquals("Learning every day", text(setting, R.id.tv_4));
		assertEquals("Albania", text(setting, R.id.tv_5));
		assertEquals("Abkhazian,Akan", text(setting, R.id.tv_6));
		assertEquals("Afar", text(setting, R.id.tv_7));
		// The avatar is fetched in the background, so its width is polled until it equals the
		// 40-pixel upload; the copy written to savePath must then match the uploaded bytes
		// exactly.
		Host.waitFor(() -> avatarWidth(setting) == 40);
		File cached = new File(HttpConnService.getInstance().savePath, "profilepic_" + id + "_small.png");
		assertArrayEquals(avatar, Files.readAllBytes(cached.toPath()));

		// the next time the picture comes from savePath
		assertEquals(40, avatarWidth(Robolectric.buildActivity(Setting.class).setup().get()));

		// a device whose locale MainIvm loads no lists for can't name the country, yet shows the picture
		Host.restart();
		// The default locale is process-wide, so it is saved and put back in finally; otherwise
		// later tests would run under Locale.ITALY.
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.ITALY);
			assertEquals(40, avatarWidth(open()));
		} finally {
			Locale.setDefault(before);
		}
	}

	/**
	 * Item 0 of the avatar dialog asks for a content picker, and receiveResult delivers the picked
	 * Uri back to Setting as an activity result. A 120x90 picture is expected to be stored and
	 * shown 80 pixels wide, then uploaded to MEDIA under the same name.
	 */
	@Test
	public void avatarFromTheGallery() throws Exception {
		register("Galleryname");
		Setting setting = open();
		Intent pick = chooseAvatar(setting, 0);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// the gallery hands back one of its pictures as a content Uri
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Must come before receiveResult, because the result handler reads the Uri through the
		// content resolver; without a registered stream there would be no bytes to decode.
		shadowOf(setting.getContentResolver()).registerInputStream(picked,
				new ByteArrayInputStream(image("png", 120, 90)));
		shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

		String name = "profilepic_" + id + "_small.png";
		File saved = new File(HttpConnService.getInstance().savePath, name);
		assertEquals(80, BitmapFactory.decodeFile(saved.getPath()).getWidth());
		assertEquals(80, avatarWidth(setting));
		// The upload follows the local save, so it is polled; media answers null until the file is
		// there.
		Host.waitFor(() -> media(name) != null);
		assertArrayEquals(Files.readAllBytes(saved.toPath()), media(name));
	}

	/**
	 * Item 1 asks for the camera. While storage is present the intent carries EXTRA_OUTPUT, so the
	 * test writes a 200x100 JPEG to that path itself and returns RESULT_OK with no data. The saved
	 * avatar is expected at 40x20, keeping the 2:1 ratio.
	 */
	@Test
	public void avatarFromTheCamera() throws Exception {
		register("Cameraname");
		Setting setting = open();
		Intent capture = chooseAvatar(setting, 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = new FileOutputStream(output.getPath())) {
			out.write(image("jpg", 200, 100));
		}
		shadowOf(setting).receiveResult(capture, Activity.RESULT_OK, null);

		String name = "profilepic_" + id + "_small.png";
		File saved = new File(HttpConnService.getInstance().savePath, name);
		Bitmap small = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(40, small.getWidth());
		assertEquals(20, small.getHeight());
		assertEquals(40, avatarWidth(setting));
		Host.waitFor(() -> media(name) != null);
		assertArrayEquals(Files.readAllBytes(saved.toPath()), media(name));

		// without an SD card no output file is asked for, and the camera hands back a thumbnail
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// The earlier output file is removed so the next result can only come from the data extra,
		// a 100x50 bitmap expected to show 20 pixels wide.
		new File(output.getPath()).delete();
		capture = chooseAvatar(setting, 1);
		assertNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(setting).receiveResult(capture, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		assertEquals(20, avatarWidth(setting));
	}

	/**
	 * The first try, Bob, is expected to be refused with the atlfc toast while the dialog stays
	 * open. The second, Newname, goes through to the label, the user row and the server. The field
	 * id newDispalyname is used as spelled in the layout.
	 */
	@Test
	public void displayName() throws Exception {
		register("Oldname");
		Setting setting = open();
		click(setting, "btn_setName");
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText field = (EditText) dialog.findViewById(R.id.newDispalyname);
		field.setText("Bob");
		dialog.findViewById(R.id.logindialog_loginButton).performClick();
		assertEquals(setting.getString(R.string.atlfc), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		field.setText("Newname");
		dialog.findViewById(R.id.logindialog_loginButton).performClick();
		// Lets queued work finish before the label and the stored row are read.
		Host.idle();
		assertEquals("Newname", text(setting, R.id.tv_2));
		assertEquals("Newname", stored().getDisplayName());
		Host.waitFor(() -> server().optString("name").equals("Newname"));
	}

	/**
	 * Row 1 of the gender list is expected to store gender 2 and show Female, and the chooser
	 * finishes itself after the tap.
	 */
	@Test
	public void gender() throws Exception {
		register("Gendername");
		Setting setting = open();
		click(setting, "btn_setGender");
		SetGender screen = next(setting, SetGender.class);
		clickRow(screen, R.id.genderListview, 1);
		Host.idle();
		assertTrue(screen.isFinishing());
		assertEquals("Female", text(setting, R.id.tv_3));
		assertEquals(2, (int) stored().getGender());
		Host.waitFor(() -> server().optInt("gender") == 2);
	}

	/**
	 * Text confirmed with btn_ok reaches tv_4, describe in the user row and intro on the server,
	 * the same key saveProfile writes.
	 */
	@Test
	public void description() throws Exception {
		register("Describename");
		Setting setting = open();
		click(setting, "btn_setDec");
		Describe screen = next(setting, Describe.class);
		((EditText) screen.findViewById(R.id.et_dec)).setText("I like languages");
		screen.findViewById(R.id.btn_ok).performClick();
		Host.idle();
		assertEquals("I like languages", text(setting, R.id.tv_4));
		assertEquals("I like languages", stored().getDescribe());
		Host.waitFor(() -> server().optString("intro").equals("I like languages"));
	}

	/**
	 * SetCountry shows an empty c_tv for a user without a country, and its own btn_setCountry
	 * handler opens CountryList. Tapping row 4 then Done stores ;5, a semicolon plus the row plus
	 * one, and tv_5 shows American Samoa.
	 */
	@Test
	public void country() throws Exception {
		register("Countryname");
		Setting setting = open();
		click(setting, "btn_setCountry");
		SetCountry shown = next(setting, SetCountry.class);
		assertEquals("", text(shown, R.id.c_tv));
		click(shown, "btn_setCountry");
		CountryList list = next(shown, CountryList.class);
		clickRow(list, R.id.countrylistview, 4);
		list.findViewById(R.id.c_done).performClick();
		Host.idle();
		assertTrue(shown.isFinishing());
		assertEquals("American Samoa", text(setting, R.id.tv_5));
		assertEquals(";5", stored().getCountry());
		Host.waitFor(() -> server().optString("country").equals(";5"));

		// the picker again, Done without tapping a row: the country stays
		click(setting, "btn_setCountry");
		shown = next(setting, SetCountry.class);
		click(shown, "btn_setCountry");
		next(shown, CountryList.class).findViewById(R.id.c_done).performClick();
		// Only the label and the local row are checked again; the server value was already
		// confirmed above.
		Host.idle();
		assertEquals("American Samoa", text(setting, R.id.tv_5));
		assertEquals(";5", stored().getCountry());
	}

	/**
	 * Tapping rows 0 and 3 stores ;1;4, one semicolon-prefixed code per row, each the row plus
	 * one, and Setting shows both names comma-separated.
	 */
	@Test
	public void spokenLanguages() throws Exception {
		register("Speakname");
		Setting setting = open();
		click(setting, "btn_setSpeak");
		SetSpeak shown = next(setting, SetSpeak.class);
		click(shown, "edit");
		SpeakList list = next(shown, SpeakList.class);
		clickRow(list, R.id.speaklistview, 0);
		clickRow(list, R.id.speaklistview, 3);
		list.findViewById(R.id.c_done).performClick();
		Host.idle();
		assertTrue(shown.isFinishing());
		assertEquals("Abkhazian,Akan", text(setting, R.id.tv_6));
		assertEquals(";1;4", stored().getSpeak());
		Host.waitFor(() -> server().optString("speak").equals(";1;4"));
	}

	/**
	 * The user starts with ;2, the code behind row 1. Tapping row 1 in LernList takes it back, and
	 * with nothing left the value stored and sent is the string 0 while tv_7 goes blank.
	 */
	@Test
	public void learnedLanguagesAllTakenBack() throws Exception {
		User u = register("Learnname");
		u.setLearn(";2");
		saveProfile(u);
		Setting setting = open();
		assertEquals("Afar", text(setting, R.id.tv_7));
		click(setting, "btn_setLern");
		SetLern shown = next(setting, SetLern.class);
		click(shown, "edit");
		LernList list = next(shown, LernList.class);
		clickRow(list, R.id.lernlistview, 1);
		list.findViewById(R.id.c_done).performClick();
		Host.idle();
		assertTrue(shown.isFinishing());
		assertEquals("", text(setting, R.id.tv_7));
		assertEquals("0", stored().getLearn());
		Host.waitFor(() -> server().optString("learn").equals("0"));
	}

	/**
	 * The help text is found by searching the Help window for a TextView whose whole text equals
	 * help_content; if none matches, find returns null and the test fails with a
	 * NullPointerException. ShareAllGird must start a chooser wrapping an ACTION_SEND text and
	 * finish itself at once.
	 */
	@Test
	public void helpShareAndSearch() throws Exception {
		register("Helpname");
		Setting setting = open();
		click(setting, "btn_help");
		Help help = next(setting, Help.class);
		assertEquals(setting.getString(R.string.help_content), find(help.getWindow().getDecorView(),
				setting.getString(R.string.help_content)).getText().toString());

		click(setting, "btn_share");
		Activity share = next(setting, cn.sharesdk.onekeyshare.ShareAllGird.class);
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("share at: "));
		assertTrue(share.isFinishing());

		click(setting, "addfriends");
		next(setting, SerchList.class);
	}

	/**
	 * radio_button2 is expected to switch MainIvm's TabHost to the tab tagged tab_tag_movie, and
	 * the Share screen's WebView must load Constants.SYVENIA_SHARE_URL, whose page must contain
	 * the Share heading.
	 */
	@Test
	public void shareTab() throws Exception {
		register("Sharename");
		MainIvm main = Robolectric.buildActivity(MainIvm.class).setup().get();
		main.findViewById(R.id.radio_button2).performClick();
		TabHost tabs = main.getTabHost();
		assertEquals("tab_tag_movie", tabs.getCurrentTabTag());
		// the tab's own activity does not start under Robolectric: start it directly
		Share share = Robolectric.buildActivity(Share.class).setup().get();
		WebView web = (WebView) share.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(Constants.SYVENIA_SHARE_URL, shadow.getLastLoadedUrl());
		assertTrue(get(Constants.SYVENIA_SHARE_URL).contains("<h1>Share</h1>"));

		// Robolectric's WebView keeps no history: the test records each page as the engine would
		shadow.pushEntryToHistory(Constants.SYVENIA_SHARE_URL);
		String link = MEDIA + "more.html";
		// A true return means the app's client loads the link itself, which the last loaded URL
		// then shows.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertEquals(link, shadow.getLastLoadedUrl());
		shadow.pushEntryToHistory(link);
		// With two history entries pushed, back and forward are expected to move between them,
		// read back through getUrl; reload is only counted.
		share.findViewById(R.id.goback_btn).performClick();
		assertEquals(Constants.SYVENIA_SHARE_URL, web.getUrl());
		share.findViewById(R.id.goforward_btn).performClick();
		assertEquals(link, web.getUrl());
		share.findViewById(R.id.reload).performClick();
		assertEquals(1, shadow.getReloadInvocations());
	}

	// ---- the user, the screens, the stand-in ----

	/**
	 * A new device's user: getuid and saveuserinfo as Prepare and Registe send them, the profile
	 * Registe then saves, and the userInfo row MainIvm reads.
	 */
	private User register(String name) throws Exception {
		// A random UUID per call gives each test its own device.
		id = Host.register(UUID.randomUUID().toString(), name);
		User u = new User();
		u.setUserId(id);
		u.setDisplayName(name);
		// saveProfile only updates, so the row is inserted here first.
		new UserDao(RuntimeEnvironment.getApplication()).insert(u);
		saveProfile(u);
		return u;
	}

	/**
	 * Posts the whole profile as JSON to saveuserprofile, then writes the same User to the local
	 * table, so the server and userInfo start out alike. gender and intro pass through
	 * String.valueOf, so an unset value goes out as the text null; age is always 0.
	 */
	private void saveProfile(User u) throws Exception {
		JSONObject body = new JSONObject().put("id", u.getUserId()).put("name", u.getDisplayName())
				.put("gender", String.valueOf(u.getGender())).put("age", "0")
				.put("intro", String.valueOf(u.getDescribe())).put("country", u.getCountry())
				.put("learn", u.getLearn()).put("speak", u.getSpeak());
		Host.api("saveuserprofile", body.toString());
		new UserDao(RuntimeEnvironment.getApplication()).update(u);
	}

	/** MainIvm sets up the profile and the lists; then its fourth tab, started directly. */
	private static Setting open() {
		Robolectric.buildActivity(MainIvm.class).setup();
		return Robolectric.buildActivity(Setting.class).setup().get();
	}

	/**
	 * Taps add_pic, picks the given item of the dialog that appears (0 for gallery and 1 for
	 * camera in these tests), and returns the intent Setting started for a result. Tests answer
	 * that same intent with receiveResult.
	 */
	private static Intent chooseAvatar(Setting setting, int item) {
		setting.findViewById(R.id.add_pic).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		IntentForResult started = shadowOf(setting).getNextStartedActivityForResult();
		return started.intent;
	}

	/**
	 * Takes the next start the shadow recorded for from and checks that it targets c. It then
	 * builds c with that very intent, so the extras reach the new screen. Each call consumes one
	 * recorded start.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Taps the layout's view whose android:onClick names the handler. */
	private static void click(Activity a, String handler) {
		// Searches the whole decor view and fails with the handler name as message when nothing
		// matches or performClick reports that no listener ran.
		View v = withHandler(a.getWindow().getDecorView(), handler);
		assertTrue(handler, v != null && v.performClick());
	}

	/**
	 * Depth-first search that returns the first view, in child order, whose click listener carries
	 * that method name. Views without listeners are skipped before any reflection is tried.
	 */
	private static View withHandler(View v, String handler) {
		if (v.hasOnClickListeners() && handler.equals(handlerName(v))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withHandler(((ViewGroup) v).getChildAt(i), handler);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The method an android:onClick attribute names: the inflater keeps it in its listener. */
	private static String handlerName(View v) {
		// Follows View.mListenerInfo, then mOnClickListener, then the listener's mMethodName. A
		// listener set in code has no mMethodName field, so the NoSuchFieldException becomes null
		// and that view never matches. withHandler checks hasOnClickListeners first, so
		// mListenerInfo is present here.
		try {
			Object info = field(View.class, "mListenerInfo").get(v);
			Object listener = field(info.getClass(), "mOnClickListener").get(info);
			return (String) field(listener.getClass(), "mMethodName").get(listener);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/**
	 * getDeclaredField looks only at the exact class given, not at superclasses, and setAccessible
	 * opens the private field for reading.
	 */
	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void clickRow(Activity a, int list, int row) {
		ListView l = (ListView) a.findViewById(list);
		// The row view is made from the adapter and handed to performItemClick, so the list's item
		// listener runs as for a tap even though no rows have been laid out; the id passed is
		// always 0.
		l.performItemClick(l.getAdapter().getView(row, null, l), row, 0);
	}

	private static TextView find(View v, String text) {
		// Depth-first; the first TextView whose whole text equals text wins, or null.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String text(Activity a, int view) {
		return ((TextView) a.findViewById(view)).getText().toString();
	}

	private static int avatarWidth(Setting setting) {
		// Yields -1 until add_pic's background is a BitmapDrawable, which lets waitFor poll for
		// the picture's arrival.
		return setting.findViewById(R.id.add_pic).getBackground() instanceof BitmapDrawable
				? ((BitmapDrawable) setting.findViewById(R.id.add_pic).getBackground()).getBitmap().getWidth() : -1;
	}

	private User stored() {
		// register inserts a single row, so index 0 is expected to be this test's user.
		return new UserDao(RuntimeEnvironment.getApplication()).getUser().get(0);
	}

	/** The profile the stand-in holds for the user (getuserprofile), or an empty one. */
	private JSONObject server() {
		// Any failure, such as an error response or a body that isn't JSON, gives an empty object,
		// so optString and optInt return their defaults and waitFor keeps polling instead of
		// throwing.
		try {
			HttpURLConnection c = Host.api("getuserprofile", null, "Userid", id);
			return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/** The file the media server holds under that name, or null. */
	private static byte[] media(String name) {
		// A missing file gives null, which is what the waitFor loops poll on.
		try (InputStream in = new URL(MEDIA + name).openStream()) {
			return in.readAllBytes();
		} catch (Exception e) {
			return null;
		}
	}

	private static String get(String url) throws Exception {
		// Unlike media, this throws, so a missing share page fails the test.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	/** A picture of one solid colour, encoded as the device's apps would store it. */
	private static byte[] image(String format, int w, int h) throws Exception {
		// TYPE_INT_RGB has no alpha, so the same picture can be encoded as jpg as well as png;
		// every pixel gets the same value.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				img.setRGB(x, y, 0x3366cc);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false and writes nothing when no writer fits format, which would
		// leave the array empty.
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}
}
