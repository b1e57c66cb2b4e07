/*
 * Asks the update endpoint for the latest version as soon as the screen opens and compares it with
 * this package's versionCode. It then shows either the "up to date" panel or a confirm panel, and
 * stores the reply's "apk_path" in both cases. On confirm, DownloadAPK saves the package to the
 * cache directory under a progress dialog whose cancel button stops the transfer through
 * downloadHandler. The downloaded file is installed only if isSignedAsInstalledApp finds the same
 * package name and signatures as the installed app. On any error the activity shows a toast and
 * closes.
 */
package com.yp.house.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kevin.GifView;
import com.yp.hourse.R;

import java.io.File;
import java.util.Arrays;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tsz.afinal.http.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAlertActivity extends Activity {

	private FinalBitmap fb;
	private FinalHttp fh;

	private TextView btn_confirm_update;
	private TextView btn_confirm_update2;
	private TextView btn_cancel_update;
	private LinearLayout update_tips_div;
	private LinearLayout confirm_tips_div;
	private LinearLayout success_tips_div;
	private GifView loading_ico;
	private String downloadURL;
	/**
	 * fh.download returns this handle, and the progress dialog's cancel button calls stop on it.
	 * Stopping makes onFailure run with a "user stop download thread" message.
	 */
	private HttpHandler downloadHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_updatealert);
		fb = FinalBitmap.create(this);
		fh = new FinalHttp();

		confirm_tips_div = (LinearLayout) this
				.findViewById(R.id.confirm_tips_div);
		success_tips_div = (LinearLayout) this
				.findViewById(R.id.success_tips_div);
		update_tips_div = (LinearLayout) this.findViewById(R.id.update_tips_div);

		btn_confirm_update = (TextView) this
				.findViewById(R.id.btn_confirm_update);
		btn_confirm_update2 = (TextView) this
				.findViewById(R.id.btn_confirm_update2);
		btn_cancel_update = (TextView) this
				.findViewById(R.id.btn_cancel_update);
		loading_ico = (GifView) this.findViewById(R.id.loading_ico);
		loading_ico.setGifImage(R.drawable.loading_ico);

		btn_confirm_update2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateAlertActivity.this.finish();
			}
		});
		btn_cancel_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateAlertActivity.this.finish();
			}
		});

		btn_confirm_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirm panel is hidden once the progress dialog takes over.
				confirm_tips_div.setVisibility(View.GONE);
				DownloadAPK();
			}
		});

		// The version check starts right away; every panel change happens in its callbacks.
		CheckServerVersion();
	}

	private void DownloadAPK() {
		final ProgressDialog mypDialog = new ProgressDialog(this);
		mypDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mypDialog.setTitle("正在更新");
		mypDialog.setButton("取 消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadHandler.stop();
				dialog.cancel();
			}
		});
		mypDialog.setIndeterminate(false);
		// Back cannot dismiss the dialog, so the cancel button is the only way to stop from here.
		mypDialog.setCancelable(false);
		mypDialog.show();

		FinalHttp fh = new FinalHttp();
		downloadHandler = fh.download(
				downloadURL,
				getCacheDir() + "/new.apk",
				new AjaxCallBack<File>() {
					@Override
					public void onStart() {

					}

					@Override
					public void onLoading(long count, long current) {
						// The cast applies before the division, so counts are turned into KB as
						// ints; for example, 5,242,880 bytes gives a maximum of 5120.
						mypDialog.setMax((int) count / 1024);
						mypDialog.setProgress((int) current / 1024);
					}

					@Override
					public void onSuccess(File t) {
						mypDialog.dismiss();
						// A package that fails the check is deleted and never passed to the
						// installer. It lies in this app's own storage, where no other app can
						// swap it after the check; the installer may read it.
						if (!isSignedAsInstalledApp(t)) {
							t.delete();
							Toast.makeText(UpdateAlertActivity.this, "安装包校验失败",
									Toast.LENGTH_SHORT).show();
							finish();
							return;
						}
						// The file is made world-readable so the installer, which runs as a
						// separate app, can read it from this app's cache directory.
						t.setReadable(true, false);
						Intent intent = new Intent();
						// NEW_TASK is set and the installer is started with a file URI and the APK
						// MIME type, after which this screen closes.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction("android.intent.action.VIEW");
						intent.setDataAndType(Uri.fromFile(t),
								"application/vnd.android.package-archive");
						startActivity(intent);
						finish();
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						// A cancel by the user is told apart from other failures only by this
						// message text.
						if (strMsg.indexOf("user stop download thread") >= 0)
							Toast.makeText(UpdateAlertActivity.this, "取消下载",
									Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(UpdateAlertActivity.this, strMsg,
									Toast.LENGTH_SHORT).show();
						finish();
					}
				});
	}

	// 从服务器上检查软件版本
	private void CheckServerVersion() {
		AjaxParams params = new AjaxParams();

		fh.post(getResources().getString(R.string.API_Update), params,
				new AjaxCallBack<Object>() {
					@Override
					public void onLoading(long count, long current) {
						super.onLoading(count, current);
					}

					@Override
					public void onSuccess(Object t) {
						try {
							JSONObject json = new JSONObject(t.toString());
							// The int versionCode is widened to double for the comparison. A
							// server version of 12 against a local 11 shows the confirm panel, and
							// equal versions count as up to date.
							double serverVersion = json.getDouble("version");
							double currentVersion = GetLocalVersionCode(UpdateAlertActivity.this);
							Log.i("serverVersion", String.valueOf(serverVersion));

							Log.i("currentVersion", String.valueOf(currentVersion));

							if (serverVersion <= currentVersion) {// 当前是最新版
								update_tips_div.setVisibility(View.GONE);
								success_tips_div.setVisibility(View.VISIBLE);
								// A reply without "apk_path" throws here, and the catch closes the
								// screen.
								downloadURL = json.getString("apk_path");
							} else {
								update_tips_div.setVisibility(View.GONE);
								confirm_tips_div.setVisibility(View.VISIBLE);
								downloadURL = json.getString("apk_path");
							}
						} catch (JSONException e) {
							Toast.makeText(UpdateAlertActivity.this,
									e.toString(), Toast.LENGTH_SHORT).show();
							finish();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						// A timeout is recognised only by the substring "time out" in the
						// library's message.
						if (strMsg.indexOf("time out") >= 0)
							Toast.makeText(UpdateAlertActivity.this,
									"连接更新服务器失败,请稍后再试!", Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(UpdateAlertActivity.this,
									strMsg, Toast.LENGTH_SHORT)
									.show();
						finish();
					}
				});
	}

	// 检查下载的安装包与当前应用的包名和签名是否一致
	private boolean isSignedAsInstalledApp(File apk) {
		if (apk == null) {
			return false;
		}
		PackageManager pm = getPackageManager();
		// Reads the signatures from the archive without installing it; an unreadable archive gives
		// null and fails the check.
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals needs the same number of signatures, equal pair by pair and in the
			// same order.
			return installed.signatures != null
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 获取本地版本
	private int GetLocalVersionCode(Context context) {
		int versionCode = 0;
		try {
			// The lookup uses the literal name "com.yp.hourse", not getPackageName(). If that name
			// is not found, 0 is returned, and any server version above 0 then offers an update.
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					"com.yp.hourse", 0);
			versionCode = pi.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

}
