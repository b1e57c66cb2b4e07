/*
 * Drives the login screen with four ways in. The first is mobile and password, checked by
 * LoginAction. The second is Weibo authorization, whose uid goes to LoginSNSAction. The third is a
 * QQ login that currently only shows the returned data. The fourth is registration in
 * NewRegActivity, whose returned credentials are logged in automatically. Any server reply with
 * status "1" ends in UpdateLoginInfo, which replaces the stored user row, fills MyApplication,
 * sets result 20 and closes the screen. A forgotten-password request is rate-limited by a
 * 60-second countdown kept in recLen and driven by handler and runnable.
 */
package com.yp.house.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.widget.LoginButton;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.yp.hourse.R;
import com.yp.house.model.LoginUserModel;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class NewLoginActivity extends Activity {
    private MyApplication mAPP;
    private TextView reg_btn;
    private TextView login_btn;
    private EditText login_text;
    private EditText login_password;
    private HttpUtils http;
    private ProgressDialog progressDialog;
    /**
     * 60 means no countdown is running; any other value is the number of seconds left before
     * another password request is allowed.
     */
    private int recLen = 60;

    Handler handler=new Handler();
    /**
     * Counts down once per second: started at 60, the first run after one second leaves 59, and
     * the sixtieth run reaches 0 and resets to 60, so about 60 seconds pass before a retry.
     */
    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            recLen--;
            if(recLen>0){
                handler.postDelayed(this, 1000);
            }else{
                recLen=60;
            }
        }
    };

    /**
     * Permission list passed to the QQ login call.
     */
    private static final String SCOPE = "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,upload_photo,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_login);

        mAPP=(MyApplication)getApplication();
        http=new HttpUtils();
        // One non-cancelable dialog is shared by both login requests; it is shown in onStart and
        // cancelled on success or failure.
        progressDialog=new ProgressDialog(NewLoginActivity.this);
        progressDialog.setMessage("请稍等。。。");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        login_text=(EditText)findViewById(R.id.login_text);
        login_password=(EditText)findViewById(R.id.login_password);

        reg_btn=(TextView)findViewById(R.id.reg_btn);
        reg_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent=new Intent(NewLoginActivity.this,NewRegActivity.class);
                // Request code 100 is not checked on return; onActivityResult reacts only to
                // result code 20.
                startActivityForResult(intent, 100);
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        login_btn=(TextView)findViewById(R.id.login_btn);
        login_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String _mobile=login_text.getText().toString().trim();
                String _password=login_password.getText().toString().trim();
                // Both fields are trimmed, so input of only spaces counts as empty and no request
                // is sent.
                if(_mobile.length()==0){
                    Toast.makeText(NewLoginActivity.this, "请输入手机号!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(_password.length()==0){
                    Toast.makeText(NewLoginActivity.this, "请输入密码！", Toast.LENGTH_SHORT).show();
                    return;
                }
                LoginAction(_mobile,_password);
            }
        });

        //忘记密码
        findViewById(R.id.forgetPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String _mobile=login_text.getText().toString().trim();
                if(_mobile.length()==0){
                    Toast.makeText(NewLoginActivity.this, "请输入手机号!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Blocks a second request while the countdown runs, e.g. 15 seconds after a press
                // the toast says 45. At 60 any pending countdown is removed before a fresh one
                // starts, so two countdowns never run together.
                if(recLen!=60){
                    Toast.makeText(NewLoginActivity.this, "请在 "+recLen+" 秒后再试！", Toast.LENGTH_SHORT).show();
                }else{
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable,1000);
                    GetValiCode(_mobile);
                }
            }
        });
        //简单授权，直接获取用户的uid
        AuthListener mLoginListener = new AuthListener();
        // The redirect URL and scope string are passed to the Weibo SDK; the button handles the
        // authorization flow and reports to mLoginListener.
        WeiboAuth.AuthInfo authInfo = new WeiboAuth.AuthInfo(this, "YOUR_WEIBO_APP_KEY",
                "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        LoginButton weiboLoginBtn=(LoginButton)findViewById(R.id.layout_t2);
        weiboLoginBtn.setWeiboAuthInfo(authInfo, mLoginListener);
        weiboLoginBtn.setStyle(3);

        /*
        * 腾讯API初始化
        * */
        findViewById(R.id.layout_t3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The override only shows the returned JSON as a toast; this path never calls
                // LoginSNSAction or saves a user.
                IUiListener listener=new BaseUiListener(){
                    @Override
                    protected void doComplete(JSONObject values) {
                        Toast.makeText(NewLoginActivity.this, values.toString(), Toast.LENGTH_SHORT).show();
                    }
                };
                String appid = "YOUR_QQ_APP_ID";//替换为申请到的appid
                // A new Tencent instance is created on every click.
                Tencent mTencent = Tencent.createInstance(appid, getApplicationContext());
                mTencent.login(NewLoginActivity.this,SCOPE,listener);
            }
        });
    }

    private class AuthListener implements WeiboAuthListener {
        /**
         * 认证完成的处理
         */
        @Override
        public void onComplete(Bundle values) {
            Oauth2AccessToken accessToken = Oauth2AccessToken
                    .parseAccessToken(values);
            // Only a parsed, still-valid token leads to a server login; otherwise the callback
            // ends silently.
            if (accessToken != null && accessToken.isSessionValid()) {
                String uid = values.getString("uid");
                LoginSNSAction(uid,"sina");
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(NewLoginActivity.this ,
                    e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
        }
    }

    /*
    * 发送验证码到服务器，实现找回密码
    * */
    private void GetValiCode(final String _mobile){
        // Only the mobile number is sent; the success message shown to the user says the password
        // goes to that number.
        RequestParams params=new RequestParams();
        params.addQueryStringParameter("m",_mobile);
        http.send(HttpRequest.HttpMethod.GET,getResources().getString(R.string.API_ForgetPassword) , params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                Log.d("HouseApp", "开始请求忘记密码!");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject obj=new JSONObject(responseInfo.result);
                    Log.d("HouseApp",responseInfo.result);
                    // An "err" key in the reply is shown verbatim; any other JSON object counts as
                    // success. Unparseable replies are only logged.
                    if(obj.has("err")){
                        Toast.makeText(NewLoginActivity.this, obj.getString("err"), Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(NewLoginActivity.this, "已将密码发送到: "+_mobile+",请注意查收!", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Log.d("HouseApp",msg);
                Toast.makeText(NewLoginActivity.this, msg, Toast.LENGTH_LONG).show();
                // A failed request stops the countdown and resets it to 60, so the user can retry
                // at once.
                handler.removeCallbacks(runnable);
                recLen=60;
            }
        });
    }
    /*
    * 用于登录第三方账号的
    * */
    private void LoginSNSAction(final String uid,String snsType){
        RequestParams params=new RequestParams();
        // The third-party uid and the provider name ("sina") are sent as query parameters.
        params.addQueryStringParameter("sns",uid);
        params.addQueryStringParameter("snst",snsType);
        http.send(HttpRequest.HttpMethod.POST, getResources().getString(R.string.API_SNSLogin), params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                Log.d("HouseApp", "开始登录!");
                progressDialog.show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                progressDialog.cancel();
                try {
                    JSONObject obj = new JSONObject(responseInfo.result);
                    Toast.makeText(NewLoginActivity.this,responseInfo.result,Toast.LENGTH_LONG).show();
                    if (obj.has("err")) {
                        Toast.makeText(NewLoginActivity.this, obj.getString("err"), Toast.LENGTH_LONG).show();
                    } else {
                        if (obj.has("status")) {
                            if (obj.getString("status").equals("1")) {
                                //登陆成功，更新数据库
                                String LoginName = uid;
                                String LoginMobile = "";
                                String UID = obj.getString("u_id");
                                String identity_card = "";
                                UpdateLoginInfo(LoginMobile, LoginName, UID, identity_card);
                            } else {
                                Toast.makeText(NewLoginActivity.this, "服务器发生错误！登录失败！", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(NewLoginActivity.this, msg, Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        });
    }
    private void LoginAction(final String _mobileNum,final String _password){
        RequestParams params=new RequestParams();
        params.addQueryStringParameter("m",_mobileNum);
        // The mobile goes in the query string and the password in the POST body.
        params.addBodyParameter("p", _password);
        http.send(HttpRequest.HttpMethod.POST, getResources().getString(R.string.API_Login), params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                Log.d("HouseApp", "开始登录!");
                progressDialog.show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                progressDialog.cancel();
                try {
                    // Outcomes: "err" shows the server message, status "1" logs in, another status
                    // shows a generic failure, and a reply with neither key does nothing. If any
                    // of the four user fields is missing, getString throws and the login is not
                    // recorded.
                    JSONObject obj=new JSONObject(responseInfo.result);
                    if(obj.has("err")){
                        Toast.makeText(NewLoginActivity.this, obj.getString("err"), Toast.LENGTH_LONG).show();
                    }else{
                        if(obj.has("status")){
                            if(obj.getString("status").equals("1")){
                                //登陆成功，更新数据库
                                String LoginName=obj.getString("name");
                                String LoginMobile=obj.getString("mobile");
                                String UID=obj.getString("u_id");
                                String identity_card=obj.getString("identity_card");
                                UpdateLoginInfo(LoginMobile, LoginName, UID, identity_card);
                            }else{
                                Toast.makeText(NewLoginActivity.this, "服务器发生错误！登录失败！", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(NewLoginActivity.this, msg, Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        });
    }

    /**
     * The common end of every successful login; it writes storage and memory, then closes this
     * screen.
     */
    private void UpdateLoginInfo(String _LoginMobile,String _LoginName,String _UID,String _identity_card){
        FinalDb db=FinalDb.create(NewLoginActivity.this);
        // The table is cleared before saving, so it holds exactly this user and the get(0) reads
        // elsewhere find them.
        db.deleteAll(LoginUserModel.class);
        LoginUserModel user=new LoginUserModel();
        user.setMobile(_LoginMobile);
        user.setName(_LoginName);
        user.setUid(_UID);
        user.setIdentityCard(_identity_card);
        db.save(user);

        // loginStatus is set here so the rest of the app sees the user as logged in without
        // restarting.
        mAPP.setLoginName(_LoginName);
        mAPP.setMobile(_LoginMobile);
        mAPP.setUserIDNumber(_identity_card);
        mAPP.setLoginUID(_UID);
        mAPP.setLoginStatus(true);
        // When the caller passes "CloseMain" true, the existing New_Nav held in its static
        // instance is finished and a new one is started. In both branches the caller receives
        // result 20 before this screen closes.
        if(this.getIntent().getBooleanExtra("CloseMain",false)==true){
            //关闭并重新打开New_Nav
            New_Nav.instance.finish();
            setResult(20);
            Intent intent = new  Intent(NewLoginActivity.this,New_Nav.class);
            startActivity(intent);
        }else{
            setResult(20);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 20 from NewRegActivity carries the new account's mobile and password, which are
        // logged in straight away; other results are ignored.
        if(20==resultCode){
            String LoginMobile = data.getExtras().getString("LoginMobile");
            String LoginPassword=data.getExtras().getString("LoginPassword");
            LoginAction(LoginMobile,LoginPassword);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Removes any pending countdown step so the runnable does not keep posting after the
        // screen is gone.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

}
