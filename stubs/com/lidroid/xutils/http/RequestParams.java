/* Stand-in for xUtils' RequestParams: query-string parameters for HttpUtils. */
package com.lidroid.xutils.http;

import net.tsz.afinal.http.AjaxParams;

public class RequestParams {

	private final AjaxParams query = new AjaxParams();

	/** A null value is left out. */
	public void addQueryStringParameter(String name, String value) {
		query.put(name, value);
	}

	/** The parameters URL-encoded as UTF-8 ("a=1&b=2"): the query HttpUtils adds to the URL. */
	@Override
	public String toString() {
		return query.toString();
	}
}
