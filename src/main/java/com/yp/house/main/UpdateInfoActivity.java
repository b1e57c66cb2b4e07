/*
 * Collects the user's name, mobile number and ID number and submits them to the server, guarded by
 * an SMS verification code. Tapping the code button calls GetValiCode, which requests a code for
 * the typed number and, on success, stores the code and the number it was sent to, then starts a
 * 60-second countdown on the button through handler and runnable. Tapping submit calls
 * UpdateUserInfo, which checks the fields against the stored code and number and then POSTs them
 * with the ct and c intent extras and the login UID. A server status of "1" ends the activity with
 * result code 21.
 */
package com.yp.house.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.yp.hourse.BuildConfig;
import com.yp.hourse.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfoActivity extends Activity {
	private EditText _mobileNum,_name,_id,input_validecode;
	private TextView getValicode,updateinfo_tips;
	private String valiCode = "";
	private String valiMobile = "";
	private int recLen = 60;
	private MyApplication mAPP;
	private int ctid;
	private int cid;
	private int type=0;
	Handler handler = new Handler();
	/**
	 * Drives the resend countdown: each run lowers recLen and reposts itself one second later, so
	 * from 60 the button shows 59 down to 1, and the sixtieth run (recLen 0) resets recLen to 60
	 * and re-enables the button.
	 */
	Runnable runnable = new Runnable() {//每一秒执行一次  
        @Override  
        public void run() {  
            recLen--;
            if(recLen >0){
            	getValicode.setText("剩余:"+recLen+"秒");
                handler.postDelayed(this, 1000);  
            }else{
            	recLen = 60;
            	getValicode.setText("获取验证码");
            	getValicode.setEnabled(true);
            }
        }  
    }; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_info);
		getValicode = (TextView)findViewById(R.id.getValicode);
		updateinfo_tips = (TextView)findViewById(R.id.updateinfo_tips);
		_mobileNum = (EditText)findViewById(R.id.input_mobile);
		_name =(EditText)findViewById(R.id.input_name);
		_id = (EditText)findViewById(R.id.input_id);
		mAPP = (MyApplication)getApplication();
		if(mAPP.getMobile()!=null&&!mAPP.getMobile().isEmpty()&&!mAPP.getMobile().equalsIgnoreCase("null")){
			
		}
		if(mAPP.getLoginName()!=null&&!mAPP.getLoginName().isEmpty()&&!mAPP.getLoginName().equalsIgnoreCase("null")){
			
		}
		if(mAPP.getUserIDNumber()!=null&&!mAPP.getUserIDNumber().isEmpty()&&!mAPP.getUserIDNumber().equalsIgnoreCase("null")){
			
		}
		// The type extra picks both the tip text here and the t parameter of the code request; any
		// other value keeps the layout's default tip and sends no t.
		if(getIntent().hasExtra("type")){
			type = getIntent().getIntExtra("type",0);
			if(type==1){
				updateinfo_tips.setText(R.string.updateinfo_tips_1);
			}else if(type==2){
				updateinfo_tips.setText(R.string.updateinfo_tips_2);
			}
		}
		// These ids arrive as int extras, default to 0 when absent, and are passed back unchanged
		// as ct and c on submit.
		ctid = getIntent().getIntExtra("ct", 0);
		cid = getIntent().getIntExtra("c", 0);
		// http and progressDialog are declared below onCreate but must be built here, before any
		// click can call GetValiCode or UpdateUserInfo.
		http = new HttpUtils();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请稍等。。。");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		input_validecode = (EditText)findViewById(R.id.input_validecode);
		findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		getValicode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String mobile = _mobileNum.getText().toString().trim();
				if(!mobile.isEmpty()){
					GetValiCode(mobile);
				}else{
					Toast.makeText(UpdateInfoActivity.this, "请填写手机号码", Toast.LENGTH_LONG).show();
				}
			}
		});
		findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				UpdateUserInfo();
			}
		});
	}
	/**
	 * Shared by both requests; created in onCreate.
	 */
	private HttpUtils http;
	private ProgressDialog progressDialog;
	/**
	 * Sends m with the mobile number and maps type 1 to t=2 and type 2 to t=3. The button is
	 * disabled from onStart until an error, a parse failure or the countdown's end re-enables it,
	 * so a second request cannot start while a code is pending.
	 */
	private void GetValiCode(String _mobile){
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("m",_mobile);
		if(type==1){
			params.addQueryStringParameter("t","2");
		}else if(type==2){
			params.addQueryStringParameter("t","3");
		}
		
		http.send(HttpRequest.HttpMethod.GET,
				getResources().getString(R.string.API_ValiCode),
				params,
				new RequestCallBack<String>(){

					@Override
					public void onStart() {
						Log.d("UpdateInfo", "开始请求验证码!");
						getValicode.setText("请稍后...");
						getValicode.setEnabled(false);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject obj = new JSONObject(responseInfo.result);
							// An err key takes precedence over code; it restores the button and
							// shows the server's message.
							if(obj.has("err")){
								getValicode.setText("获取验证码");
								getValicode.setEnabled(true);
								Toast.makeText(UpdateInfoActivity.this, obj.getString("err"),Toast.LENGTH_LONG).show();
							}else if(obj.has("code")){
								// The first tick comes one second after the code arrives, which
								// matches the 60 seconds shown by the countdown.
								handler.postDelayed(runnable , 1000);//每一秒执行一次runnable.  
								valiCode = obj.getString("code");
								// Remembering the number that received the code lets
								// UpdateUserInfo reject a submit if the number was edited
								// afterwards.
								valiMobile = _mobile;
								Log.d("UpdateInfo","验证码已获取");
								if(BuildConfig.DEBUG)
									Toast.makeText(UpdateInfoActivity.this, "(测试版本才显示)验证码:" + valiCode,Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							getValicode.setText("获取验证码");
							getValicode.setEnabled(true);
						}
					}

					@Override
					public void onFailure(HttpException arg0, String msg) {
						getValicode.setText("获取验证码");
						getValicode.setEnabled(true);
						Toast.makeText(UpdateInfoActivity.this, msg,Toast.LENGTH_LONG).show();
					}
				});
	}
	/**
	 * Checks run in a fixed order and stop at the first failure: name, mobile, code, ID number.
	 * The code check fails while no code has been received, when the typed code differs from the
	 * stored one ignoring case, or when the mobile field no longer equals valiMobile.
	 */
	private void UpdateUserInfo(){
		if(_name.getText().toString().trim().length()==0){
			Toast.makeText(this, "请输入您的姓名", Toast.LENGTH_LONG).show();
		}else if(_mobileNum.getText().toString().trim().length()==0){
			Toast.makeText(this, "请输入您的手机号码", Toast.LENGTH_LONG).show();
		}else if(valiCode.isEmpty() || !valiCode.equalsIgnoreCase(input_validecode.getText().toString().trim())
				|| !valiMobile.equals(_mobileNum.getText().toString().trim())){
			Toast.makeText(this, "请输入正确的验证码!", Toast.LENGTH_LONG).show();
		}else if(_id.getText().toString().trim().length()==0){
			Toast.makeText(this, "请输入您的身份证号码", Toast.LENGTH_LONG).show();
		}else{
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("m",_mobileNum.getText().toString().trim());
			params.addQueryStringParameter("n",_name.getText().toString().trim());
			params.addQueryStringParameter("id",_id.getText().toString().trim());
			params.addQueryStringParameter("ct",String.valueOf(ctid));
			params.addQueryStringParameter("c",String.valueOf(cid));
			params.addQueryStringParameter("u",mAPP.getLoginUID());
			// Although sent as POST, every value is added as a query-string parameter, like the
			// GET in GetValiCode.
			http.send(HttpRequest.HttpMethod.POST,
					getResources().getString(R.string.API_SubmitInfo),
					params,
					new RequestCallBack<String>(){

						@Override
						public void onStart() {
							Log.d("UpdateInfo", "开始更新!");
							progressDialog.show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject obj = new JSONObject(responseInfo.result);
								Log.d("UpdateInfo",responseInfo.result);
								// An error key shows the server's text; otherwise only status "1"
								// counts as success.
								if(obj.has("error")){
									Toast.makeText(UpdateInfoActivity.this, obj.getString("error"),Toast.LENGTH_LONG).show();
								}else if(obj.has("status")){
									if(obj.getString("status").equals("1")){
										// Result code 21 is how the launching activity learns the
										// update succeeded.
										setResult(21);
										finish();
									}else{
										Toast.makeText(UpdateInfoActivity.this, "服务器发生错误！提交失败！",Toast.LENGTH_LONG).show();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}finally{
								// The dialog opened in onStart is cancelled here, whether the JSON
								// parses or not.
								progressDialog.cancel();
							}
						}

						@Override
						public void onFailure(HttpException arg0, String msg) {
							Toast.makeText(UpdateInfoActivity.this, msg,Toast.LENGTH_LONG).show();
							progressDialog.cancel();
						}
					});
		}
	}
	@Override
	protected void onDestroy() {
		// Removing pending ticks stops the countdown from touching getValicode after the activity
		// is gone.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
}
