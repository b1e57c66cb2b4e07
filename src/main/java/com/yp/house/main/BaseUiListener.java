/*
 * Adapts the QQ SDK's IUiListener so that subclasses override only doComplete; errors and cancels
 * do nothing.
 */
package com.yp.house.main;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ登录回调基类: the completed response (a JSONObject) is handed to doComplete, which subclasses
 * override.
 */
public class BaseUiListener implements IUiListener {

	@Override
	public void onComplete(Object response) {
		// The response must be a JSONObject, or the cast throws ClassCastException.
		doComplete((JSONObject) response);
	}

	/**
	 * 登录完成, 子类处理返回的数据
	 */
	protected void doComplete(JSONObject values) {
	}

	@Override
	public void onError(UiError e) {
	}

	@Override
	public void onCancel() {
	}
}
