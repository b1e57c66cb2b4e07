// Stand-in for the WeChat SDK's message to share.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	/**
	 * Typed WXTextObject here; the SDK's field takes any IMediaObject.
	 */
	public WXTextObject mediaObject;
	public String description;
}
