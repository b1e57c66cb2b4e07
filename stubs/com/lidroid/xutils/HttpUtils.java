/* Stand-in for xUtils' HttpUtils: send() puts the RequestParams' query parameters in the URL's query
 * (GET and POST alike) and a POST's body parameters in its form body, and runs the request through
 * the afinal stand-in's FinalHttp. */
package com.lidroid.xutils;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class HttpUtils {

	private final FinalHttp http = new FinalHttp();

	/** cb gets onStart, then onSuccess with the reply body as result, or onFailure. */
	public void send(HttpRequest.HttpMethod method, String url, RequestParams params,
			final RequestCallBack<? super String> cb) {
		// Returns nothing, unlike xUtils' send, which returns an HttpHandler that can cancel the
		// request.
		String query = params == null ? "" : params.toString();
		if (query.length() > 0)
			url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
		AjaxCallBack<String> relay = new AjaxCallBack<String>() {
			@Override
			public void onStart() {
				cb.onStart();
			}

			@Override
			public void onSuccess(String body) {
				succeed(cb, body);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				cb.onFailure(new HttpException(strMsg, t), strMsg);
			}
		};
		if (method == HttpRequest.HttpMethod.POST)
			http.post(url, params == null ? null : params.getBodyParams(), relay);
		else
			http.get(url, null, relay);
	}

	private static <T> void succeed(RequestCallBack<T> cb, T result) {
		ResponseInfo<T> info = new ResponseInfo<T>();
		info.result = result;
		cb.onSuccess(info);
	}
}
