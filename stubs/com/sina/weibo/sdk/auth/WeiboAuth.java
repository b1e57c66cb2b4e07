// Stand-in for the Weibo sign-in SDK's WeiboAuth: only holds the AuthInfo the login button is given.
package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * No methods here; the SDK's WeiboAuth can start a sign-in itself.
 */
public class WeiboAuth {

	public static class AuthInfo {
		private final String appKey;
		private final String redirectUrl;
		private final String scope;

		public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
			this.appKey = appKey;
			this.redirectUrl = redirectUrl;
			this.scope = scope;
		}
	}
}
