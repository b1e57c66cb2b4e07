/*
 * Robolectric tests for the list screens: TehuiActivity per category (paging, refresh, read marks,
 * favourites with type 7), the JingxiActivity and NewsActivity tabs with banner headers, and
 * GerenActivity's favourites list. Rows come from the local backend or from FavoriteModel rows
 * saved in FinalDb. Lists load asynchronously, so tests wait for a row count instead of reading at
 * once. Refreshes are started by calling the pull-to-refresh library's private listener.
 * refreshOutlivesBadReplies swaps an activity's "fh" client to send refreshes to failing or wrong
 * endpoints, then puts the original back.
 */
package com.yp.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.yp.hourse.R;
import com.yp.house.geren.GerenActivity;
import com.yp.house.main.SerializableMap;
import com.yp.house.model.FavoriteModel;
import com.yp.house.model.ListItemModel;
import com.yp.house.tejia.DetailActivity;
import com.yp.house.tejia.JingxiActivity;
import com.yp.house.tejia.NewsActivity;
import com.yp.house.tejia.TehuiActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The lists: category pages with paging, refresh and read marks, the favourites lists, and the
 * jingxi and news tabs with their banner headers.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest extends AppTest {

	// Job 6: a category loads page 1, pages to the end, shows the end text and refreshes from page 1,
	// also after a failed or unreadable reply.
	@Test
	public void categoryListPagesToEndAndRefreshes() throws Exception {
		// Category 2 list; its title is checked before any rows load.
		TehuiActivity a = open(TehuiActivity.class, new Intent(app(), TehuiActivity.class).putExtra("type", 2));
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.listview);
		final ListView lv = ptr.getRefreshableView();
		final TextView foot = (TextView) a.findViewById(R.id.footerview_btn);
		assertEquals("特惠楼盘", ((TextView) a.findViewById(R.id.title)).getText().toString());
		// Page 1 holds five rows. Laying out to the end loads page 2, which adds one row and sets
		// the footer's end text.
		waitForRows(lv, 5);
		scrollToEnd(ptr);
		waitForRows(lv, 6);
		assertEquals("没有更多数据了", foot.getText().toString());
		// Row 5 is page 2's only row.
		assertEquals("融创玖玺 免物业费", text(row(lv, 5), R.id.house_title));
		// page 3 is empty: the rows stay and the footer says so again
		scrollToEnd(ptr);
		// An anonymous Callable, the same kind of check that waitForRows builds.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "没有更多数据了".equals(foot.getText().toString());
			}
		});
		assertEquals(6, rows(lv));
		// The refresh listener is read from the library's private field, so no pull gesture is
		// needed.
		PullToRefreshBase.OnRefreshListener<ListView> refresh = ReflectionHelpers.getField(ptr, "mOnRefreshListener");
		refresh.onRefresh(ptr);
		// Refresh starts again from page 1, leaving five rows headed by page 1's first item.
		waitForRows(lv, 5);
		assertEquals("万科城 首付8万起", text(row(lv, 0), R.id.house_title));
		refreshOutlivesBadReplies(a, ptr);
	}

	// Job 6: a row opened before is marked read; tapping a row opens its detail and marks it read.
	@Test
	public void categoryRowsShowReadMarkAndOpenDetail() throws Exception {
		// A saved visit for item 202 of category 2 marks row 1 as read before the list opens.
		ListItemModel read = new ListItemModel();
		read.setCid(202);
		read.setCtid(2);
		FinalDb.create(app()).save(read);
		TehuiActivity a = open(TehuiActivity.class, new Intent(app(), TehuiActivity.class).putExtra("type", 2));
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.listview)).getRefreshableView();
		waitForRows(lv, 5);
		// Unread rows use house_viewhouse_1 and read rows house_viewhouse_2.
		int unread = a.getResources().getColor(R.color.house_viewhouse_1);
		int grey = a.getResources().getColor(R.color.house_viewhouse_2);
		assertEquals(unread, viewHouse(row(lv, 0)).getCurrentTextColor());
		// The strip reads "我要看房:" followed by the item's booking count.
		assertEquals("我要看房:13", viewHouse(row(lv, 0)).getText().toString());
		assertEquals(grey, viewHouse(row(lv, 1)).getCurrentTextColor());

		// Clicking row 0 opens its detail and records the visit; the row, rebuilt by row, then
		// shows the grey colour.
		lv.performItemClick(row(lv, 0), lv.getHeaderViewsCount(), 0);
		Map<String, Object> map = detailMap(started());
		assertEquals("201", map.get("c_id"));
		assertEquals("万科城 首付8万起", map.get("title"));
		assertEquals(grey, viewHouse(row(lv, 0)).getCurrentTextColor());
	}

	// Rule: MyBaseAdapter's row for every category type (ct 1 hides the booking strip, 4-6 use item2).
	@Test
	public void rowsOfEveryCategoryType() throws Exception {
		for (int ct = 1; ct <= 6; ct++) {
			TehuiActivity a = open(TehuiActivity.class, new Intent(app(), TehuiActivity.class).putExtra("type", ct));
			ListView lv = ((PullToRefreshListView) a.findViewById(R.id.listview)).getRefreshableView();
			waitForRows(lv, 5);
			View r = row(lv, 0);
			if (ct <= 3) {
				// The pushed count is 107+10*ct, so 117 for category 1 and 137 for category 3.
				assertEquals("推送" + (107 + 10 * ct) + "套,2014-06-21前有效", text(r, R.id.house_time));
				assertEquals("优惠:8折优惠", text(r, R.id.house_youhui));
				assertTrue(text(r, R.id.house_intro).contains("交通便利"));
				// Category 1 rows hide list_qiang; categories 2 and 3 show it.
				assertEquals(ct != 1, shown(r.findViewById(R.id.list_qiang)));
				assertTrue(shown(r.findViewById(R.id.ico_zhe)) && shown(r.findViewById(R.id.ico_hui)));
				// Row 1 lacks the ico_zhe mark that row 0 shows.
				assertFalse(shown(row(lv, 1).findViewById(R.id.ico_zhe)));
			} else {
				// Categories 4 to 6 use a layout with no booking strip, and the time field shows
				// the date alone.
				assertNull(r.findViewById(R.id.house_viewhouse));
				assertEquals("2014-05-11", text(r, R.id.house_time));
				assertTrue(text(r, R.id.house_intro).contains("详细内容"));
			}
		}
	}

	// Job 7: the favourites tile lists the saved favourites newest first, without pull-to-refresh.
	@Test
	public void favouritesListShowsSavedNewestFirst() throws Exception {
		FinalDb db = FinalDb.create(app());
		// Saved in this order; the list must show the later one first.
		db.save(fav(2, 203, "中海国际 送车位"));
		db.save(fav(4, 401, "央行下调首套房贷利率"));
		TehuiActivity a = open(TehuiActivity.class, new Intent(app(), TehuiActivity.class).putExtra("type", 7));
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.listview);
		ListView lv = ptr.getRefreshableView();
		assertEquals("收藏夹", ((TextView) a.findViewById(R.id.title)).getText().toString());
		// Type 7 turns pull-to-refresh off.
		assertEquals(PullToRefreshBase.Mode.DISABLED, ptr.getMode());
		assertEquals(2, rows(lv));
		assertEquals("央行下调首套房贷利率", text(row(lv, 0), R.id.house_title));
		assertEquals("中海国际 送车位", text(row(lv, 1), R.id.house_title));
		// The strip shows the saved bespeak_total, which fav sets to "7".
		assertEquals("我要看房:7", viewHouse(row(lv, 1)).getText().toString());
		// moved on to the second row as the list changes, that row reuses no view of the other layout
		layOut(lv, 100);
		// With the list laid out 100 tall, selecting data row 1 makes it the first child after the
		// data change and relayout.
		lv.setSelection(lv.getHeaderViewsCount() + 1);
		((BaseAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		layOut(lv, 100);
		assertEquals("中海国际 送车位", text(lv.getChildAt(0), R.id.house_title));
	}

	// Job 24: the jingxi tab shows category 3 rows under the bt=3 banners; a refresh outlives bad replies.
	@Test
	public void jingxiTabShowsRowsAndBanners() throws Exception {
		JingxiActivity a = open(JingxiActivity.class, new Intent(app(), JingxiActivity.class));
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.listview)).getRefreshableView();
		waitForRows(lv, 5);
		// Banners are checked only after the rows, since the header loads on its own.
		waitForBanners(lv, 3);
		View r = row(lv, 0);
		assertEquals("江景大平层 180㎡", text(r, R.id.house_title));
		assertEquals("优惠:8折优惠", text(r, R.id.house_youhui));
		// Category 3 gives a pushed count of 137.
		assertEquals("推送137套,2014-06-21前有效", text(r, R.id.house_time));
		refreshOutlivesBadReplies(a, (PullToRefreshListView) a.findViewById(R.id.listview));
	}

	// Job 25: the news tab shows category 4 rows under the bt=4 banners; a row opens its detail; a refresh
	// outlives bad replies.
	@Test
	public void newsTabShowsRowsAndOpensDetail() throws Exception {
		NewsActivity a = open(NewsActivity.class, new Intent(app(), NewsActivity.class));
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.listview)).getRefreshableView();
		waitForRows(lv, 5);
		waitForBanners(lv, 3);
		View r = row(lv, 1);
		assertEquals("本市公积金新政出台", text(r, R.id.house_title));
		assertTrue(text(r, R.id.house_intro).contains("本市公积金新政出台"));
		assertEquals("2014-05-12", text(r, R.id.house_time));

		// The row view's own click listener opens the detail, not the list's item click.
		assertTrue(r.performClick());
		Intent detail = started();
		assertEquals("402", detailMap(detail).get("c_id"));
		DetailActivity d = open(DetailActivity.class, detail);
		assertEquals("最新资讯", text(d.getWindow().getDecorView(), R.id.titleText));
		// The detail shows the item's booking count, 26 for item 402.
		assertEquals("26", text(d.getWindow().getDecorView(), R.id.viewhousenum));
		refreshOutlivesBadReplies(a, (PullToRefreshListView) a.findViewById(R.id.listview));
	}

	// Job 26: the old favourites list shows saved rows, opens their detail and reloads after a new favourite.
	@Test
	public void gerenListsFavouritesAndReloadsOnNewFavourite() throws Exception {
		FinalDb.create(app()).save(fav(3, 305, "园林别墅 独栋"));
		GerenActivity g = open(GerenActivity.class, new Intent(app(), GerenActivity.class));
		final ListView lv = ((PullToRefreshListView) g.findViewById(R.id.listview)).getRefreshableView();
		waitForRows(lv, 1);
		// With a favourite present, the empty-list footer is not shown.
		assertEquals(0, footers(lv, "暂时没有数据！"));
		View r = row(lv, 0);
		assertEquals("园林别墅 独栋", text(r, R.id.house_title));
		// The intro field shows the saved desc ("desc 305"), not the saved intro.
		assertEquals("desc 305", text(r, R.id.house_intro));
		assertEquals("2014-06-01", text(r, R.id.house_time));
		assertTrue(r.performClick());
		DetailActivity d = open(DetailActivity.class, started());
		assertEquals("惊喜房源", text(d.getWindow().getDecorView(), R.id.titleText));

		// another favourite saved from a detail page
		Map<String, Object> item = new HashMap<String, Object>();
		// Every other key the detail reads is set to "1"; the ids are strings.
		for (String k : "tag_img tel smallimg issale isfavorable desc favorable into createdateline lastdateline total bespeak_total".split(" ")) {
			item.put(k, "1");
		}
		item.put("ct_id", "4");
		item.put("c_id", "406");
		item.put("title", "土地拍卖创年内新高");
		SerializableMap m = new SerializableMap();
		m.setMap(item);
		DetailActivity other = open(DetailActivity.class, new Intent(app(), DetailActivity.class).putExtra("map", m));
		// Saving this favourite makes the open GerenActivity reload, with the newest favourite as
		// row 0.
		click(other, R.id.fav_menu);
		waitForRows(lv, 2);
		assertEquals("土地拍卖创年内新高", text(row(lv, 0), R.id.house_title));
	}

	// Job 26, no favourites: the "暂时没有数据！" footer stays single through a reload.
	@Test
	public void emptyGerenListHoldsItsFooterOnce() throws Exception {
		// AsyncTasks run inline on the calling thread, so idling the main looper is enough to
		// finish a load.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		GerenActivity g = open(GerenActivity.class, new Intent(app(), GerenActivity.class));
		ListView lv = ((PullToRefreshListView) g.findViewById(R.id.listview)).getRefreshableView();
		// Runs everything queued on the main looper, including the load results.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, footers(lv, "暂时没有数据！"));
		// Message 1 makes the list reload; the footer must still appear only once.
		app().getFavHandler().sendEmptyMessage(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, footers(lv, "暂时没有数据！"));
	}

	/**
	 * Pulls to refresh while the list request fails (the backend answers 404), then while its reply
	 * has no "rows" (the update reply), then with the list reply: each time the emptied list is laid
	 * out at a new place before the reply comes, the pull completes, and the last one loads page 1.
	 */
	private static void refreshOutlivesBadReplies(Activity a, final PullToRefreshListView ptr) throws Exception {
		// The original client is kept so the last round can restore it.
		final FinalHttp fh = ReflectionHelpers.getField(a, "fh");
		ListView lv = ptr.getRefreshableView();
		PullToRefreshBase.OnRefreshListener<ListView> refresh = ReflectionHelpers.getField(ptr, "mOnRefreshListener");
		for (final String path : new String[] {"/api/none", "/api/update", null}) {
			// "/api/none" gives a 404, and "/api/update" gives a reply with no rows; null restores
			// the original client for the real list.
			ReflectionHelpers.setField(a, "fh", path == null ? fh : new FinalHttp() {
				public void post(String url, AjaxParams params, AjaxCallBack<? super String> cb) {
					super.post(url.replace("/api/list", path), params, cb);
				}
			});
			// Marks the view as refreshing without scrolling, as a pull would.
			ptr.setRefreshing(false);
			refresh.onRefresh(ptr);
			lv.layout(0, lv.getTop() + 1, 480, 800);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !ptr.isRefreshing();
				}
			});
			// Both bad replies leave the list empty, and the good one loads page 1's five rows.
			assertEquals(path == null ? 5 : 0, rows(lv));
		}
	}

	/** How many list positions show the footer button with this text. */
	private static int footers(ListView lv, String text) {
		int n = 0;
		for (int i = 0; i < lv.getCount(); i++) {
			// Builds a fresh view for every position, headers and footer included, and counts the
			// footer buttons showing this text.
			View b = lv.getAdapter().getView(i, null, lv).findViewById(R.id.footerview_btn);
			n += b != null && text.equals(((TextView) b).getText().toString()) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Every text field is set, so rows can be built from it. desc and intro differ so a test can
	 * tell which one a row shows.
	 */
	private static FavoriteModel fav(int ct, int c, String title) {
		FavoriteModel f = new FavoriteModel();
		f.setCt_id(ct);
		f.setC_id(c);
		f.setTitle(title);
		f.setTag_img("");
		f.setSmallimg("");
		f.setTel("0571-1");
		f.setIssale("1");
		f.setIsfavorable("0");
		f.setDesc("desc " + c);
		f.setFavorable("");
		f.setIntro("intro " + c);
		f.setCreatedateline("2014-06-01");
		f.setLastdateline("2014-07-01");
		f.setTotal("3");
		f.setBespeak_total("7");
		return f;
	}

	/** Waits for the banner header (the placeholder has no pages), then checks its pages and dots. */
	private static void waitForBanners(final ListView lv, int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ViewPager pages = (ViewPager) header(lv).findViewById(R.id.imagelist_xianshi);
				// The placeholder header has a pager but no adapter yet, so the wait is for the
				// adapter.
				return pages != null && pages.getAdapter() != null;
			}
		});
		assertEquals(n, ((ViewPager) header(lv).findViewById(R.id.imagelist_xianshi)).getAdapter().getCount());
		assertEquals(n, ((LinearLayout) header(lv).findViewById(R.id.imagelist_num_xianshi)).getChildCount());
	}

	private static View header(ListView lv) {
		// The banner header is the last header view, just above the first data row.
		return lv.getAdapter().getView(lv.getHeaderViewsCount() - 1, null, lv);
	}

	private static TextView viewHouse(View row) {
		return (TextView) row.findViewById(R.id.house_viewhouse);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> detailMap(Intent intent) {
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		return ((SerializableMap) intent.getSerializableExtra("map")).getMap();
	}

	private static void waitForRows(final ListView lv, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(lv) == n;
			}
		});
	}

	private static int rows(ListView lv) {
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static View row(ListView lv, int i) {
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void layOut(ListView lv, int height) {
		// Measured exactly at 480 by height, then laid out at the top left, so the rows are laid
		// out.
		lv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, height);
	}

	/** Lays the whole list out, so its last row is visible, and stops scrolling. */
	private static void scrollToEnd(PullToRefreshListView ptr) {
		ListView lv = ptr.getRefreshableView();
		// A 20000 tall list lays out every row and the footer; the idle scroll state then lets the
		// list check for its end and load the next page.
		layOut(lv, 20000);
		((AbsListView.OnScrollListener) ptr).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
