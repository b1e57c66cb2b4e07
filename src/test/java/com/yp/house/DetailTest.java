/*
 * Robolectric tests that drive the detail screen and the screens it opens, against the local
 * backend at PORT and the app's own FinalDb store. Every item is reached the way a user reaches
 * it: detailIntent opens a category list, clicks a row and takes the DetailActivity intent that
 * click starts. In the backend's data, row n of category ct has item id 100*ct+n+1. Tests share
 * the app's login flags, the favourites table and the backend's records, so login registers a
 * fresh user each time and comment texts carry a nanoTime suffix. Some tests swap an activity's
 * HTTP field by reflection to fake failed or odd replies, then put a plain client back.
 */
package com.yp.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.yp.hourse.R;
import com.yp.hourse.WebViewActivity;
import com.yp.house.geren.GerenActivity;
import com.yp.house.main.SerializableMap;
import com.yp.house.main.UpdateInfoActivity;
import com.yp.house.model.FavoriteModel;
import com.yp.house.model.ListItemModel;
import com.yp.house.setting.LoginAlertActivity;
import com.yp.house.tejia.CommentListActivity;
import com.yp.house.tejia.DetailActivity;
import com.yp.house.tejia.SumbitCommentActivity;
import com.yp.house.tejia.TehuiActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The detail page and what it leads to: favourites, bookings, comments, sharing and calls.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailTest extends AppTest {

	// Job 8: title and bottom buttons per category; a visit is recorded once.
	@Test
	public void detailShowsTitleAndButtonsPerCategoryAndRecordsVisitOnce() throws Exception {
		// Indexed by ct-1, so category 1 expects the first title and category 6 the last.
		String[] titles = {"限时抢房", "特惠楼盘", "惊喜房源", "最新资讯", "市场导航", "楼市315"};
		for (int ct = 1; ct <= 6; ct++) {
			DetailActivity d = open(DetailActivity.class, detailIntent(ct, 0));
			assertEquals(titles[ct - 1], text(d, R.id.titleText));
			// Only category 1 shows bottom_btn_1, and only categories 2 and 3 show bottom_btn_2;
			// category 4, for example, expects both hidden.
			assertEquals(ct == 1, shown(d.findViewById(R.id.bottom_btn_1)));
			assertEquals(ct == 2 || ct == 3, shown(d.findViewById(R.id.bottom_btn_2)));
		}
		// Row 1 of category 3 is item 302. Opening its detail twice must still leave a single
		// visit record for that pair.
		Intent i = detailIntent(3, 1);
		open(DetailActivity.class, i);
		open(DetailActivity.class, i);
		assertEquals(1, FinalDb.create(app()).findAllByWhere(ListItemModel.class, "cid=302 and ctid=3").size());
	}

	// Job 8: the favourite toggle saves and deletes the item, shows its state and tells the favourites list.
	@Test
	public void favouriteToggleSavesAndDeletesItem() throws Exception {
		// The favourites screen is opened before the toggle is used; the message the toggle posts
		// to the app's fav handler is checked below.
		open(GerenActivity.class, new Intent());
		Intent i = detailIntent(2, 0);
		// The map the detail was started with is what the saved FavoriteModel must copy field by
		// field.
		Map<String, Object> m = ((SerializableMap) i.getSerializableExtra("map")).getMap();
		ImageView fav = open(DetailActivity.class, i).findViewById(R.id.fav_menu);
		// detail_menu_1 is the not-saved icon and detail_menu_1_1 the saved one; icon compares the
		// resource the drawable was created from.
		assertEquals(R.drawable.detail_menu_1, icon(fav));
		fav.performClick();
		assertTrue(app().getFavHandler().hasMessages(1));
		assertEquals(R.drawable.detail_menu_1_1, icon(fav));
		List<FavoriteModel> saved = FinalDb.create(app()).findAll(FavoriteModel.class);
		assertEquals(1, saved.size());
		FavoriteModel f = saved.get(0);
		// Category 2, row 0, so the item id is 201.
		assertEquals(2, f.getCt_id());
		assertEquals(201, f.getC_id());
		assertEquals(m.get("title"), f.getTitle());
		assertEquals(m.get("tel"), f.getTel());
		// The map key here is "into", and it lands in the model's intro field.
		assertEquals(m.get("into"), f.getIntro());
		assertEquals(m.get("smallimg"), f.getSmallimg());
		assertEquals(m.get("bespeak_total"), f.getBespeak_total());
		// The first message is left to be handled before reopening, so the hasMessages check after
		// the second click can only pass on a new message.
		waitFor(() -> !app().getFavHandler().hasMessages(1));

		// A fresh detail for the same item reads the saved state and starts with the saved icon.
		fav = open(DetailActivity.class, i).findViewById(R.id.fav_menu);
		assertEquals(R.drawable.detail_menu_1_1, icon(fav));
		fav.performClick();
		assertTrue(app().getFavHandler().hasMessages(1));
		assertEquals(R.drawable.detail_menu_1, icon(fav));
		// The second click deletes the row, leaving the table empty.
		assertEquals(0, FinalDb.create(app()).findAll(FavoriteModel.class).size());
	}

	// Job 9: booking asks a logged-out user to log in, else goes through UpdateInfoActivity once.
	@Test
	public void bookingNeedsLoginAndSubmitsOnce() throws Exception {
		// Category 1, row 2 is item 103. While logged out, bottom_btn_1 starts a login alert of
		// type 1, and category 2's viewhouse_btn starts one of type 2.
		DetailActivity d = open(DetailActivity.class, detailIntent(1, 2));
		click(d, R.id.bottom_btn_1);
		assertLoginAlert(next(), 1);
		click(open(DetailActivity.class, detailIntent(2, 2)), R.id.viewhouse_btn);
		assertLoginAlert(next(), 2);

		login("李四");
		// a reply that is no JSON (here a page) closes the wait and opens nothing
		ReflectionHelpers.setField(d, "http", new HttpUtils() {
			public void send(HttpRequest.HttpMethod m, String url, RequestParams p, RequestCallBack<? super String> cb) {
				super.send(m, url.replace("validatebespeak", "detail"), p, cb);
			}
		});
		click(d, R.id.bottom_btn_1);
		// The wait dialog must close even though the reply cannot be parsed.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(started());
		// A plain HttpUtils restores the real booking check.
		ReflectionHelpers.setField(d, "http", new HttpUtils());
		click(d, R.id.bottom_btn_1);
		Intent u = next();
		assertEquals(UpdateInfoActivity.class.getName(), u.getComponent().getClassName());
		// Booking passes type 1 and the item's category and id as int extras: 1 and 103.
		assertEquals(1, u.getIntExtra("type", 0));
		assertEquals(1, u.getIntExtra("ct", 0));
		assertEquals(103, u.getIntExtra("c", 0));
		UpdateInfoActivity f = open(UpdateInfoActivity.class, u);
		type(f, R.id.input_name, "李四");
		type(f, R.id.input_mobile, mobile());
		// code asks for a code while the mobile above is already typed, so the code belongs to
		// that number.
		type(f, R.id.input_validecode, code(f));
		type(f, R.id.input_id, "330102199001011234");
		click(f, R.id.submit_btn);
		waitFor(f::isFinishing);
		// A completed submission finishes the form with result code 21.
		assertEquals(21, shadowOf(f).getResultCode());

		// A second booking by the same user for the same item is refused with a toast and opens
		// nothing.
		click(d, R.id.bottom_btn_1);
		waitForToast("您已经提交过了，请勿重复提交！");
		assertNull(started());
	}

	// Job 9: UpdateInfoActivity checks name, mobile, code and id card in that order.
	@Test
	public void updateInfoChecksFieldsInOrder() throws Exception {
		// Started directly with type 2 for item 303 of category 3; no user is logged in.
		UpdateInfoActivity f = open(UpdateInfoActivity.class, new Intent(app(), UpdateInfoActivity.class)
				.putExtra("type", 2).putExtra("ct", 3).putExtra("c", 303));
		// Asking for a code with no mobile typed is refused before anything is sent.
		click(f, R.id.getValicode);
		assertEquals("请填写手机号码", toast());
		click(f, R.id.submit_btn);
		assertEquals("请输入您的姓名", toast());
		type(f, R.id.input_name, "周八");
		click(f, R.id.submit_btn);
		assertEquals("请输入您的手机号码", toast());
		String m = mobile();
		type(f, R.id.input_mobile, m);
		// A code that was never requested fails the code check.
		type(f, R.id.input_validecode, "1234");
		click(f, R.id.submit_btn);
		assertEquals("请输入正确的验证码!", toast());
		String code = code(f);
		// The real code with an extra digit also fails.
		type(f, R.id.input_validecode, code + "0");
		click(f, R.id.submit_btn);
		assertEquals("请输入正确的验证码!", toast());
		type(f, R.id.input_validecode, code);
		// The right code typed with a different mobile still fails, so a code only counts for the
		// number it was sent to.
		type(f, R.id.input_mobile, mobile());
		click(f, R.id.submit_btn);
		assertEquals("请输入正确的验证码!", toast());
		// With the original mobile back, the code passes and the empty id card is the next check.
		type(f, R.id.input_mobile, m);
		click(f, R.id.submit_btn);
		assertEquals("请输入您的身份证号码", toast());
		// Every submit so far was refused, so the form is still open.
		assertFalse(f.isFinishing());
	}

	// Job 10: the comment list shows the item's comments newest first with masked names, or says there are none.
	@Test
	public void commentListShowsNewestFirstOrNone() throws Exception {
		// The nanoTime suffixes keep these texts distinct from comments left by earlier runs on
		// the same backend.
		String uid = login("王小明"), first = "第一条" + System.nanoTime(), second = "第二条" + System.nanoTime();
		// Comments are posted straight to the backend, not through the app's comment form.
		backend("submitcomment", "u=" + uid + "&ct=3&c=305&cm=" + URLEncoder.encode(first, "UTF-8"));
		backend("submitcomment", "u=" + uid + "&ct=3&c=305&cm=" + URLEncoder.encode(second, "UTF-8"));
		// Category 3, row 4 is item 305, the item the two comments were posted to.
		final ListView lv = commentList(detailIntent(3, 4));
		waitFor(() -> rows(lv) >= 2);
		assertEquals(second, text(row(lv, 0), R.id.comment));
		// The name shows its first character followed by "**".
		assertEquals("王**", text(row(lv, 0), R.id.name));
		// The date starts as yyyy-MM-dd; whatever follows is not checked.
		assertTrue(text(row(lv, 0), R.id.date).matches("\\d{4}-\\d\\d-\\d\\d.*"));
		assertEquals(first, text(row(lv, 1), R.id.comment));
		// a refresh lays out at once; after a failed and an unparsable reply a nameless row shows, then all again
		CommentListActivity a = (CommentListActivity) lv.getContext();
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.listview);
		// The library keeps the listener in a private field; reading it lets the test start a
		// refresh without a pull gesture.
		PullToRefreshBase.OnRefreshListener<ListView> refresh = ReflectionHelpers.getField(ptr, "mOnRefreshListener");
		// The count before refreshing, which a good refresh must restore.
		final int n = rows(lv);
		// Gives the list a real size first, so the refresh runs on a laid-out list and the
		// relayout at a new height comes while the reply is pending.
		lv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		refresh.onRefresh(ptr);
		lv.layout(0, 0, 480, 700);
		waitFor(() -> rows(lv) == n);
		// In turn: a timeout failure (null body), an HTML page that is no JSON, then a one-row
		// JSON reply whose name is empty.
		for (String body : new String[] {null, "<html></html>", "{\"rows\":[{\"name\":\"\",\"createdateline\":\"2014-06-01\",\"comment\":\"好\"}],\"total\":1}"}) {
			answer(a, body);
			refresh.onRefresh(ptr);
		}
		// Only the last reply's single row is left.
		assertEquals(1, rows(lv));
		// An empty name is masked to "**" alone.
		assertEquals("**", text(row(lv, 0), R.id.name));
		// A plain FinalHttp sends the next refresh to the backend again.
		ReflectionHelpers.setField(a, "fh", new FinalHttp());
		refresh.onRefresh(ptr);
		waitFor(() -> rows(lv) == n);

		// Category 5, row 3 is item 503, which has no comments. The no-comments text sits in the
		// footer, which rows does not count.
		final ListView none = commentList(detailIntent(5, 3));
		waitFor(() -> "暂时还没有评论！".equals(text(row(none, 0), R.id.footerview_btn)));
		assertEquals(0, rows(none));
	}

	// Job 11: commenting asks a logged-out user to log in, refuses blank text and posts the comment.
	@Test
	public void submitCommentNeedsLoginTextAndShowsInList() throws Exception {
		// Category 1, row 4 is item 105; the same intent later opens its comment list.
		Intent i = detailIntent(1, 4);
		DetailActivity d = open(DetailActivity.class, i);
		click(d, R.id.submit_menu);
		// Commenting while logged out starts a login alert of type 3.
		assertLoginAlert(next(), 3);
		login("赵六");
		click(d, R.id.submit_menu);
		Intent s = next();
		assertEquals(SumbitCommentActivity.class.getName(), s.getComponent().getClassName());
		// Unlike the booking form's int extras, the comment form gets the category and item id as
		// strings.
		assertEquals("1", s.getStringExtra("ct"));
		assertEquals("105", s.getStringExtra("c"));
		SumbitCommentActivity c = open(SumbitCommentActivity.class, s);
		// Text of spaces alone counts as empty.
		type(c, R.id.edit_text, "  ");
		click(c, R.id.btnSubmit);
		assertEquals("评论内容不能为空!", toast());
		assertFalse(c.isFinishing());
		final String text = "交通方便" + System.nanoTime();
		type(c, R.id.edit_text, text);
		click(c, R.id.btnSubmit);
		// The form finishes as soon as it posts; the success toast comes after.
		assertTrue(c.isFinishing());
		waitForToast("提交评论成功,请耐心等待审核!");
		// The new comment shows as row 0, since the list is newest first.
		final ListView lv = commentList(i);
		waitFor(() -> rows(lv) > 0 && text.equals(text(row(lv, 0), R.id.comment)));

		// Posting with the backend stopped must never show the success toast. The finally block
		// restarts the backend so later tests still have it.
		SumbitCommentActivity failed = open(SumbitCommentActivity.class, s);
		type(failed, R.id.edit_text, text);
		BackendServer.stop(PORT);
		try {
			click(failed, R.id.btnSubmit);
			waitFor(() -> !"提交评论成功,请耐心等待审核!".equals(toast()));
		} finally {
			BackendServer.start(PORT);
		}
	}

	// Job 12: the share panel opens and closes, WeChat gets the request, the sites open in a web view.
	@Test
	public void shareButtons() throws Exception {
		// Category 4, row 0.
		Intent i = detailIntent(4, 0);
		DetailActivity d = open(DetailActivity.class, i);
		View panel = d.findViewById(R.id.share_layout);
		assertFalse(shown(panel));
		click(d, R.id.share_menu);
		assertTrue(shown(panel));
		// Each entry holds the button id, the title WebViewActivity gets, and the start of its
		// url.
		Object[][] sites = {{R.id.share_sina, "新浪微博分享", "http://service.weibo.com/share/"},
				{R.id.share_tencent, "QQ分享", "http://share.v.t.qq.com/"},
				{R.id.share_renren, "人人分享", "http://widget.renren.com/dialog/share"}};
		for (Object[] site : sites) {
			click(d, (Integer) site[0]);
			Intent w = next();
			assertEquals(WebViewActivity.class.getName(), w.getComponent().getClassName());
			assertEquals(site[1], w.getStringExtra("title"));
			assertTrue(w.getStringExtra("url").startsWith((String) site[2]));
		}
		// Cancel hides the panel but keeps the detail open.
		click(d, R.id.cancelShare_btn);
		assertFalse(shown(panel));
		assertFalse(d.isFinishing());

		// Each WeChat button finishes the detail, so a fresh one is opened for the second.
		click(d, R.id.share_wx);
		// share_wx sends to a chat session and share_wx2 to the timeline.
		assertEquals(SendMessageToWX.Req.WXSceneSession, wxSent(d).scene);
		assertTrue(d.isFinishing());
		d = open(DetailActivity.class, i);
		click(d, R.id.share_wx2);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, wxSent(d).scene);
		assertTrue(d.isFinishing());
	}

	// Job 13: a row's call button and the detail's call button confirm, dial and record the call.
	@Test
	public void callConfirmationDialsAndRecords() throws Exception {
		final String uid = login("孙七");
		// Category 2 list; row 1 is item 202.
		TehuiActivity t = open(TehuiActivity.class, new Intent(app(), TehuiActivity.class).putExtra("type", 2));
		final ListView lv = listOf(t);
		waitFor(() -> rows(lv) > 1);
		// performClick returns true only if a click listener handled the tap.
		assertTrue(row(lv, 1).findViewById(R.id.callPhone).performClick());
		Intent a = next();
		assertCallAlert(a);
		LoginAlertActivity l = open(LoginAlertActivity.class, a);
		// A call alert shows the tips area, not the login form.
		assertTrue(shown(l.findViewById(R.id.tips_div)));
		assertFalse(shown(l.findViewById(R.id.login_div)));
		click(l, R.id.alert_confirm_btn);
		Intent call = next();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dial intent's data is "tel:" followed by the alert's tel extra.
		assertEquals("tel:0571-88882002", call.getDataString());
		assertTrue(l.isFinishing());
		// The backend records each call with the user id, category and item id as strings.
		waitFor(() -> BackendServer.calls(PORT).stream().anyMatch(c -> uid.equals(c.get("u"))
				&& "2".equals(c.get("ct")) && "202".equals(c.get("c"))));

		// Category 2, row 1 is the same item 202 whose row was called above.
		DetailActivity d = open(DetailActivity.class, detailIntent(2, 1));
		click(d, R.id.yuyue_btn2);
		assertCallAlert(next());
		// Once logged out, the call button starts a type 1 login alert and passes no number.
		app().setLoginStatus(false);
		click(d, R.id.yuyue_btn2);
		Intent out = next();
		assertLoginAlert(out, 1);
		assertFalse(out.hasExtra("tel"));
	}

	/**
	 * Every value here belongs to item 202 of category 2.
	 */
	private static void assertCallAlert(Intent a) {
		assertEquals(LoginAlertActivity.class.getName(), a.getComponent().getClassName());
		assertEquals("0571-88882002", a.getStringExtra("tel"));
		assertEquals("2", a.getStringExtra("ctid"));
		assertEquals("202", a.getStringExtra("cid"));
	}

	/**
	 * The type tells the alerts apart: 1 for booking or calling, 2 for viewhouse_btn, 3 for
	 * commenting.
	 */
	private static void assertLoginAlert(Intent a, int type) {
		assertEquals(LoginAlertActivity.class.getName(), a.getComponent().getClassName());
		assertEquals(type, a.getIntExtra("type", 0));
	}

	/** The intent TehuiActivity builds when row n of category ct is clicked. */
	private static Intent detailIntent(int ct, int n) throws Exception {
		final ListView lv = listOf(open(TehuiActivity.class, new Intent(app(), TehuiActivity.class).putExtra("type", ct)));
		// Waits until row n exists, so n must be below the number of rows the backend serves.
		waitFor(() -> rows(lv) > n);
		// The list position counts header views as well, while the id argument is the plain data
		// index n.
		lv.performItemClick(null, lv.getHeaderViewsCount() + n, n);
		return next();
	}

	/** Has the comment list's next requests answered with body, or failed when body is null. */
	private static void answer(CommentListActivity a, final String body) {
		// The fake calls the callback straight from post, so each reply is handled before
		// onRefresh returns.
		ReflectionHelpers.setField(a, "fh", new FinalHttp() {
			public void post(String url, AjaxParams params, AjaxCallBack<? super String> cb) {
				if (body == null)
					cb.onFailure(new SocketTimeoutException(), 0, "connection time out");
				else
					cb.onSuccess(body);
			}
		});
	}

	/** Opens the detail and its comment list, and returns the list. */
	private static ListView commentList(Intent detail) throws Exception {
		click(open(DetailActivity.class, detail), R.id.commentlist_menu);
		return listOf(open(CommentListActivity.class, next()));
	}

	private static ListView listOf(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.listview)).getRefreshableView();
	}

	private static int rows(ListView lv) {
		// Only data rows are counted; pull-to-refresh headers and the footer are left out.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** Row i of the list's data, or its footer just after the data. */
	private static View row(ListView lv, int i) {
		// A null convertView makes the adapter build a fresh view every time. An index equal to
		// rows gives the footer.
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	private static Intent next() throws Exception {
		// A one-slot array, because the lambda cannot assign a local variable.
		final Intent[] got = new Intent[1];
		waitFor(() -> (got[0] = started()) != null);
		return got[0];
	}

	private static String text(Object parent, int id) {
		// Works for an activity or a view; either way the found view must be a TextView.
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static int icon(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private static String mobile() {
		// "139" plus nanoTime mod 100000000 padded to eight digits; a nanoTime ending in 12345
		// gives "13900012345".
		return "139" + String.format("%08d", System.nanoTime() % 100000000);
	}

	/** Asks for a verification code and returns the one the toast shows. */
	private static String code(Activity f) throws Exception {
		// The test build shows the code in a toast after this prefix; the rest of the toast is the
		// code.
		String prefix = "(测试版本才显示)验证码:";
		click(f, R.id.getValicode);
		waitFor(() -> toast() != null && toast().startsWith(prefix));
		return toast().substring(prefix.length());
	}

	/** Registers a fresh user and logs them in; returns the user id. */
	private static String login(String name) throws Exception {
		// The backend's register reply carries the new id as u_id. The app's login flags are then
		// set directly, skipping the login screen.
		String uid = backend("register", "p=pw&m=" + mobile() + "&n=" + URLEncoder.encode(name, "UTF-8")).getString("u_id");
		app().setLoginStatus(true);
		app().setLoginUID(uid);
		return uid;
	}

	private static JSONObject backend(String api, String query) throws Exception {
		// try-with-resources closes the stream; the reply must be a JSON object or the constructor
		// throws.
		try (InputStream in = new URL("http://127.0.0.1:" + PORT + "/api/" + api + "?" + query).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** The last request the detail handed to the WeChat API. */
	@SuppressWarnings("unchecked")
	private static SendMessageToWX.Req wxSent(DetailActivity d) throws Exception {
		// The detail's "api" field and that object's "sent" list are read by reflection.
		Object api = field(d, "api");
		List<SendMessageToWX.Req> sent = (List<SendMessageToWX.Req>) field(api, "sent");
		// Exactly one request per share click.
		assertEquals(1, sent.size());
		assertNotNull(sent.get(0).message);
		return sent.get(0);
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField only finds fields declared on the object's own runtime class, not
		// inherited ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
