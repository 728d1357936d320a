/*
 * Checks the manifest, resources and assets under Robolectric. One test builds every declared
 * activity with the extras it reads, then cross-checks the view ids each screen's source looks up;
 * the other loads MainIvm under two locales and compares the country and language lists it puts in
 * MyProfile. Both rely on MainIvm running before anything that reads those lists, and on Host
 * being started before each test.
 */
package com.syvenia.talkall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.syvenia.db.Country;
import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;
import com.syvenia.db.Speak;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest, resources and assets: every declared screen opens; MainIvm's lists per locale. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	/**
	 * Opens every Activity the manifest declares with the extras its getIntent() reads, and finds
	 * each view its own code looks up (findViewById on the screen, as written in its source).
	 */
	@Test
	public void everyDeclaredScreenOpens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(Prepare.class.getName(),
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());

		// The same Friend is stored, so screens that look up ivm2 find a row, and is passed as an
		// extra to screens that read it from the intent.
		Friend friend = new Friend("ivm2", 0, "Ann", "", 1, 20, "hi", "0", "0", "0", 0.0, "");
		new FriendDao(app).insertFriend(friend);
		// Each row holds a simple class name followed by key and value pairs; ShareAllGird gets
		// two pairs. Rows match on getSimpleName, so classes sharing a simple name would share
		// extras.
		Object[][] extras = {
				{ "ChatActivity", "friend", friend },
				{ "Jia", "friend", friend },
				{ "PhotoAlbumActivity", "friend", friend },
				{ "SerchView", "friend", friend },
				{ "Vedio", "friend", friend },
				{ "Registe", "userid", "ivm1" },
				{ "ViewContactInformation", "contactid", "ivm2" },
				{ "ViewContactCountry", "friendId", "ivm2" },
				{ "ViewContactSpeak", "friendId", "ivm2" },
				{ "ViewContactLearn", "friendId", "ivm2" },
				{ "ReportDetil", "friendid", "ivm2" },
				{ "Groupmembers", "groupid", "1" },
				{ "SpeakList", "flagcount", new ArrayList<Integer>() },
				{ "LernList", "flagcount-learn", new ArrayList<Integer>() },
				{ "ViewHead", "headpath", "head.png" },
				{ "Image", "image", "image.png" },
				{ "Image1", "image", "mediamsg_ivm2_1_large.png" },
				{ "ShareAllGird", "title", "TalkAll", "text", "Hello" },
		};

		// The sort key is false only for MainIvm and false orders before true. Arrays.sort on
		// objects is stable, so MainIvm moves to the front and the rest keep their manifest order.
		ActivityInfo[] declared = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// MainIvm first: as on a device, it sets up the DAOs and lists the other screens read.
		Arrays.sort(declared, Comparator.comparing(a -> !a.name.endsWith(".MainIvm")));
		// Failures are collected instead of asserted one by one, so a single run reports every
		// broken screen.
		List<String> failed = new ArrayList<>();
		for (ActivityInfo info : declared) {
			Class<?> c = Class.forName(info.name);
			Intent intent = new Intent(app, c);
			for (Object[] row : extras) {
				// The name test sits in the loop condition, so rows for other classes add nothing,
				// and i steps by 2 over the pairs that follow the name.
				for (int i = 1; row[0].equals(c.getSimpleName()) && i < row.length; i += 2) {
					intent.putExtra((String) row[i], (Serializable) row[i + 1]);
				}
			}
			try {
				@SuppressWarnings("unchecked")
				Activity screen = Robolectric.buildActivity((Class<? extends Activity>) c, intent).setup().get();
				Host.idle();
				for (String id : lookedUp(info.name)) {
					// The id is resolved by name at run time, since the source only gives its
					// name, not an R constant.
					if (screen.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName())) == null) {
						failed.add(c.getSimpleName() + " has no view " + id);
					}
				}
			} catch (Throwable t) {
				// Throwable is caught so class-loading errors and failed setups also land in the
				// list instead of ending the loop.
				failed.add(c.getSimpleName() + ": " + t);
			}
		}
		assertTrue(String.join("\n", failed), failed.isEmpty());
		// Checked after the loop so a changed manifest is flagged even when every screen opened.
		assertEquals(46, declared.length);
	}

	/** The ids a screen's source looks up on itself: findViewById(R.id.x), this.… or Outer.this.… */
	private static List<String> lookedUp(String className) throws Exception {
		String file = className.replace('.', '/') + ".java";
		// Classes absent from src/main/java are read from stubs/android; both paths are relative
		// to the directory the tests run in.
		Path source = Files.exists(Path.of("src/main/java", file)) ? Path.of("src/main/java", file) : Path.of("stubs/android", file);
		// The lookbehind rejects findViewById preceded by a word character or a dot, as in
		// header.findViewById, unless the prefix is this. or Outer.this., so lookups on other
		// views are not counted. Group 1 is the id name: findViewById(R.id.tv_1) gives tv_1.
		// Repeated lookups give repeated entries.
		Matcher m = Pattern.compile("(?<![\\w.])(?:\\w+\\.this\\.|this\\.)?findViewById\\(\\s*R\\.id\\.(\\w+)")
				.matcher(Files.readString(source));
		List<String> ids = new ArrayList<>();
		while (m.find()) {
			ids.add(m.group(1));
		}
		return ids;
	}

	/**
	 * MainIvm picks the asset pair by the device's country: en-US and de-DE give lists of the same
	 * length and order (positions are stored in profiles), as does every other language's pair,
	 * and Serch1's arrays are "any" plus the same entries.
	 */
	@Test
	public void mainIvmLoadsTheListsOfTheDeviceCountry() throws Exception {
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.US);
			// The test relies on each MainIvm build refilling MyProfile's lists for the current
			// default locale, so they are copied out before the next build.
			Robolectric.buildActivity(MainIvm.class).setup();
			List<String> enCountries = countries();
			List<String> enSpeaks = speaks();
			Locale.setDefault(Locale.GERMANY);
			Robolectric.buildActivity(MainIvm.class).setup();
			List<String> deCountries = countries();
			List<String> deSpeaks = speaks();

			assertEquals(enCountries.size(), deCountries.size());
			assertEquals(enSpeaks.size(), deSpeaks.size());
			// Profiles store positions, so the index of Germany in the English list must hold
			// Deutschland in the German one.
			assertEquals("Deutschland", deCountries.get(enCountries.indexOf("Germany")));
			assertEquals("Deutsch", deSpeaks.get(enSpeaks.indexOf("German")));

			Application app = RuntimeEnvironment.getApplication();
			// Each pair of language assets is parsed directly with XmlService and must match the
			// English sizes; the suffixes are used as they stand.
			for (String lang : new String[] { "zh", "en", "tw", "ar", "de", "es", "fr", "ja", "pt", "ru" }) {
				assertEquals(lang, enCountries.size(), XmlService.getCountries(app.getAssets().open("country-" + lang + ".xml")).size());
				assertEquals(lang, enSpeaks.size(), XmlService.getSpeaks(app.getAssets().open("language-" + lang + ".xml")).size());
			}
			// The string arrays carry one extra leading entry, so their length is the list size
			// plus one.
			assertEquals(1 + enCountries.size(), app.getResources().getStringArray(R.array.countries).length);
			assertEquals(1 + enSpeaks.size(), app.getResources().getStringArray(R.array.speaks).length);
		} finally {
			Locale.setDefault(before);
		}
	}

	private static List<String> countries() {
		// Names in the order MyProfile holds them, which is the order the index comparisons above
		// rely on.
		return MyProfile.getInstance().countries.stream().map(Country::getCountry_name).collect(Collectors.toList());
	}

	private static List<String> speaks() {
		return MyProfile.getInstance().speaks.stream().map(Speak::getSpeak_name).collect(Collectors.toList());
	}
}
