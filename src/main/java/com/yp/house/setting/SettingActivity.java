/*
 * Builds the settings screen, where each row opens another screen, and keeps the login and logout
 * controls in line with MyApplication's login flag. The flag is read once in onCreate to set the
 * label and the logout row's visibility. After that, the rows' own handlers and onActivityResult
 * update both. Two result codes from child screens matter: 20 switches the screen to the logged-in
 * look, and 30 clears cached favorites through ClearCache. A logout through either the btn_reg row
 * or the logout row deletes every stored LoginUserModel row and clears the flag.
 */
package com.yp.house.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yp.hourse.R;
import com.yp.house.main.MainActivity;
import com.yp.house.main.MyApplication;
import com.yp.house.main.NewLoginActivity;
import com.yp.house.model.FavoriteModel;
import com.yp.house.model.LoginUserModel;
import com.yp.house.tejia.XianshiActivity;

import net.tsz.afinal.FinalDb;

public class SettingActivity extends Activity {

	private MyApplication mAPP = null;
	private MainActivity.MyHandler mHandler = null;
	private FinalDb db;
	private LinearLayout btn_clear;
	private LinearLayout btn_update;
	private LinearLayout btn_mianze;
	private LinearLayout btn_reg;
	private LinearLayout btn_about;
	private LinearLayout logout_btn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setting);
		mAPP = (MyApplication) getApplication();
		this.findViewById(R.id.btnBack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		this.findViewById(R.id.btn_silence).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SettingActivity.this,
								DistractionFree.class);
						startActivity(intent);
					}
				});

		logout_btn = (LinearLayout) this.findViewById(R.id.logout_btn);
		// The database handle is created before the listeners that use it are attached.
		db = FinalDb.create(this);

		// The logout row starts hidden when no one is logged in; onActivityResult shows it again
		// on result 20.
		if (!mAPP.getLoginStatus())
			logout_btn.setVisibility(View.GONE);

		mHandler = mAPP.getHandler();

		this.findViewById(R.id.btn_xianshi).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SettingActivity.this,
								XianshiActivity.class);
						startActivity(intent);
						// Unlike the other rows, this one also closes the settings screen after
						// opening its target.
						finish();
					}
				});

		btn_about = (LinearLayout) this.findViewById(R.id.btn_about);
		btn_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this,
						AboutActivity.class));

			}
		});

		// When logged out, the label keeps the text from the layout.
		if (mAPP.getLoginStatus()) {
			((TextView) this.findViewById(R.id.loginStatus)).setText("退出");
		}
		btn_reg = (LinearLayout) this.findViewById(R.id.btn_reg);
		btn_reg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One row toggles two actions. When logged in, it clears the flag and the stored
				// user and relabels itself. Otherwise it opens NewLoginActivity with CloseMain
				// set, for the result code 20 that a login returns.
				if (mAPP.getLoginStatus()) {
					// This logout path changes the label but leaves logout_btn's visibility as it
					// is.
					mAPP.setLoginStatus(false);
					db.deleteAll(LoginUserModel.class);
					((TextView) findViewById(R.id.loginStatus))
							.setText("注册 / 登录");
				} else {
					Intent intent = new Intent(SettingActivity.this,
							NewLoginActivity.class);
					intent.putExtra("CloseMain", true);
					// Request code 100 is also used for the clear screen; onActivityResult ignores
					// the request code and acts on the result code alone.
					startActivityForResult(intent, 100);
				}
			}
		});

		btn_mianze = (LinearLayout) this.findViewById(R.id.btn_mianze);
		btn_mianze.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this,
						MianzeActivity.class));
			}
		});

		btn_clear = (LinearLayout) this.findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ClearAlertActivity is expected to return result 30 when the user confirms
				// clearing.
				startActivityForResult(new Intent(SettingActivity.this,
						ClearAlertActivity.class), 100);
			}
		});

		logout_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This row clears the same state as the logged-in branch of btn_reg, and it also
				// hides itself.
				db.deleteAll(LoginUserModel.class);
				mAPP.setLoginStatus(false);
				logout_btn.setVisibility(View.GONE);
				((TextView) findViewById(R.id.loginStatus)).setText("注册 / 登录");
			}
		});

		btn_update = (LinearLayout) this.findViewById(R.id.btn_update);
		btn_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(SettingActivity.this,
						UpdateAlertActivity.class);
				startActivity(it);
			}
		});

	}

	/**
	 * Deletes every FavoriteModel row, then sends message 1 to the favorites handler so it can
	 * refresh. The null check skips that step when no handler is registered with the application.
	 */
	private void ClearCache() {
		db.deleteAll(FavoriteModel.class);
		if (mAPP.getFavHandler() != null) {
			mAPP.getFavHandler().sendEmptyMessage(1);
		}
		Toast.makeText(this, "缓存已清除!", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The two result checks are independent and neither looks at requestCode, so a 20 or 30
		// from any child screen takes effect.
		if (20 == resultCode) {
			logout_btn.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.loginStatus)).setText("退出");
		}
		// if the clear button be clicked
		if (30 == resultCode) {
			ClearCache();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}
