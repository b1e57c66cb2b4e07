// Stand-in for the Weibo sign-in SDK's login button: a click signs in at once and hands the
// listener a Bundle with "uid", "access_token" and "expires_in".
package com.sina.weibo.sdk.widget;

import java.util.Random;
import java.util.UUID;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.Button;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class LoginButton extends Button {

	private static final String WORD = "微博登录";
	private static final String EXPIRES_IN = "86400";

	// one user per process: generated at the first sign-in, then kept
	private static String uid;

	private WeiboAuth.AuthInfo authInfo;
	private WeiboAuthListener listener;
	private int style;

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (getText() == null || getText().length() == 0) {
			setText(WORD);
		}
	}

	public void setWeiboAuthInfo(WeiboAuth.AuthInfo authInfo, WeiboAuthListener listener) {
		this.authInfo = authInfo;
		this.listener = listener;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	@Override
	public boolean performClick() {
		// No Weibo app or page opens: the listener gets a made-up token at once, valid 86400 s
		// (one day), and never onCancel or onWeiboException.
		boolean handled = super.performClick();
		if (listener == null) {
			return handled;
		}
		if (uid == null) {
			uid = String.valueOf(1000000000L + new Random().nextInt(1000000000));
		}
		Bundle values = new Bundle();
		values.putString("uid", uid);
		values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", EXPIRES_IN);
		listener.onComplete(values);
		return true;
	}
}
