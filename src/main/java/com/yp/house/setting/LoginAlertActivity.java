/*
 * Dialog with two layouts: a prompt to log in, or, when a tel extra is present, a confirmation
 * before calling that number. The type extra selects the prompt text: 3 is about posting comments,
 * 1 or 2 about booking a viewing. Confirming starts the phone call, reports it to the server with
 * the user id and the ctid and cid extras, and closes the dialog without waiting for a reply.
 */
package com.yp.house.setting;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yp.hourse.R;
import com.yp.house.main.MyApplication;
import com.yp.house.main.NewLoginActivity;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class LoginAlertActivity extends Activity {
	private TextView  alert_login_btn, alert_cancel_btn,alert_confirm_btn;
	private FinalHttp fh;
	private MyApplication mAPP;
	private Intent intent;
	private String callNum;

	private LinearLayout login_div, tips_div;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loginalert);
		TextView tipText = (TextView) findViewById(R.id.tipText);
		fh = new FinalHttp();
		mAPP = (MyApplication)getApplication();
		login_div = (LinearLayout) findViewById(R.id.login_div);
		tips_div = (LinearLayout) findViewById(R.id.tips_div);
		intent = getIntent();
		// Other type values, or none, keep the layout's default tip text.
		if(intent.getIntExtra("type", 0) == 3){
			tipText.setText("您还没有登录，\n请先登录后再发表评论!");
		}
		if(intent.getIntExtra("type", 0) == 1 || intent.getIntExtra("type", 0) == 2){
			tipText.setText("您还没有登录，\n请先登录后再预约看房!");
		}
		// The tips layout is hidden by default and shown, replacing the login layout, only when a
		// tel extra was passed.
		tips_div.setVisibility(View.GONE);
		if(intent.hasExtra("tel")){
			callNum = intent.getStringExtra("tel");
			tips_div.setVisibility(View.VISIBLE);
			login_div.setVisibility(View.GONE);
		}
		
		alert_login_btn = (TextView)findViewById(R.id.alert_login_btn);
		alert_login_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog finishes right after opening the login screen, so it does not come
				// back after login.
				Intent mIntent = new Intent(LoginAlertActivity.this, NewLoginActivity.class);
				startActivity(mIntent);
				finish();
				
			}
		});
		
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
				// ACTION_CALL dials directly instead of opening the dialer.
				Intent intent =new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+callNum));
				startActivity(intent);
				AjaxParams params = new AjaxParams();
				params.put("u", mAPP.getLoginUID());
				// ctid and cid are read here as String extras, so callers must pass them as
				// strings or null is sent.
				params.put("ct",getIntent().getStringExtra("ctid"));
				params.put("c",getIntent().getStringExtra("cid"));
				// The call report is fire-and-forget: the callbacks do nothing and finish runs at
				// once.
				fh.post(getResources().getString(R.string.API_Call),params,new AjaxCallBack<Object>(){
					@Override
					public void onLoading(long count, long current) {
						super.onLoading(count, current);
					}
					@Override
					public void onSuccess(Object t) {
					}
		  		});
				finish();
			}
		});
			
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(20 == resultCode){
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
