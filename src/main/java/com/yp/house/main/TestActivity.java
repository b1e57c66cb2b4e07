package com.yp.house.main;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.yp.hourse.R;

/**
 * Shows the bundled demo.html in a WebView, with JavaScript enabled before loading so its scripts
 * run.
 */
public class TestActivity extends Activity {
	private WebView webv;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_test);
		webv=(WebView) findViewById(R.id.wv_content);
		WebSettings webSet=webv.getSettings();
		//设置webView是否支持JavaScript程序 
		webSet.setJavaScriptEnabled(true);
		
		webv.loadUrl("file:///android_asset/demo.html");
	}
	
	public void setSmething(){
		System.out.println("----------123123---------------");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
