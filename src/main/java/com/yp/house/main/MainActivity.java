package com.yp.house.main;

import android.app.Activity;
import android.os.Handler;

/**
 * Only its MyHandler is used elsewhere: MyApplication holds one (setHandler/getHandler) for
 * SettingActivity.
 */
public class MainActivity extends Activity {

	/**
	 * 主线程的Handler, 供其他页面发送消息
	 */
	public static class MyHandler extends Handler {
	}
}
