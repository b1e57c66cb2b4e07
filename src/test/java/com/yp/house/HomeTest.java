/*
 * Robolectric tests for the home screen New_Nav and the screens it leads to: the banner pager with
 * its dots, the unread badges and tiles, the login tile, QR scanning through CaptureActivity,
 * XianshiActivity's countdown and the TejiaActivity tabs. Banner and item data come from the local
 * backend at PORT. The unread counts and login flags live on the app object, and the login record
 * in FinalDb. Tests watch activity starts through next and started, and drive lifecycles with an
 * ActivityController where pause, resume or destroy matter. The QR test builds camera frames
 * itself and feeds them to the shadow camera's preview callback.
 */
package com.yp.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.yp.hourse.R;
import com.yp.house.main.CaptureActivity;
import com.yp.house.main.NewLoginActivity;
import com.yp.house.main.New_Nav;
import com.yp.house.main.SerializableMap;
import com.yp.house.model.LoginUserModel;
import com.yp.house.setting.SettingActivity;
import com.yp.house.tejia.DetailActivity;
import com.yp.house.tejia.TehuiActivity;
import com.yp.house.tejia.TejiaActivity;
import com.yp.house.tejia.XianshiActivity;

import java.util.Arrays;
import java.util.Map;
import java.util.Timer;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The home screen: banners, badges and tiles, QR scan, the countdown and the tabs screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

	private static Intent home() {
		return new Intent(app(), New_Nav.class);
	}

	/** Waits for the next started activity. */
	private static Intent next() throws Exception {
		final Intent[] next = new Intent[1];
		// A one-slot array lets the lambda keep the intent it was handed.
		waitFor(() -> (next[0] = started()) != null);
		return next[0];
	}

	/**
	 * Fails unless the intent opens DetailActivity, then returns the item map it carries.
	 */
	private static Map<String, Object> item(Intent detail) {
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		return ((SerializableMap) detail.getSerializableExtra("map")).getMap();
	}

	/**
	 * Dots are sized by layout width: the current page's dot is 40 and the others 20.
	 */
	private static int width(LinearLayout dots, int i) {
		return dots.getChildAt(i).getLayoutParams().width;
	}

	// Job 2: bt=1 banners with dots and text; a null-url page opens its item, an http one a browser.
	@Test
	public void bannersOpenItemOrUrl() throws Exception {
		final New_Nav nav = open(New_Nav.class, home());
		// The banner pager appears only once the banners have loaded, so the test waits for it.
		waitFor(() -> nav.findViewById(R.id.imagelist_xianshi) != null);
		ViewPager pager = (ViewPager) nav.findViewById(R.id.imagelist_xianshi);
		LinearLayout dots = (LinearLayout) nav.findViewById(R.id.imagelist_num_xianshi);
		TextView desc = (TextView) nav.findViewById(R.id.image_desc);
		// Four bt=1 banners give four pages and four dots, and the text starts as page 0's
		// description.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, dots.getChildCount());
		assertEquals("阳光花园 限时特价", desc.getText().toString());
		assertEquals(40, width(dots, 0));
		assertEquals(20, width(dots, 2));

		((View) pager.getAdapter().instantiateItem(pager, 0)).performClick();
		// Page 0 has no url, so its click opens the item's detail; the map holds ids as strings.
		Map<String, Object> item = item(next());
		assertEquals("1", item.get("ct_id"));
		assertEquals("101", item.get("c_id"));
		assertEquals("阳光花园 3室2厅", item.get("title"));
		// Any wait dialog shown while loading must be closed by now.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Moving to page 2 changes the description and moves the wide dot from index 0 to index 2.
		pager.setCurrentItem(2);
		assertEquals("江景大平层 火热预约", desc.getText().toString());
		assertEquals(20, width(dots, 0));
		assertEquals(40, width(dots, 2));
		((View) pager.getAdapter().instantiateItem(pager, 2)).performClick();
		// Page 2 has an http url, so its click starts an ACTION_VIEW intent with that url instead
		// of a detail.
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:" + PORT + "/api/detail?ct=3&c=301", view.getDataString());
	}

	// Job 3: badges show the stored unread counts; each tile zeroes its count and opens its screen.
	@Test
	public void badgesAndTiles() throws Exception {
		// The counts 1 to 6 are stored before the screen is built, so the badges show them from
		// the start.
		app().setUnReadXianShi(1);
		app().setUnReadTeHui(2);
		app().setUnReadJingXi(3);
		app().setUnReadNews(4);
		app().setUnReadMarket(5);
		app().setUnRead315(6);
		// The controller is kept so each tile can be followed by a pause and a resume.
		ActivityController<New_Nav> c = Robolectric.buildActivity(New_Nav.class, home()).setup();
		New_Nav nav = c.get();
		// Each pair is a tile id and the id of its badge, in the order the counts were set.
		int[][] tiles = { { R.id.nav_xianshi, R.id.xianshi_count }, { R.id.nav_tehui, R.id.tehui_count },
				{ R.id.nav_jingxi, R.id.jingxi_count }, { R.id.nav_news, R.id.news_count },
				{ R.id.nav_market, R.id.market_count }, { R.id.nav_315, R.id.city_count } };
		for (int i = 0; i < tiles.length; i++) {
			TextView badge = (TextView) nav.findViewById(tiles[i][1]);
			assertTrue(shown(badge));
			assertEquals(String.valueOf(i + 1), badge.getText().toString());
			click(nav, tiles[i][0]);
			Intent next = started();
			// The first tile opens XianshiActivity and the others TehuiActivity, each with type
			// i+1.
			assertEquals((i == 0 ? XianshiActivity.class : TehuiActivity.class).getName(),
					next.getComponent().getClassName());
			assertEquals(i + 1, next.getIntExtra("type", 1));
			// The badge is only checked after the screen resumes, and it must then be INVISIBLE,
			// not GONE.
			c.pause().resume();
			assertEquals(View.INVISIBLE, badge.getVisibility());
		}
		// All six counts are zero by now.
		assertEquals(0, app().getUnReadAllCount());
		click(nav, R.id.nav_fav);
		// The favourites tile opens the list with type 7.
		assertEquals(7, started().getIntExtra("type", 0));
		click(nav, R.id.nav_setting);
		assertEquals(SettingActivity.class.getName(), started().getComponent().getClassName());
	}

	// Job 3: the login tile opens the login screen when logged out, and logs out when logged in.
	@Test
	public void loginTileLogsInOrOut() throws Exception {
		New_Nav nav = open(New_Nav.class, home());
		click(nav, R.id.nav_login);
		Intent login = started();
		assertEquals(NewLoginActivity.class.getName(), login.getComponent().getClassName());
		// CloseMain is true on the login intent.
		assertTrue(login.getBooleanExtra("CloseMain", false));

		// A saved login record plus the login flag make the tile read "退出"; tapping it clears
		// both.
		LoginUserModel user = new LoginUserModel();
		user.setUid("1001");
		FinalDb db = FinalDb.create(app());
		db.save(user);
		app().setLoginStatus(true);
		nav = open(New_Nav.class, home());
		TextView label = (TextView) nav.findViewById(R.id.loginStatus);
		assertEquals("退出", label.getText().toString());
		click(nav, R.id.nav_login);
		assertFalse(app().getLoginStatus());
		assertTrue(db.findAll(LoginUserModel.class).isEmpty());
		assertEquals("登录", label.getText().toString());
		// Logging out starts no screen.
		assertNull(started());
	}

	/** An NV21 frame of the preview size with the QR code of text, or a blank one for null. */
	private static byte[] frame(String text, int w, int h) throws Exception {
		// An NV21 frame is w*h luma bytes plus w*h/2 chroma bytes; 640x480 gives 460800.
		// Everything starts at 255.
		byte[] f = new byte[w * h * 3 / 2];
		Arrays.fill(f, (byte) 255);
		if (text != null) {
			// The code is drawn h by h into the luma plane and centred across the width with
			// offset (w-h)/2; with w 640 and h 480 that is 80.
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, h, h);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < h; x++)
					if (m.get(x, y))
						f[y * w + x + (w - h) / 2] = 0;
		}
		return f;
	}

	// Job 4: the scan tile's camera decodes the item's QR code and home opens that item.
	@Test
	public void qrScanOpensItem() throws Exception {
		New_Nav nav = open(New_Nav.class, home());
		// Scanning starts CaptureActivity for a result.
		click(nav, R.id.nav_saoyisao);
		ShadowActivity.IntentForResult scan = shadowOf(nav).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		// Result code 20 for an item id the backend lacks (999) shows "内容不存在" and starts a new
		// scan.
		shadowOf(nav).receiveResult(scan.intent, 20, new Intent().putExtra("ct_id", 2).putExtra("c_id", 999));
		waitForToast("内容不存在");
		assertEquals(CaptureActivity.class.getName(), started().getComponent().getClassName());
		CaptureActivity capture = open(CaptureActivity.class, scan.intent);
		// The preview size of the activity's camera sets the frame size, and h is the smaller side
		// so the code fits.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = Math.min(size.width, size.height);
		// None of these may finish the scan: a blank frame, plain text, and a url with c but no
		// ct.
		for (String other : new String[] { null, "hello", "http://127.0.0.1/x?c=203" }) {
			shadowOf(camera).invokePreviewCallback(frame(other, w, h));
			assertFalse(capture.isFinishing());
		}
		// A url with both ct and c finishes the scan with result code 20 and both ids as int
		// extras.
		shadowOf(camera).invokePreviewCallback(frame("http://127.0.0.1/x?ct=2&c=203", w, h));
		assertTrue(capture.isFinishing());
		assertEquals(20, shadowOf(capture).getResultCode());
		Intent result = shadowOf(capture).getResultIntent();
		assertEquals(2, result.getIntExtra("ct_id", 0));
		assertEquals(203, result.getIntExtra("c_id", 0));

		// Feeding that result back to home opens the detail for category 2, item 203.
		shadowOf(nav).receiveResult(scan.intent, 20, result);
		Map<String, Object> item = item(next());
		assertEquals("2", item.get("ct_id"));
		assertEquals("203", item.get("c_id"));
	}

	// Job 5: the countdown shows the time left to the bt=2 end; its picture opens the type 1 list.
	@Test
	public void countdownShowsTimeLeft() throws Exception {
		// The controller is kept so the screen can be destroyed later.
		ActivityController<XianshiActivity> c = Robolectric.buildActivity(XianshiActivity.class, new Intent(app(), XianshiActivity.class)).setup();
		final XianshiActivity x = c.get();
		final TextView day = (TextView) x.findViewById(R.id.d_day);
		// The day field starts as "00:"; the wait ends once the first countdown value arrives.
		waitFor(() -> !"00:".equals(day.getText().toString()));
		long left = 0;
		for (int id : new int[] { R.id.d_day, R.id.d_hour, R.id.d_min, R.id.d_second }) {
			String t = ((TextView) x.findViewById(id)).getText().toString();
			assertTrue(t, t.matches(id == R.id.d_second ? "\\d\\d" : "\\d\\d:"));
			// Folds the fields into seconds: day times 24 plus hours, then times 60 twice. Fields
			// "02:", "23:", "59:", "30" give 2, 71, 4319, then 259170.
			left = left * (id == R.id.d_hour ? 24 : 60) + Integer.parseInt(t.replace(":", ""));
		}
		// The bt=2 deadline is about three days ahead: at most 259200 seconds left, with 30
		// seconds allowed for loading.
		assertTrue("left " + left, left > 3 * 86400 - 30 && left <= 3 * 86400);

		// The picture opens the type 1 list and closes the countdown screen.
		click(x, R.id.time_bg);
		Intent next = started();
		assertEquals(TehuiActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("type", 0));
		assertTrue(x.isFinishing());
		// the countdown stops with the screen; a deadline passed shows zeros and stops too
		c.destroy();
		// Destroying the screen cancels its Timer, and java.util.Timer throws
		// IllegalStateException when asked to schedule on a cancelled timer.
		Timer timer = ReflectionHelpers.getField(x, "timer");
		assertThrows(IllegalStateException.class, () -> timer.schedule(x.new CountdownTask(), 0));
		XianshiActivity.CountdownTask past = x.new CountdownTask();
		// The time is in seconds, set 100000 seconds in the past.
		past.setTime(System.currentTimeMillis() / 1000 - 100000);
		new Timer().schedule(past, 0, 1000);
		waitFor(() -> "00:".equals(day.getText().toString()));
		assertEquals("00", ((TextView) x.findViewById(R.id.d_second)).getText().toString());
		// cancel returns false, so the task had already cancelled itself after showing zeros.
		assertFalse(past.cancel());
	}

	// Job 23: the tabs screen's radio buttons switch the tab and the title.
	@Test
	public void tabsSwitchWithRadioButtons() throws Exception {
		TejiaActivity t = open(TejiaActivity.class, new Intent(app(), TejiaActivity.class));
		TextView title = (TextView) t.findViewById(R.id.title);
		int[] radios = { R.id.radio_tehui, R.id.radio_jingxi, R.id.radio_news, R.id.radio_xianshi };
		int[] titles = { R.string.tehui, R.string.jingxi, R.string.shichangzixun, R.string.xianshi };
		for (int i = 0; i < radios.length; i++) {
			t.findViewById(radios[i]).performClick();
			assertEquals(t.getString(titles[i]), title.getText().toString());
			// Tab index is (i+1)%4: tehui 1, jingxi 2, news 3, and xianshi goes back to 0.
			assertEquals((i + 1) % 4, t.getTabHost().getCurrentTab());
		}
	}
}
