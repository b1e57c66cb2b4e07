// Stand-in for the WeChat SDK's text content of a message.
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject {

	public String text;
}
