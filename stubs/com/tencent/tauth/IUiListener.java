// Stand-in for the QQ sign-in SDK's listener for the result of a call.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
