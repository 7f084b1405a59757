/*
 * Builds its whole content from one WebView created in code, with no layout file, and loads the
 * address once in onCreate.
 */
package com.garlevex.android.coregame;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page named by the "url" extra.
 */
public class WebViewActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web_view = new WebView(this);
		setContentView(web_view);
		web_view.loadUrl(getIntent().getStringExtra("url"));
	}
}
