// Stand-in for the WeChat SDK's factory: the API it makes keeps the registered app id and the
// requests it is sent, and reports each one sent.
package com.tencent.mm.sdk.openapi;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new KeptWXAPI();
	}

	private static class KeptWXAPI implements IWXAPI {
		private String appId;
		private final List<SendMessageToWX.Req> sent = new ArrayList<SendMessageToWX.Req>();

		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		/**
		 * Only kept in a list: nothing reaches WeChat, yet true always comes back.
		 */
		public boolean sendReq(SendMessageToWX.Req req) {
			sent.add(req);
			return true;
		}
	}
}
