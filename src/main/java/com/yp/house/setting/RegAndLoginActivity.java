/*
 * Shows a login form and a registration form on one screen, checks the input locally, and posts it
 * with FinalHttp to endpoints named in string resources. On a reply whose status is "1",
 * UpdateLoginInfo stores the returned user as the only LoginUserModel row and sets the login flag
 * and UID on MyApplication; the activity then returns result code 20 and closes. Both requests
 * share one progress dialog. A click shows it before posting, and every callback path dismisses
 * it. The state field records which form is visible, so the back button either returns to the
 * login form or closes the screen.
 */
package com.yp.house.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.yp.hourse.R;
import com.yp.house.main.MyApplication;
import com.yp.house.model.LoginUserModel;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class RegAndLoginActivity extends Activity {

	private Button btnSubmit;
	private Button btnRegesiter;
	private Button btnLogin;
	private ImageView btnBack;
	private LinearLayout linregister;
	private LinearLayout linlogin;

	private EditText editText_RegMobile;
	private EditText editText_RegName;
	private EditText editText_RegPassword;
	private EditText editText_RegPassword2;

	private EditText editText_Mobile;
	private EditText editText_Password;

	/**
	 * These hold the values read by the last click. LoginName, LoginMobile and UID are then
	 * overwritten from the server reply before UpdateLoginInfo reads them.
	 */
	private String regMobile;
	private String regName;
	private String regPassword;
	private String regPassword2;
	private String LoginName;
	private String LoginPassword;
	private String UID;
	private String LoginMobile;

	private FinalHttp fh;
	private ProgressDialog progressDialog;
	/**
	 * Only btnRegesiter sets this to 1 and only btnBack resets it to 0; btnBack reads it to choose
	 * between closing and switching forms.
	 */
	private int state = 0;// 状态：1-注册 0-登录

	private FinalDb db;
	private MyApplication mAPP;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_regandlogin);
		// The dialog cannot be cancelled, so the screen stays blocked until a request callback
		// dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请稍等。。。");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		fh = new FinalHttp();
		mAPP = (MyApplication) getApplication();
		InitButton();
	}

	private void InitButton() {
		editText_Mobile = (EditText) this.findViewById(R.id.editText_Mobile);
		editText_Password = (EditText) this
				.findViewById(R.id.editText_Password);
		editText_RegMobile = (EditText) this
				.findViewById(R.id.editText_RegMobile);
		editText_RegName = (EditText) this.findViewById(R.id.editText_RegName);
		editText_RegPassword = (EditText) this
				.findViewById(R.id.editText_RegPassword);
		editText_RegPassword2 = (EditText) this
				.findViewById(R.id.editText_RegPassword2);
		btnBack = (ImageView) this.findViewById(R.id.btnBack);
		linregister = (LinearLayout) this.findViewById(R.id.linregister);
		linlogin = (LinearLayout) this.findViewById(R.id.linlogin);
		btnRegesiter = (Button) this.findViewById(R.id.btnregister);
		btnLogin = (Button) this.findViewById(R.id.btnlogin);
		btnSubmit = (Button) this.findViewById(R.id.btnsubmitReg);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				regMobile = editText_RegMobile.getText().toString();
				regName = editText_RegName.getText().toString();
				regPassword = editText_RegPassword.getText().toString();
				regPassword2 = editText_RegPassword2.getText().toString();
				// The checks run in order, and only the first failing one shows a message; with
				// both mobile and name empty, only the mobile prompt appears and nothing is sent.
				if (regMobile.isEmpty()) {
					Toast.makeText(RegAndLoginActivity.this, "请输入手机号码！",
							Toast.LENGTH_SHORT).show();
				} else if (regName.isEmpty()) {
					Toast.makeText(RegAndLoginActivity.this, "请输入真实姓名！",
							Toast.LENGTH_SHORT).show();
				} else if (regPassword.isEmpty()) {
					Toast.makeText(RegAndLoginActivity.this, "请输入密码！",
							Toast.LENGTH_SHORT).show();
				} else if (regPassword2.isEmpty()) {
					Toast.makeText(RegAndLoginActivity.this, "请输入确认密码！",
							Toast.LENGTH_SHORT).show();
				} else if (!regPassword.equals(regPassword2)) {
					Toast.makeText(RegAndLoginActivity.this, "两次输入密码不一致！",
							Toast.LENGTH_SHORT).show();
				} else {
					progressDialog.show();
					RegAction();
				}
			}
		});
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginName = editText_Mobile.getText().toString();
				LoginPassword = editText_Password.getText().toString();
				// A single message covers either field being empty.
				if (LoginName.isEmpty() || LoginPassword.isEmpty()) {
					Toast.makeText(RegAndLoginActivity.this, "请输入手机号码和密码！",
							Toast.LENGTH_SHORT).show();
				} else {
					progressDialog.show();
					LoginAction();
				}
			}
		});

		btnRegesiter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				linlogin.setVisibility(View.GONE);
				linregister.setVisibility(View.VISIBLE);
				state = 1;
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A value of 0 means the login form is showing, so back closes the activity;
				// otherwise it hides registration and restores login.
				if (state == 0) {
					finish();
				} else {
					linregister.setVisibility(View.GONE);
					linlogin.setVisibility(View.VISIBLE);
					state = 0;
				}
			}
		});

	}

	// 注册响应
	private void RegAction() {
		AjaxParams params = new AjaxParams();
		// The fields are read again here rather than taken from regMobile and the others; they
		// hold the same text because both reads happen in the same click.
		params.put("m", editText_RegMobile.getText().toString());
		params.put("p", editText_RegPassword.getText().toString());
		params.put("n", editText_RegName.getText().toString());

		fh.post(getResources().getString(R.string.API_Register), params,
				new AjaxCallBack<Object>() {
					@Override
					public void onLoading(long count, long current) {
						super.onLoading(count, current);
					}

					@Override
					public void onSuccess(Object t) {
						try {
							// The response body is parsed as JSON. A body that is not JSON, or
							// lacks "status", throws JSONException and goes to the catch below.
							JSONObject person = new JSONObject(t.toString());
							// Status is compared as the string "1". Any other value shows the
							// reply's "err" text, and a missing "err" key also throws into the
							// catch.
							if (person.getString("status").equals("1")) {// 注册成功
								LoginName = person.getString("name");
								LoginMobile = person.getString("mobile");
								UID = person.getString("u_id");
								UpdateLoginInfo();
								// Result code 20 tells the calling screen that a login succeeded.
								setResult(20);
								finish();
							} else {
								Toast.makeText(RegAndLoginActivity.this,
										person.getString("err"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException ex) {
							Toast.makeText(RegAndLoginActivity.this,
									ex.toString(), Toast.LENGTH_SHORT).show();
							// The return does not skip the finally block, so the dialog is still
							// dismissed.
							return;
						} finally {
							progressDialog.dismiss();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						// A network failure shows the library's message text unchanged.
						Toast.makeText(RegAndLoginActivity.this, strMsg,
								Toast.LENGTH_SHORT).show();
						progressDialog.dismiss();
					}
				});

	}

	// 登录响应
	private void LoginAction() {
		AjaxParams params = new AjaxParams();
		// The mobile field's text is sent as "m" even though it is kept in LoginName.
		params.put("m", LoginName);
		params.put("p", LoginPassword);

		fh.post(getResources().getString(R.string.API_Login), params,
				new AjaxCallBack<Object>() {
					@Override
					public void onLoading(long count, long current) {
						super.onLoading(count, current);
					}

					@Override
					public void onSuccess(Object t) {
						try {
							JSONObject person = new JSONObject(t.toString());
							if (person.getString("status").equals("1")) {// 登录成功
								// Stored values come from the server reply, not from what the user
								// typed.
								LoginName = person.getString("name");
								LoginMobile = person.getString("mobile");
								UID = person.getString("u_id");
								UpdateLoginInfo();
								setResult(20);
								finish();
							} else {
								Toast.makeText(RegAndLoginActivity.this,
										person.getString("err"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException ex) {
							Toast.makeText(RegAndLoginActivity.this,
									ex.toString(), Toast.LENGTH_SHORT).show();
							return;
						} finally {
							progressDialog.dismiss();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						Toast.makeText(RegAndLoginActivity.this, strMsg,
								Toast.LENGTH_SHORT).show();
						progressDialog.dismiss();
					}
				});
	}

	// 插入登录信息
	private void UpdateLoginInfo() {
		// A FinalDb handle is created on each call and kept in db.
		db = FinalDb.create(this);
		// Deleting every row before saving leaves only the newly logged-in user stored.
		db.deleteAll(LoginUserModel.class);
		LoginUserModel user = new LoginUserModel();
		user.setMobile(LoginMobile);
		user.setName(LoginName);
		user.setUid(UID);
		db.save(user);
		// SettingActivity reads this flag through getLoginStatus to choose its labels and whether
		// to show the logout row.
		mAPP.setLoginStatus(true);
		mAPP.setLoginUID(UID);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
