/*
 * Shows one web page inside the activity, with JavaScript on, and three buttons that go back, go
 * forward or reload it. onCreate sets up the WebView before its first load so that links are
 * caught from the start. It then binds each button to the same webView field that all three
 * handlers share.
 */
package com.syvenia.talkall;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.syvenia.common.util.Constants;

/**
 * The share tab of MainIvm: shows the share page, with back, forward and reload buttons.
 */
public class Share extends Activity {
	private WebView webView;
	private Button goback;
	private Button goforward;
	private Button reload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_share);

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this WebView instead of the browser.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps every navigation in this WebView,
				// so goBack and goForward have a history to walk.
				view.loadUrl(url);
				return true;
			}

		});
		webView.loadUrl(Constants.SYVENIA_SHARE_URL);

		goback = (Button) findViewById(R.id.goback_btn);
		goback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});
		goforward = (Button) findViewById(R.id.goforward_btn);
		goforward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});
		reload = (Button) findViewById(R.id.reload);
		reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
	}

}
