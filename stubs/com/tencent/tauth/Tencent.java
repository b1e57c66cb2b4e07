// Stand-in for the QQ sign-in SDK's entry point: login completes at once with a JSONObject
// holding "appid", "scope", "openid" and "access_token".
package com.tencent.tauth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;

public class Tencent {

	// one user per process: generated at the first login, then kept
	private static String openid;

	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/**
	 * No QQ app or page opens: the listener gets a made-up openid and token at once, never onError
	 * or onCancel.
	 */
	public int login(Activity activity, String scope, IUiListener listener) {
		if (openid == null) {
			openid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		}
		Map<String, String> values = new HashMap<String, String>();
		values.put("appid", appId);
		values.put("scope", scope);
		values.put("openid", openid);
		values.put("access_token", UUID.randomUUID().toString().replace("-", ""));
		listener.onComplete(new JSONObject(values));
		return 0;
	}
}
