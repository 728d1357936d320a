/*
 * Builds a TabHost with three activity tabs and drives it from three text views: setupIntent adds
 * the tabs, wires the texts to onClick and selects the first. prepareIntent must run before it,
 * since the tab specs take its intents.
 */
package com.syvenia.talkall;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * The contacts tab of MainIvm. It hosts all contacts, friends and strangers as tabs, selected
 * through its own tab1..tab3 texts rather than the TabHost's own indicators.
 */
public class Scroll extends TabActivity implements View.OnClickListener {
	private TabHost mTabHost;
	/**
	 * Each intent starts its activity inside the tab content, not as a separate screen.
	 */
	private Intent mAll;
	private Intent mFriends;
	private Intent mStranger;
	private TextView tab1, tab2, tab3;
	/**
	 * Tags name the tabs for setCurrentTabByTag; the strings only need to be distinct.
	 */
	private static final String TAB_TAG_ALL = "tab_tag_all";
	private static final String TAB_TAG_FRIENDS = "tab_tag_friends";
	private static final String TAB_TAG_STRANGER = "tab_tag_stranger";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_tab_address);
		prepareIntent();
		setupIntent();
	}

	private void prepareIntent() {
		mAll = new Intent(this, AllActivity.class);
		mFriends = new Intent(this, FriendsActivity.class);
		mStranger = new Intent(this, StrangerActivity.class);
	}

	private void setupIntent() {
		// getTabHost needs the layout set in onCreate to hold a TabHost with the platform's
		// tabhost id.
		this.mTabHost = getTabHost();
		// Tags here must match the tags used in onClick.
		mTabHost.addTab(buildTabSpec(TAB_TAG_ALL, R.string.scroll_all, mAll));
		mTabHost.addTab(buildTabSpec(TAB_TAG_FRIENDS, R.string.scroll_friend, mFriends));
		mTabHost.addTab(buildTabSpec(TAB_TAG_STRANGER, R.string.scroll_stranger, mStranger));
		tab1 = (TextView) findViewById(R.id.tab1);
		tab2 = (TextView) findViewById(R.id.tab2);
		tab3 = (TextView) findViewById(R.id.tab3);
		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);
		tab3.setOnClickListener(this);
		// Called directly so that the screen opens on the all tab with tab1 black.
		onClick(tab1);
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, final Intent content) {
		// The indicator is a plain string label; the texts in the layout are what the user taps.
		return mTabHost.newTabSpec(tag).setIndicator(getString(resLabel)).setContent(content);
	}

	/**
	 * Shows the tab of the clicked text, which turns black while the other two turn gray.
	 */
	@Override
	public void onClick(View v) {
		// Clicks from any other view match no case and change nothing.
		switch (v.getId()) {
		case R.id.tab1:
			mTabHost.setCurrentTabByTag(TAB_TAG_ALL);
			tab1.setTextColor(Color.BLACK);
			tab2.setTextColor(Color.GRAY);
			tab3.setTextColor(Color.GRAY);
			break;
		case R.id.tab2:
			mTabHost.setCurrentTabByTag(TAB_TAG_FRIENDS);
			tab1.setTextColor(Color.GRAY);
			tab2.setTextColor(Color.BLACK);
			tab3.setTextColor(Color.GRAY);
			break;
		case R.id.tab3:
			mTabHost.setCurrentTabByTag(TAB_TAG_STRANGER);
			tab1.setTextColor(Color.GRAY);
			tab2.setTextColor(Color.GRAY);
			tab3.setTextColor(Color.BLACK);
			break;
		}
	}

}
