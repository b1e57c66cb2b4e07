/*
 * Shows a static disclaimer page whose only control is a back button that closes it.
 */
package com.yp.house.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.yp.hourse.R;

public class MianzeActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mianze);
		
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
