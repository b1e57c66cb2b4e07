/*
 * Shows a cancel-or-confirm dialog for clearing data. Cancel just closes it; confirm closes it
 * with result code 30 for the caller to act on.
 */
package com.yp.house.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.yp.hourse.R;

public class ClearAlertActivity extends Activity {
	private TextView  alert_cancel_btn,alert_confirm_btn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clearalert);
		alert_cancel_btn = (TextView)findViewById(R.id.alert_cancel_btn);
		alert_cancel_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		alert_confirm_btn = (TextView)findViewById(R.id.alert_confirm_btn);
		alert_confirm_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the confirm path sets a result; cancel returns the default.
				setResult(30);
				finish();
			}
		});
			
	}
	

}
