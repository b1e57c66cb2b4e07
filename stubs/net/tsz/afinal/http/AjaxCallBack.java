/* Stand-in for afinal's AjaxCallBack: FinalHttp's callback, every method run on the main thread. */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	public void onStart() {
	}

	/** count: the content length (-1 if unknown); current: bytes received so far. */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	/** errorNo: the HTTP status, or 0 when there was none; strMsg is never null. */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
