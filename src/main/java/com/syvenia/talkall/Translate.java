/*
 * Opens a WebView on the Google Translate site with JavaScript enabled and keeps every followed
 * link inside that view.
 */
package com.syvenia.talkall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Translate extends Activity {
	private WebView webView;
	private Handler mHandler = new Handler();

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.translate);

		webView = (WebView) findViewById(R.id.tr_webview);

		webView.getSettings().setJavaScriptEnabled(true);// 在java中调用js此代码一定要加

		// On API 17 and later, exposes an object named "demo" to page scripts. Its
		// clickOnAndroid() posts through mHandler to the main thread, where the WebView must be
		// driven, and calls the page's wave() function.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new Object() {
				@JavascriptInterface
				public void clickOnAndroid() {
					mHandler.post(new Runnable() {
						public void run() {

							webView.loadUrl("javascript:wave()");// 在java中调用js代码
						}
					});
				}

			}, "demo");
		}

		webHtml();

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

		});

	}

	
	private void webHtml() {

		try {
			webView.loadUrl("https://translate.google.com");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	public void chat_back(View v){
		finish();
	}
	
}
