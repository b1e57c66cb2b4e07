// Stand-in for the Weibo sign-in SDK's access token, read from the Bundle a sign-in hands back.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

/**
 * Keeps only the token and its expiry; the SDK's token also keeps the uid and refresh token.
 */
public class Oauth2AccessToken {

	private final String token;
	private final long expiresTime;

	private Oauth2AccessToken(String token, long expiresTime) {
		this.token = token;
		this.expiresTime = expiresTime;
	}

	/** Returns null when the bundle holds no "access_token". "expires_in" is in seconds. */
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		if (values == null) {
			return null;
		}
		String token = values.getString("access_token");
		if (token == null || token.length() == 0) {
			return null;
		}
		long expiresTime = 0;
		String expiresIn = values.getString("expires_in");
		if (expiresIn != null) {
			try {
				expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
			} catch (NumberFormatException e) {
				expiresTime = 0;
			}
		}
		return new Oauth2AccessToken(token, expiresTime);
	}

	public boolean isSessionValid() {
		return token != null && token.length() > 0 && System.currentTimeMillis() < expiresTime;
	}
}
