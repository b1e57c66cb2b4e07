/* Stand-in for xUtils' ResponseInfo: what HttpUtils hands to onSuccess. */
package com.lidroid.xutils.http;

/**
 * Only result here; xUtils' ResponseInfo also has the status code and headers.
 */
public class ResponseInfo<T> {

	/** The reply body. */
	public T result;
}
