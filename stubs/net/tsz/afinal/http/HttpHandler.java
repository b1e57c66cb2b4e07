/* Stand-in for afinal's HttpHandler: the handle FinalHttp.download returns. */
package net.tsz.afinal.http;

public interface HttpHandler {

	/** Ends the download; the callback gets onFailure with "user stop download thread". */
	void stop();
}
