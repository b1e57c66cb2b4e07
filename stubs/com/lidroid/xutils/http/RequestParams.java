/* Stand-in for xUtils' RequestParams: query-string parameters, and form-body parameters for a POST. */
package com.lidroid.xutils.http;

import net.tsz.afinal.http.AjaxParams;

public class RequestParams {

	private final AjaxParams query = new AjaxParams();
	private final AjaxParams body = new AjaxParams();

	/** A null value is left out. */
	public void addQueryStringParameter(String name, String value) {
		query.put(name, value);
	}

	/** A null value is left out. */
	public void addBodyParameter(String name, String value) {
		// Strings only, unlike xUtils, which also takes files and streams as body parameters.
		body.put(name, value);
	}

	/** The form body HttpUtils sends with a POST. */
	public AjaxParams getBodyParams() {
		return body;
	}

	/** The query parameters URL-encoded as UTF-8 ("a=1&b=2"): the query HttpUtils adds to the URL. */
	@Override
	public String toString() {
		return query.toString();
	}
}
