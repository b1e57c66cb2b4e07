/*
 * Shows the installed version after the label 版本 and closes when the back button is pressed.
 */
package com.yp.house.setting;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.yp.hourse.R;

/**
 * 关于页面, 显示当前安装的版本号
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		TextView about_version_code = (TextView) findViewById(R.id.about_version_code);
		// The label is followed by a space and the text GetLocalVersion returns, which may be
		// empty.
		about_version_code.setText("版本 " + GetLocalVersion());

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 获取本地版本: the installed versionName, or the versionCode when the manifest gives no name.
	 * Empty if the package cannot be looked up.
	 */
	private String GetLocalVersion() {
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (pi.versionName != null && pi.versionName.length() > 0) {
				return pi.versionName;
			}
			// versionCode is an int here, so String.valueOf turns it into its decimal digits.
			return String.valueOf(pi.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Reached only when NameNotFoundException is thrown.
		return "";
	}
}
