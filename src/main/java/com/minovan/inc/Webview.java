package com.minovan.inc;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "url" extra (FAQ, terms, privacy or a restaurant's website) inside the app.
 */
public class Webview extends Utilities {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		WebView webView = (WebView) findViewById(R.id.webview);
		// Links followed on the page stay in this screen
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getCharSequenceExtra("url").toString());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}
}
