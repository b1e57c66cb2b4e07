/*
 * Shows a web page in a screen whose header text and address come from the starting intent's
 * "title" and "url" extras.
 */
package com.yp.hourse;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

public class WebViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_web_view);
		TextView titleText = (TextView) this.findViewById(R.id.titleText);
		titleText.setText(this.getIntent().getStringExtra("title"));
		WebView wv_content = (WebView) this.findViewById(R.id.wv_content);
		// JavaScript is switched on before loading so that scripted pages run.
		wv_content.getSettings().setJavaScriptEnabled(true);
		wv_content.loadUrl(this.getIntent().getStringExtra("url"));
	}
}
