/*
 * Displays the activity_sharealert layout on create; the screen adds no listeners or logic of its
 * own.
 */
package com.yp.house.tejia;

import android.app.Activity;
import android.os.Bundle;

import com.yp.hourse.R;

public class ShareAlertActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sharealert);
	}

}
