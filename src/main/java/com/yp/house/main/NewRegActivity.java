/*
 * Registers a new account in two steps: it asks a server for a verification code for a phone
 * number, then checks the typed code locally before posting mobile, name and password to a
 * register endpoint. A successful code response stores the code and the number it was sent to in
 * fields. It also starts a one-second countdown that keeps the code button disabled for 60
 * seconds. The submit handler compares against those fields, so a code must be fetched before
 * submission can pass. On a registration status of "1", the mobile and password are returned to
 * the caller with result code 20 and the screen closes.
 */
package com.yp.house.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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

public class NewRegActivity extends Activity{
	private ImageView close_btn;
	private HttpUtils http;
	private EditText nameInput;
	private EditText mobile_num;
	private EditText validcodeInput;
	private EditText password;
	private TextView getValicode;
	private TextView submit_btn;
	/**
	 * Set only by a successful code response; until then both are null, so the submit check's
	 * equalsIgnoreCase and equals fail and the code-error toast is shown.
	 */
	private String validCode;
	private String validMobile;
	private String _mobileNum;
	private String _name;
	private String _password;
	//记数器60秒
	private int recLen = 60;
	Handler handler =new Handler();  
    /**
     * Decrements before displaying, so the first tick, one second after posting, shows 59. It
     * reposts itself every second while recLen is above zero. At zero it restores the label and
     * re-enables the button that onStart of the code request disabled.
     */
    Runnable runnable =new Runnable() {  
      @Override  
      public void run() {  
    	  recLen--;
    	  if(recLen>0){
    		  getValicode.setText("剩余:"+recLen+"秒");
    		  handler.postDelayed(this,1000);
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
        setContentView(R.layout.new_reg);
        http = new HttpUtils();
        mobile_num =(EditText)findViewById(R.id.mobile_num);
        validcodeInput =(EditText)findViewById(R.id.layout_t2);
        nameInput =(EditText)findViewById(R.id.namecodeInput);
        password =(EditText)findViewById(R.id.password);
        getValicode =(TextView)findViewById(R.id.layout_t3);
        getValicode.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// An empty number is rejected with a toast and no request is sent.
				String mobileNum = mobile_num.getText().toString().trim();
	        	if(mobileNum.length()==0){
	        		Toast.makeText(NewRegActivity.this, "请输入手机号!", Toast.LENGTH_SHORT).show();
	        	}else{
	        		GetValiCode(mobileNum);
	        	}
			}
        });
        close_btn=(ImageView)findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				NewRegActivity.this.finish();
			}
        });
        submit_btn=(TextView)findViewById(R.id.submit_btn);
        submit_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// These locals shadow the fields of the same names; RegAction rereads the inputs
				// into the fields itself.
				String _mobileNum = mobile_num.getText().toString().trim();
				String _validCode = validcodeInput.getText().toString().trim();
				String _name = nameInput.getText().toString().trim();
				String _password = password.getText().toString().trim();
	        	if(_mobileNum.length()==0){
	        		Toast.makeText(NewRegActivity.this, "请输入手机号!", Toast.LENGTH_SHORT).show();
	        	}else if(_validCode.length()==0){
	        		Toast.makeText(NewRegActivity.this, "请输入验证码！", Toast.LENGTH_SHORT).show();
	        	}else if(!_validCode.equalsIgnoreCase(validCode)||!_mobileNum.equals(validMobile)){
	        		Toast.makeText(NewRegActivity.this, "验证码错误！", Toast.LENGTH_SHORT).show();
	        	}else if(_name.length()==0){
	        		Toast.makeText(NewRegActivity.this, "请输入姓名！", Toast.LENGTH_SHORT).show();
	        	}else if(_password.length()==0){
	        		Toast.makeText(NewRegActivity.this, "请输入密码！", Toast.LENGTH_SHORT).show();
	        	}else{
	        		RegAction();
	        	}
			}
        });
    }
    private void RegAction(){
    	// Kept in fields because the success callback later puts _password and _mobileNum into the
    	// result intent.
    	_mobileNum =mobile_num.getText().toString().trim();
    	_name =nameInput.getText().toString().trim();
    	_password =password.getText().toString().trim();
    	RequestParams params= new RequestParams();
    	// The mobile and name go in the query string, while the password goes in the POST body.
    	params.addQueryStringParameter("m", _mobileNum);
        params.addBodyParameter("p", _password);
        params.addQueryStringParameter("n", _name);
    	http.send(HttpRequest.HttpMethod.POST, 
        		getResources().getString(R.string.API_Register),
    			params,
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        Log.d("REGDEMO","开始注册!");
                        // Disabled for the duration of the request to block repeat submissions;
                        // finally and onFailure re-enable it.
                        submit_btn.setText("请稍后...");
                        submit_btn.setEnabled(false);
                    }
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                    	try {
        					JSONObject obj = new JSONObject(responseInfo.result);
        					// An "err" key shows the server's message. Otherwise a "status" of "1"
        					// means success and any other status shows a failure toast. A response
        					// with neither key only resets the button via finally.
        					if(obj.has("err")){
        						Toast.makeText(NewRegActivity.this, obj.getString("err"), Toast.LENGTH_LONG).show();
        					}else if(obj.has("status")){
        						if(obj.getString("status").equals("1"))
        						{
        							Intent data = new Intent();  
        							data.putExtra("LoginPassword", _password);
        							data.putExtra("LoginMobile", _mobileNum);
                            		// The launching activity receives code 20 with LoginMobile and
                            		// LoginPassword extras in its onActivityResult.
                            		setResult(20, data);//返回码是20
                            		finish();
        						}else{
        							Toast.makeText(NewRegActivity.this, "注册失败！", Toast.LENGTH_LONG).show();
        						}
        					}					
        				} catch (JSONException e) {
        					e.printStackTrace();
        					Toast.makeText(NewRegActivity.this, "注册失败！", Toast.LENGTH_LONG).show();
        				}finally{
        					submit_btn.setText("提交");
        					submit_btn.setEnabled(true);
        				}
                    }
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // The library's message is shown as-is, and the button is restored so the
                        // user can retry.
                        Toast.makeText(NewRegActivity.this, 
                    			msg, Toast.LENGTH_LONG).show();
                        submit_btn.setText("提交");
                        submit_btn.setEnabled(true);
                    }
                });
    }
    private void GetValiCode(String _mobile){
    	RequestParams params= new RequestParams();
    	params.addQueryStringParameter("m", _mobile);
        params.addQueryStringParameter("t", "1");
        http.send(HttpRequest.HttpMethod.GET, 
        		getResources().getString(R.string.API_ValiCode),
    			params,
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        Log.d("REGDEMO","开始请求验证码!");
                        getValicode.setText("请稍后...");
                        getValicode.setEnabled(false);
                    }
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                    	try {
        					JSONObject obj = new JSONObject(responseInfo.result);
        					// Every branch except a returned code restores the label and
        					// re-enables the button, since only the countdown would otherwise
        					// re-enable it.
        					if(obj.has("err")){
        						getValicode.setText("获取验证码");
        						getValicode.setEnabled(true);
        						Toast.makeText(NewRegActivity.this, obj.getString("err"), Toast.LENGTH_LONG).show();
        					}else if(obj.has("code")){
        						// The button stays disabled from onStart until the countdown
        						// reaches zero, so a new code can be requested at most once per 60
        						// seconds.
        						handler.postDelayed(runnable,1000);
        						validCode=obj.getString("code");
        						// A later successful request overwrites both values, so only the
        						// newest code and number pass the submit check.
        						validMobile=_mobile;
        						// The received code is displayed in a toast only in debug builds.
        						if(BuildConfig.DEBUG)
        							Toast.makeText(NewRegActivity.this, "(测试版本才显示)验证码:"+validCode, Toast.LENGTH_LONG).show();
        					}else{
        						getValicode.setText("获取验证码");
        						getValicode.setEnabled(true);
        					}
        				} catch (JSONException e) {
        					e.printStackTrace();
        					getValicode.setText("获取验证码");
        					getValicode.setEnabled(true);
        				}
                    }
                    @Override
                    public void onFailure(HttpException error, String msg) {
                    	getValicode.setText("获取验证码");
                    	getValicode.setEnabled(true);
                    }
                });
    }
    @Override
    protected void onDestroy() {
    	// Drops any pending countdown tick so the runnable does not keep reposting and touching
    	// views after the activity is destroyed.
    	handler.removeCallbacks(runnable);
    	super.onDestroy();
    }
}
