/*
 * Drives the settings screen and the screens it opens under Robolectric, and checks the results
 * through the app's login flag, the FinalDb tables, the intents each click starts, toasts, and
 * JPush fields read by reflection. The helpers at the top build and read shared state. logIn
 * writes a user row and sets the login flag, and users counts those rows. settings opens a new
 * SettingActivity, so each phase of a test sees the state saved by the phase before it.
 */
package com.yp.house;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import com.yp.hourse.R;
import com.yp.hourse.WebViewActivity;
import com.yp.house.main.NewLoginActivity;
import com.yp.house.main.TestActivity;
import com.yp.house.model.FavoriteModel;
import com.yp.house.model.LoginUserModel;
import com.yp.house.setting.AboutActivity;
import com.yp.house.setting.ClearAlertActivity;
import com.yp.house.setting.DistractionFree;
import com.yp.house.setting.MianzeActivity;
import com.yp.house.setting.SettingActivity;
import com.yp.house.setting.UpdateAlertActivity;
import com.yp.house.tejia.ShareAlertActivity;
import com.yp.house.tejia.XianshiActivity;

import java.io.File;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen and the screens it opens, plus the web and share screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

	/**
	 * Returns a new SettingActivity on each call; settingsLogOut opens one after each change so
	 * that a newly created screen is checked, not just an older one that was updated.
	 */
	private static SettingActivity settings() {
		return open(SettingActivity.class, new Intent(app(), SettingActivity.class));
	}

	/**
	 * Sets both the saved user row and the app's login flag, because logout is checked against
	 * both: the flag must turn false and the table must end up empty.
	 */
	private static void logIn() {
		LoginUserModel user = new LoginUserModel();
		user.setName("张三");
		user.setUid("1001");
		FinalDb.create(app()).save(user);
		app().setLoginStatus(true);
	}

	/**
	 * Counts every saved LoginUserModel row, so the logout checks expecting 0 fail on any row left
	 * behind, not only on the one logIn wrote.
	 */
	private static int users() {
		return FinalDb.create(app()).findAll(LoginUserModel.class).size();
	}

	private static String label(Activity a) {
		// A ClassCastException here means the loginStatus id no longer names a TextView.
		return ((TextView) a.findViewById(R.id.loginStatus)).getText().toString();
	}

	/** Checks that clicking the row starts the activity of that type. */
	private static void opens(Activity a, int id, Class<?> type) {
		// Compares class names rather than Class objects, since the started intent carries only
		// the component name.
		click(a, id);
		assertEquals(type.getName(), started().getComponent().getClassName());
	}

	/** The silence window the app last gave JPush: start hour/minute, end hour/minute. */
	private static int[] silenceWindow() throws Exception {
		// The order of these names fixes the array layout that silenceSwitch's expected arrays
		// follow; a renamed field throws NoSuchFieldException and fails the test.
		String[] names = {"silenceStartHour", "silenceStartMinute", "silenceEndHour", "silenceEndMinute"};
		int[] out = new int[4];
		for (int i = 0; i < 4; i++) {
			java.lang.reflect.Field f = JPushInterface.class.getDeclaredField(names[i]);
			f.setAccessible(true);
			// getInt(null) only reads a static field; an instance field, or one that is not an
			// int, throws instead.
			out[i] = f.getInt(null);
		}
		return out;
	}

	// Job 19: the login row and logout row log out; logged out, the login row opens the login screen
	@Test
	public void settingsLogOut() throws Exception {
		// Phase one: while logged in, the btn_reg row logs out instead of opening login, and the
		// label changes on the same screen without reopening it.
		logIn();
		SettingActivity a = settings();
		assertEquals("退出", label(a));
		assertTrue(shown(a.findViewById(R.id.logout_btn)));
		click(a, R.id.btn_reg);
		assertFalse(app().getLoginStatus());
		assertEquals(0, users());
		assertEquals("注册 / 登录", label(a));

		// Logging in again is needed because phase one cleared both the flag and the table;
		// without it the logout button would start hidden and this phase would check nothing.
		logIn();
		SettingActivity b = settings();
		click(b, R.id.logout_btn);
		assertFalse(app().getLoginStatus());
		assertEquals(0, users());
		// The logout button must hide on the screen that was clicked, not only on screens opened
		// later.
		assertFalse(shown(b.findViewById(R.id.logout_btn)));

		// Phase three opens a new screen while logged out, so the label and the hidden button must
		// both come from the saved state when the screen is created.
		SettingActivity c = settings();
		assertEquals("注册 / 登录", label(c));
		assertFalse(shown(c.findViewById(R.id.logout_btn)));
		click(c, R.id.btn_reg);
		Intent login = started();
		assertEquals(NewLoginActivity.class.getName(), login.getComponent().getClassName());
		// getBooleanExtra defaults to false, so this fails whether CloseMain is missing or set to
		// false.
		assertTrue(login.getBooleanExtra("CloseMain", false));
	}

	// Job 19: clearing the cache asks first; only the confirmation deletes the favourites
	@Test
	public void clearCacheAfterConfirm() throws Exception {
		// One saved favourite gives a count to watch: it must stay at 1 after cancelling and drop
		// to 0 only after confirming.
		FavoriteModel fav = new FavoriteModel();
		fav.setCt_id(1);
		fav.setC_id(101);
		FinalDb.create(app()).save(fav);
		SettingActivity a = settings();
		click(a, R.id.btn_clear);
		// The settings screen starts the confirmation for a result, so the test runs the dialog
		// itself and hands its result back through receiveResult, as the framework would.
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ClearAlertActivity.class.getName(), req.intent.getComponent().getClassName());
		ClearAlertActivity cancel = open(ClearAlertActivity.class, req.intent);
		click(cancel, R.id.alert_cancel_btn);
		assertTrue(cancel.isFinishing());
		// The cancel button's result code is passed back unchanged, whatever it is; the favourite
		// must survive and no toast may appear.
		shadowOf(a).receiveResult(req.intent, shadowOf(cancel).getResultCode(), null);
		assertEquals(1, FinalDb.create(app()).findAll(FavoriteModel.class).size());
		assertNull(toast());

		// The same request intent is reused for a second dialog, because the settings screen acts
		// only on the result it receives.
		ClearAlertActivity confirm = open(ClearAlertActivity.class, req.intent);
		click(confirm, R.id.alert_confirm_btn);
		assertTrue(confirm.isFinishing());
		// The confirm button sets result code 30. The test feeds the same 30 back and then expects
		// the table empty and the toast shown.
		assertEquals(30, shadowOf(confirm).getResultCode());
		shadowOf(a).receiveResult(req.intent, 30, null);
		assertEquals(0, FinalDb.create(app()).findAll(FavoriteModel.class).size());
		assertEquals("缓存已清除!", toast());
	}

	// Job 19: the other rows open their screens; the about screen shows the version
	@Test
	public void settingsRowsOpenScreens() throws Exception {
		// Order matters. The first four rows leave settings open, which is checked just before the
		// last row, whose click finishes the screen.
		SettingActivity a = settings();
		opens(a, R.id.btn_mianze, MianzeActivity.class);
		opens(a, R.id.btn_update, UpdateAlertActivity.class);
		opens(a, R.id.btn_silence, DistractionFree.class);
		opens(a, R.id.btn_about, AboutActivity.class);
		// The about screen is opened directly rather than from the captured intent, to check the
		// version text it shows when created.
		AboutActivity about = open(AboutActivity.class, new Intent(app(), AboutActivity.class));
		assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.about_version_code)).getText().toString());
		assertFalse(a.isFinishing());
		// Kept last because after this click the settings screen is finishing, and any later click
		// would land on a closing activity.
		opens(a, R.id.btn_xianshi, XianshiActivity.class);
		assertTrue(a.isFinishing());
	}

	// Job 20: the silence switch saves its state, sets JPush's window and opens with the saved state
	@Test
	public void silenceSwitch() throws Exception {
		// The unchecked start assumes the saved silence setting is off when the test begins.
		DistractionFree a = open(DistractionFree.class, new Intent(app(), DistractionFree.class));
		ToggleButton toggle = (ToggleButton) a.findViewById(R.id.distraction_slidingBtn);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		assertTrue(app().getSilence());
		// On: the window runs from 00:01 to 23:59. Reading JPush's own fields shows what the app
		// passed to it, not just the app's flag.
		assertArrayEquals(new int[] {0, 1, 23, 59}, silenceWindow());
		// Reopening shows that the toggle's start state comes from the saved setting rather than
		// from a default.
		DistractionFree b = open(DistractionFree.class, new Intent(app(), DistractionFree.class));
		toggle = (ToggleButton) b.findViewById(R.id.distraction_slidingBtn);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertFalse(app().getSilence());
		// Off: the window becomes 00:01 to 00:02 rather than being cleared, so turning silence off
		// still sets a window.
		assertArrayEquals(new int[] {0, 1, 0, 2}, silenceWindow());
		// A third screen checks that the off state was saved as well.
		b = open(DistractionFree.class, new Intent(app(), DistractionFree.class));
		assertFalse(((ToggleButton) b.findViewById(R.id.distraction_slidingBtn)).isChecked());
	}

	// Job 21: a newer version is offered; its download fails the package check and is deleted
	@Test
	public void updateRefusesUnsignedDownload() throws Exception {
		// The confirm panel appears asynchronously, hence the wait; the update and success panels
		// must still be hidden when it shows.
		UpdateAlertActivity a = open(UpdateAlertActivity.class, new Intent(app(), UpdateAlertActivity.class));
		waitFor(() -> shown(a.findViewById(R.id.confirm_tips_div)));
		assertFalse(shown(a.findViewById(R.id.update_tips_div)));
		assertFalse(shown(a.findViewById(R.id.success_tips_div)));
		// Confirming hides the offer and shows a dialog while the download runs.
		click(a, R.id.btn_confirm_update);
		assertFalse(shown(a.findViewById(R.id.confirm_tips_div)));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The screen finishes by itself once the download fails the check. After that the test
		// expects the toast, the dialog dismissed, new.apk gone from the cache directory and no
		// activity started.
		waitFor(a::isFinishing);
		assertEquals("安装包校验失败", toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(new File(app().getCacheDir(), "new.apk").exists());
		assertNull(started());

		// Second run: cancelling the offer must close the screen directly.
		UpdateAlertActivity b = open(UpdateAlertActivity.class, new Intent(app(), UpdateAlertActivity.class));
		waitFor(() -> shown(b.findViewById(R.id.confirm_tips_div)));
		click(b, R.id.btn_cancel_update);
		assertTrue(b.isFinishing());
	}

	// Job 27: the web screen shows the caller's title and url, the demo page and the share screen
	@Test
	public void webDemoAndShareScreens() throws Exception {
		// The title and url extras are what WebViewActivity shows and loads; the URL must reach
		// the WebView unchanged, query included.
		Intent intent = new Intent(app(), WebViewActivity.class);
		intent.putExtra("title", "新浪微博分享");
		intent.putExtra("url", "http://service.weibo.com/share/share.php?title=1&url=2");
		WebViewActivity web = open(WebViewActivity.class, intent);
		assertEquals("新浪微博分享", ((TextView) web.findViewById(R.id.titleText)).getText().toString());
		WebView view = (WebView) web.findViewById(R.id.wv_content);
		assertEquals("http://service.weibo.com/share/share.php?title=1&url=2", shadowOf(view).getLastLoadedUrl());
		assertTrue(view.getSettings().getJavaScriptEnabled());

		// TestActivity takes no extras and loads the demo page from the app's assets, also with
		// JavaScript enabled.
		TestActivity demo = open(TestActivity.class, new Intent(app(), TestActivity.class));
		WebView demoView = (WebView) demo.findViewById(R.id.wv_content);
		assertEquals("file:///android_asset/demo.html", shadowOf(demoView).getLastLoadedUrl());
		assertTrue(demoView.getSettings().getJavaScriptEnabled());

		ShareAlertActivity share = open(ShareAlertActivity.class, new Intent(app(), ShareAlertActivity.class));
		// The first child of android.R.id.content is the share layout's root. It must keep the
		// heading text view first and have exactly six children, so any change to the layout
		// breaks this count.
		ViewGroup content = (ViewGroup) ((ViewGroup) share.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("分享到", ((TextView) content.getChildAt(0)).getText().toString());
		assertEquals(6, content.getChildCount());
	}
}
