/*
 * Main tabbed screen: onCreate warns when CheckNetWork reports no network, registers a receiver,
 * restores the weidu map from savePath/msg_weidu, builds four tabs, fills the MyProfile singleton
 * with the DAOs and first stored user, then loads country and language lists from assets picked by
 * the locale's country. The four RadioButtons in main_tab drive the TabHost by tag and restyle
 * themselves in onCheckedChanged. The new_img button is shown when the restored weidu map is
 * non-empty, then toggled by the UpdateMSGBtn and UpdateMSGBtn1 broadcasts. The single menu item
 * confirms before calling MyApplication.exit().
 */
package com.syvenia.talkall;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.syvenia.db.Country;
import com.syvenia.db.FriendDao;
import com.syvenia.db.Speak;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MainIvm extends TabActivity implements RadioGroup.OnCheckedChangeListener
{
	private RadioGroup mainTab;
	private TabHost mTabHost;
	private Intent mWeixin;
	private Intent mAdress;
	private Intent mMovie;
	private Intent mSetting;
	private ImageButton btn;

	private RadioButton recentButton, contactButton, shareButton, profileButton;
	private Drawable recent, img_recents, contact, img_contacts, profile, img_profile, share, img_share;
	private static final String TAB_TAG_WEIXIN = "tab_tag_weixin";
	private static final String TAB_TAG_ADRESS = "tab_tag_adress";
	private static final String TAB_TAG_MOVIE = "tab_tag_movie";
	private static final String TAB_TAG_SETTING = "tab_tag_setting";

	public List<Country> countries;
	public List<Speak> speaks;
	public InputStream c_xml = null, s_xml = null;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (!CheckNetWork.getInstance(getApplicationContext()).isRecive)
			Toast.makeText(getApplicationContext(), R.string.NetWorkNotReachable, Toast.LENGTH_LONG).show();

		// onReceive is dispatched on the main thread, so it cannot run until onCreate returns, by
		// which time setupIntent has assigned btn.
		registerBroadcastReceiver();

		// Reader returns null when the file is missing or unreadable, so weidu may be null here;
		// setupIntent checks for null before reading its size.
		HttpConnService.getInstance().weidu = (HashMap) (Reader(HttpConnService.getInstance().savePath + "/msg_weidu"));

		// weidu 读取 msg_weidu

		MyProfile.getInstance().myContext = getBaseContext();

		// Must come before setContentView; the platform throws once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mainivm);
		mainTab = (RadioGroup) findViewById(R.id.main_tab);
		mainTab.setOnCheckedChangeListener(this);
		// prepareIntent has to run first because setupIntent hands the four Intents to
		// buildTabSpec.
		prepareIntent();
		 setupIntent();

		MyApplication.getInstance().addActivity(MainIvm.this);
		UserDao userdao = new UserDao(this.getBaseContext());
		FriendDao frienddao = new FriendDao(this.getBaseContext());
		MyProfile.getInstance().userdao = userdao;
		MyProfile.getInstance().frienddao = frienddao;

		// Only the first stored user is used; with none, MyProfile keeps the empty User its
		// constructor made.
		List<User> u = userdao.getUser();
		if (u.size() > 0)
		{
			MyProfile.getInstance().user = u.get(0);
		}

		MyApplication.getInstance().addActivity(MainIvm.this);

		// The country code, not the language, picks the asset pair: en_US and en_GB both load the
		// -en files, IL and EG both load -ar, and a country not listed loads nothing, leaving
		// countries and speaks null.
		String country = Locale.getDefault().getCountry();

		if (country.equals("CN"))
		{

			try
			{
				// An IOException from either open skips loadXmls; the error is only printed.
				c_xml = getAssets().open("country-zh.xml");

				s_xml = getAssets().open("language-zh.xml");
				loadXmls();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		} else if (country.equals("US") || country.equals("GB"))

		{
			try
			{
				c_xml = getAssets().open("country-en.xml");
				s_xml = getAssets().open("language-en.xml");
				loadXmls();
			} catch (Exception e)
			{
				e.printStackTrace();

			}

		} else if (country.equals("TW"))
		{
			try
			{

				c_xml = getAssets().open("country-tw.xml");
				s_xml = getAssets().open("language-tw.xml");
				loadXmls();
			} catch (Exception e)
			{

				e.printStackTrace();

			}

		} else if (country.equals("IL") || country.equals("EG"))

		{

			try
			{

				c_xml = getAssets().open("country-ar.xml");
				s_xml = getAssets().open("language-ar.xml");
				loadXmls();
			} catch (Exception e)
			{

				e.printStackTrace();

			}

		} else if (country.equals("DE"))

		{
			try
			{

				c_xml = getAssets().open("country-de.xml");
				s_xml = getAssets().open("language-de.xml");
				loadXmls();
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		} else if (country.equals("ES"))

		{
			try
			{

				c_xml = getAssets().open("country-es.xml");
				s_xml = getAssets().open("language-es.xml");
				loadXmls();
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		} else if (country.equals("FR"))

		{

			try
			{

				c_xml = getAssets().open("country-fr.xml");
				s_xml = getAssets().open("language-fr.xml");
				loadXmls();
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		} else if (country.equals("JP"))

		{
			try
			{

				c_xml = getAssets().open("country-ja.xml");
				s_xml = getAssets().open("language-ja.xml");
				loadXmls();
			} catch (Exception e)
			{
				e.printStackTrace();

			}

		} else if (country.equals("PT"))
		{
			try
			{

				c_xml = getAssets().open("country-pt.xml");
				s_xml = getAssets().open("language-pt.xml");
				loadXmls();
			} catch (Exception e)
			{

				e.printStackTrace();
			}

		} else if (country.equals("RU"))

		{
			try
			{

				c_xml = getAssets().open("country-ru.xml");
				s_xml = getAssets().open("language-ru.xml");
				loadXmls();
			} catch (Exception e)
			{

				e.printStackTrace();

			}

		}

	}

	/**
	 * Parse errors are only logged. If getCountries throws, neither MyProfile list is set. If
	 * getSpeaks throws, countries is set here but MyProfile is not updated.
	 */
	private void loadXmls()
	{
		try
		{

			// Reads the streams the caller opened just before; both must be non-null.
			countries = XmlService.getCountries(c_xml);
			speaks = XmlService.getSpeaks(s_xml);
			MyProfile.getInstance().countries = countries;
			MyProfile.getInstance().speaks = speaks;
		} catch (Exception e)
		{

			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy()
	{
		// Pairs with registerBroadcastReceiver in onCreate; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	private void prepareIntent()
	{
		mWeixin = new Intent(this, Chat.class);
		mAdress = new Intent(this, Scroll.class);
		mMovie = new Intent(this, Share.class);
		mSetting = new Intent(this, Setting.class);
	}

	private void setupIntent()
	{
		this.mTabHost = getTabHost();

		// Screen width in pixels places and sizes the new_img button below.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;

		btn = (ImageButton) findViewById(R.id.new_img);

		// Bounds are set explicitly because setCompoundDrawables in onCheckedChanged draws with
		// the bounds already on the drawable; plain names are the unchecked icons, img_ names the
		// checked ones.
		recent = this.getResources().getDrawable(R.drawable.recent);
		recent.setBounds(0, 0, recent.getMinimumWidth(), recent.getMinimumHeight());
		img_recents = this.getResources().getDrawable(R.drawable.recents1);
		img_recents.setBounds(0, 0, img_recents.getMinimumWidth(), img_recents.getMinimumHeight());
		contact = getResources().getDrawable(R.drawable.contact);
		contact.setBounds(0, 0, contact.getMinimumWidth(), contact.getMinimumHeight());
		img_contacts = getResources().getDrawable(R.drawable.contacts1);
		img_contacts.setBounds(0, 0, img_contacts.getMinimumWidth(), img_contacts.getMinimumHeight());
		share = getResources().getDrawable(R.drawable.share);
		share.setBounds(0, 0, share.getMinimumWidth(), share.getMinimumHeight());
		img_share = getResources().getDrawable(R.drawable.share1);
		img_share.setBounds(0, 0, img_share.getMinimumWidth(), img_share.getMinimumHeight());
		profile = getResources().getDrawable(R.drawable.profile);
		profile.setBounds(0, 0, profile.getMinimumWidth(), profile.getMinimumHeight());
		img_profile = getResources().getDrawable(R.drawable.profile1);
		img_profile.setBounds(0, 0, img_profile.getMinimumWidth(), img_profile.getMinimumHeight());

		FrameLayout.LayoutParams imagebtn_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Integer arithmetic: on a 720-pixel-wide screen leftMargin is 720*4/18-1 = 159 and width
		// and height are 720*3/64 = 33.
		imagebtn_params.leftMargin = width * 4 / 18 - 1;
		imagebtn_params.topMargin = 2;
		imagebtn_params.width = width * 3 / 64;
		imagebtn_params.height = width * 3 / 64;

		btn.setLayoutParams(imagebtn_params);
		// This only makes the button visible; otherwise it keeps the visibility set in the layout.
		if (HttpConnService.getInstance().weidu != null && HttpConnService.getInstance().weidu.size() > 0)
		{
			btn.setVisibility(View.VISIBLE);
		}

		// remember to add the tab id
		mTabHost.addTab(buildTabSpec(TAB_TAG_WEIXIN, R.string.weixin, R.drawable.recent, mWeixin));
		mTabHost.addTab(buildTabSpec(TAB_TAG_ADRESS, R.string.adress, R.drawable.contact, mAdress));
		mTabHost.addTab(buildTabSpec(TAB_TAG_MOVIE, R.string.movie, R.drawable.share, mMovie));
		mTabHost.addTab(buildTabSpec(TAB_TAG_SETTING, R.string.setting, R.drawable.profile, mSetting));
		recentButton = (RadioButton) mainTab.findViewById(R.id.radio_button0);
		contactButton = (RadioButton) mainTab.findViewById(R.id.radio_button1);
		shareButton = (RadioButton) mainTab.findViewById(R.id.radio_button2);
		profileButton = (RadioButton) mainTab.findViewById(R.id.radio_button3);
		// Checking the first button fires onCheckedChanged, which opens the first tab and applies
		// its icons, so the listener and all four button fields must be set before this line.
		recentButton.setChecked(true);
	}

	/**
	 * The tag given here must match the one onCheckedChanged passes to setCurrentTabByTag.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent content)
	{
		return mTabHost.newTabSpec(tag).setIndicator(getString(resLabel), getResources().getDrawable(resIcon)).setContent(content);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Each case sets all four buttons, so nothing from the previous selection lingers: the
		// chosen one gets its img_ drawable and black text, the rest their plain drawable and gray
		// text. An id with no case changes nothing.
		switch (checkedId)
		{
		case R.id.radio_button0:

			mTabHost.setCurrentTabByTag(TAB_TAG_WEIXIN);

			recentButton.setCompoundDrawables(null, img_recents, null, null);

			recentButton.setTextColor(Color.BLACK);
			contactButton.setCompoundDrawables(null, contact, null, null);
			contactButton.setTextColor(Color.GRAY);

			shareButton.setCompoundDrawables(null, share, null, null);
			shareButton.setTextColor(Color.GRAY);
			profileButton.setCompoundDrawables(null, profile, null, null);
			profileButton.setTextColor(Color.GRAY);// 未选择的颜色
			break;
		case R.id.radio_button1:

			mTabHost.setCurrentTabByTag(TAB_TAG_ADRESS);
			recentButton.setCompoundDrawables(null, recent, null, null);
			recentButton.setTextColor(Color.GRAY);
			contactButton.setCompoundDrawables(null, img_contacts, null, null);
			contactButton.setTextColor(Color.BLACK);
			shareButton.setCompoundDrawables(null, share, null, null);
			shareButton.setTextColor(Color.GRAY);
			profileButton.setCompoundDrawables(null, profile, null, null);
			profileButton.setTextColor(Color.GRAY);
			break;
		case R.id.radio_button2:

			mTabHost.setCurrentTabByTag(TAB_TAG_MOVIE);

			recentButton.setCompoundDrawables(null, recent, null, null);
			recentButton.setTextColor(Color.GRAY);
			contactButton.setCompoundDrawables(null, contact, null, null);
			contactButton.setTextColor(Color.GRAY);

			shareButton.setCompoundDrawables(null, img_share, null, null);
			shareButton.setTextColor(Color.BLACK);

			profileButton.setCompoundDrawables(null, profile, null, null);
			profileButton.setTextColor(Color.GRAY);
			break;
		case R.id.radio_button3:

			mTabHost.setCurrentTabByTag(TAB_TAG_SETTING);

			recentButton.setCompoundDrawables(null, recent, null, null);
			recentButton.setTextColor(Color.GRAY);
			contactButton.setCompoundDrawables(null, contact, null, null);
			contactButton.setTextColor(Color.GRAY);
			shareButton.setCompoundDrawables(null, share, null, null);
			shareButton.setTextColor(Color.GRAY);
			profileButton.setCompoundDrawables(null, img_profile, null, null);
			profileButton.setTextColor(Color.BLACK);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Item id 1 is the id onOptionsItemSelected matches to open the quit dialog.
		menu.add(0, 1, 1, R.string.setting_quit).setIcon(R.drawable.btn_close);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
		case 1:
			dialog();
			break;
		default:
			break;
		}
		return true;
	}

	protected void dialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.querentuichu);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.dsure, new android.content.DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Only the positive button exits; the negative one just dismisses.
				MyApplication.getInstance().exit();
			}
		});
		builder.setNegativeButton(R.string.dcancel, new android.content.DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * Reads one object from the file with Java serialization. Any exception, such as a missing
	 * file, a bad stream or an unknown class, yields null instead of propagating, and
	 * try-with-resources closes the file stream either way.
	 */
	public static Object Reader(String file)
	{
		Object obj = null;
		try (FileInputStream fis = new FileInputStream(file))
		{
			ObjectInputStream in = new ObjectInputStream(fis);
			obj = in.readObject();
			in.close();
		} catch (Exception ex)
		{
			obj = null;
		}
		return obj;
	}

	public void registerBroadcastReceiver()
	{
		IntentFilter myIntentFilter = new IntentFilter();
		// Both action strings are compared exactly in onReceive, so senders must use the same
		// text.
		myIntentFilter.addAction("UpdateMSGBtn");
		myIntentFilter.addAction("UpdateMSGBtn1");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * As a field initializer this runs at construction, before onCreate, so the receiver exists
	 * when registerBroadcastReceiver passes it. UpdateMSGBtn shows btn, UpdateMSGBtn1 sets it GONE
	 * so it takes no layout space, and other actions are ignored.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			final String action = intent.getAction();

			if (action.equals("UpdateMSGBtn"))
			{
				btn.setVisibility(View.VISIBLE);
			}

			else if (action.equals("UpdateMSGBtn1"))
			{
				btn.setVisibility(View.GONE);
			}

		}
	};
}
