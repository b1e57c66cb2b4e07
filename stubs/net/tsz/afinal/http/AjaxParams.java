/* Stand-in for afinal's AjaxParams: request parameters for FinalHttp. */
package net.tsz.afinal.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class AjaxParams {

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	/** A null key or value is left out. */
	public void put(String key, String value) {
		if (key != null && value != null)
			params.put(key, value);
	}

	/** The parameters URL-encoded as UTF-8 ("a=1&b=2"): the query of a GET, the body of a POST. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		return sb.toString();
	}
}
