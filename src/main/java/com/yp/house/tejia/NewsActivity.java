/*
 * Lists news entries fetched page by page from API_List, with pull-to-refresh and load-more at the
 * bottom, under a banner ViewPager built from API_Banner; return_btn closes the screen. onCreate
 * wires the views, then InitListView sets the listeners and binds NewsBaseAdapter to the shared
 * list, and after that AddHeaderView and GetData send their requests. state picks whether GetData
 * restarts at page 1 or appends the next page. isRefreshing blocks a new list request until the
 * pending one's callback has run. Each list row is stored as a map that holds every field of the
 * reply row plus img, intro and time.
 */
package com.yp.house.tejia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.kevin.common.MyCommon;
import com.yp.hourse.R;
import com.yp.house.adapter.NewsBaseAdapter;
import com.yp.house.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends Activity {

	private PullToRefreshListView actualListView;
	private ListView lv;
	private LayoutInflater inflater;
	private View headerView;
	private View footerView;
	private Button footBtn;
	// 0: refresh from the first page, 1: load the next page
	private int state = 0;
	private NewsBaseAdapter myAdapter;
	private List<Map<String, Object>> list;
	private FinalHttp fh;
	private FinalBitmap fb;
	/**
	 * Set when GetData sends a list request and cleared in every callback; while it is set,
	 * GetData only changes the footer text.
	 */
	private boolean isRefreshing = false;
	private String lastUpdateTime;
	/**
	 * Index of the focused banner dot; it starts at 0 because the first dot is drawn focused.
	 */
	private int oldPosition = 0;
	/**
	 * Page sent with the next list request. A refresh resets it to 1 and each load-more adds 1
	 * first, so the first load and one end-of-list scroll leave it at 2.
	 */
	private Integer page = 1;
	// Get Data from API
	private static String ct = "4";
	private static String row = "5";
	private ImageView return_btn;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				NewsActivity.this.finish();
				
			}
		});
		
		fb = FinalBitmap.create(getApplicationContext());
		fh = new FinalHttp();
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.house_footview, null);
		footBtn = (Button) footerView.findViewById(R.id.footerview_btn);
		actualListView = (PullToRefreshListView) findViewById(R.id.listview);
		lv = actualListView.getRefreshableView();
		// InitListView creates list and myAdapter, which GetData clears and notifies, so it must
		// run first.
		InitListView();
		AddHeaderView();
		GetData();
	}

	// Init ListView
	private void InitListView() {
		// OVER_SCROLL_NEVER turns off the overscroll effect at the list's edges.
		lv.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		// No placeholder header is added here, so the list has no header until the banner reply
		// succeeds.
		lv.addFooterView(footerView);
		actualListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		ILoadingLayout startLabels = actualListView.getLoadingLayoutProxy();
		startLabels.setPullLabel("下拉刷新");// 刚下拉时，显示的提示 松手刷新
		startLabels.setRefreshingLabel("正在刷新");// 刷新时
		startLabels.setReleaseLabel("释放立即刷新");// 下来达到一定距离时，显示的提示
		actualListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						lastUpdateTime = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								"上次刷新:" + lastUpdateTime);
						state = 0;
						// A pull during a pending request only closes the pull indicator; the
						// request already running keeps the page it was sent with.
						if (!isRefreshing)
							GetData();
						else
							actualListView.onRefreshComplete();
					}
				});
		actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// getCount counts the header and footer rows too, so this fires when the
					// footer is the last visible row; e.g. with a header, five items and the
					// footer, count is 7 and the footer is position 6.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						state = 1;
						GetData();
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// GetData and the callbacks change this same list object in place, then notify myAdapter.
		list = new ArrayList<Map<String, Object>>();
		myAdapter = new NewsBaseAdapter(this,list);
		lv.setAdapter(myAdapter);
	}

	// GetData from API
	private void GetData() {
		footBtn.setText("正在加载...");
		if (!isRefreshing) {
			isRefreshing = true;
			// state 1 moves page from n to n+1 and keeps the current rows; any other state clears
			// the list and goes back to page 1.
			if (1 == state) {
				page++;
			} else {
				page = 1;
				// The list is emptied, and the adapter notified, when the request is sent.
				list.clear();
				myAdapter.notifyDataSetChanged();
			}
			AjaxParams params = new AjaxParams();
			params.put("ct", ct);
			params.put("row", row);
			params.put("page", page.toString());
			fh.post(getResources().getString(R.string.API_List), params,
					new AjaxCallBack<Object>() {
						@Override
						public void onLoading(long count, long current) {
							super.onLoading(count, current);
						}

						@Override
						public void onSuccess(Object t) {
							try {
								JSONArray jsonArray = new JSONObject(
										t.toString()).getJSONArray("rows");
								// An empty page keeps the list as is and sets the footer to its
								// no-more-data text; rows that arrive leave the footer on its
								// loading text.
								if (jsonArray.length() == 0) {
									footBtn.setText("没有更多数据了");
								} else {
									for (int i = 0; i < jsonArray.length(); i++) {
										Map<String, Object> map = new HashMap<String, Object>();
										JSONObject data = (JSONObject) jsonArray
												.opt(i);
										// getString throws if any key is missing, which stops the
										// rest of the page; rows added before the failing one stay
										// in the list. Every field is kept for DetailActivity.
										for (Iterator<String> keys = data.keys(); keys.hasNext();) {
											String key = keys.next();
											map.put(key, data.getString(key));
										}
										// The loop already copied c_id and ct_id; reading them
										// again still throws JSONException if either is absent.
										map.put("c_id", data.getString("c_id"));
										map.put("ct_id", data.getString("ct_id"));
										
										// img, intro and time are further names for smallimg, desc
										// and createdateline, and they overwrite any reply field
										// with the same name.
										map.put("img",data.getString("smallimg"));
										map.put("title",data.getString("title"));
										map.put("intro", data.getString("desc"));
										String time = data.getString("createdateline");
										map.put("time", time);
										list.add(map);
									}
								}
								// Notifying here covers both the empty and the non-empty page, and
								// the pull indicator closes either way.
								myAdapter.notifyDataSetChanged();
								actualListView.onRefreshComplete();
								// Cleared once the reply is handled, parsed or not, or the request
								// fails; until then every GetData call is ignored.
								isRefreshing = false;
							} catch (JSONException e) {
								// Bad JSON or a row missing a key shows the exception text, keeps
								// the rows already added and still clears isRefreshing.
								Toast toast = Toast.makeText(NewsActivity.this,
										e.toString(), Toast.LENGTH_SHORT);
								toast.show();
								myAdapter.notifyDataSetChanged();
								actualListView.onRefreshComplete();
								isRefreshing = false;
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							// No notify here. A failed refresh leaves the list empty, since
							// GetData cleared it when sending, and a failed load-more leaves page
							// already incremented.
							actualListView.onRefreshComplete();
							isRefreshing = false;
						}
					});
		}
	}

	// Add ListView Header View
	private void AddHeaderView() {
		AjaxParams params = new AjaxParams();
		// The banner request carries only bt, and its reply is read as a bare JSON array.
		params.put("bt", "4");
		fh.post(getResources().getString(R.string.API_Banner), params,
				new AjaxCallBack<Object>() {
					@Override
					public void onLoading(long count, long current) {
						super.onLoading(count, current);
					}

					@Override
					public void onSuccess(Object t) {
						try {
							JSONArray jsonArray = new JSONArray(t.toString());
							// every entry must have an "img" field before the header is built
							for (int i = 0; i < jsonArray.length(); i++) {
								((JSONObject) jsonArray.opt(i)).getString("img");
							}
							// ListView Heads
							View view = inflater.inflate(
									R.layout.house_headview, null);
							// Each dot is a 10 dp square with 2 dp margins left and right, turned
							// into pixels by MyCommon.Dip2Px.
							final int _wpx = MyCommon.Dip2Px(
									getApplicationContext(), 10);
							final int _marignPX = MyCommon.Dip2Px(
									getApplicationContext(), 2);
							LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
									_wpx, _wpx);
							dotParams.setMargins(_marignPX, 0, _marignPX, 0);
							final LinearLayout loadingImageList = (LinearLayout) view
									.findViewById(R.id.imagelist_num_xianshi);
							ArrayList<ImageView> list = new ArrayList<ImageView>();
							// Each entry yields one page image and one dot in matching order, so
							// ViewPager position i maps to dot child i.
							for (int ii = 0; ii < jsonArray.length(); ii++) {
								JSONObject data = (JSONObject) jsonArray
										.opt(ii);
								ImageView iv = new ImageView(
										getApplicationContext());
								iv.setScaleType(ImageView.ScaleType.FIT_XY);
								// The image URL is API_Domain followed by the entry's img value.
								fb.display(
										iv,
										getResources().getString(
												R.string.API_Domain)
												+ data.getString("img"));
								list.add(iv);

								ImageView point = new ImageView(
										getApplicationContext());
								if (ii == 0){
									point.setBackgroundResource(R.drawable.dot_focused);
								}	
								else{
									point.setBackgroundResource(R.drawable.dot_normal);
								}
								point.setLayoutParams(dotParams);
								loadingImageList.addView(point);
							}
							ViewPager mViewPager = (ViewPager) view
									.findViewById(R.id.imagelist_xianshi);
							ViewPagerAdapter adapter = new ViewPagerAdapter(list);
							mViewPager.setAdapter(adapter);
							mViewPager
									.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
										@Override
										public void onPageScrollStateChanged(
												int arg0) {
										}

										@Override
										public void onPageScrolled(int arg0,
												float positionOffset, int positionOffsetPixels) {
										}

										@Override
										public void onPageSelected(int position) {
											// Unfocuses the dot at oldPosition, focuses the new
											// one and stores it; e.g. moving from page 2 to page 0
											// swaps dot 2 for dot 0.
											loadingImageList
													.getChildAt(oldPosition)
													.setBackgroundResource(
															R.drawable.dot_normal);
											loadingImageList
													.getChildAt(position)
													.setBackgroundResource(
															R.drawable.dot_focused);
											oldPosition = position;
										}
									});

							// headerView is updated to the attached view so that a later removal
							// finds it.
							lv.removeHeaderView(headerView);
							headerView = view;
							lv.addHeaderView(headerView);
						} catch (JSONException e) {
							// A missing img means no header is built, and the exception text is
							// shown.
							Toast toast = Toast.makeText(NewsActivity.this,
									e.toString(), Toast.LENGTH_SHORT);
							toast.show();
						}
					}
				});
	}
}
