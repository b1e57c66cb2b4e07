/*
 * Shows a paged list of comments loaded from a server, with pull-to-refresh at the top and a
 * next-page load when the list comes to rest on its last row. onCreate reads the "cid" and "ctid"
 * extras, builds the list through InitListView and asks for the first page with GetData. GetData
 * posts cid, ctid, row and page to the URL in the API_CommentList string resource, and its
 * callback appends parsed rows to the list shared with the adapter. The state field tells GetData
 * whether to start over or advance a page, and isRefreshing blocks a second request while one is
 * running.
 */
package com.yp.house.tejia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.yp.hourse.R;
import com.yp.house.adapter.CommentBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListActivity extends Activity {
	
	private ImageView btnBack;
	// 页面配置
	private LayoutInflater inflater;
	private PullToRefreshListView actualListView;
	/**
	 * Footer row holding footBtn, whose text reports loading progress or that nothing more
	 * remains.
	 */
	private View footerView;
	private Button footBtn;

	/**列表*/
	private ListView lv;

	/**FinalHttp*/
	private FinalHttp fh;
	/**数据集合*/
	private List<Map<String, Object>> list;
	private CommentBaseAdapter myAdapter;
	/**显示一页多少条*/
	private static String row = "8";
	/**当前是第几页*/
	private Integer page = 1;
	/**
	 * Formatted time of the latest pull, shown in the header's last-updated label.
	 */
	private String lastUpdateTime;
	/**
	 * 0 means reload from page one, 1 means fetch the next page; each listener sets it just before
	 * calling GetData.
	 */
	private int state = 0;
	/**
	 * Set when a request starts and cleared by the success, parse-error and failure callbacks;
	 * GetData does nothing while it is true.
	 */
	private boolean isRefreshing = false;
	/**
	 * Static, so these keep the extras of the most recent launch of the activity.
	 */
	private static String cid;
	private static String ctid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commentlist);

		// 返回按钮
		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CommentListActivity.this.finish();
			}
		});
		
		fh = new FinalHttp();
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// 初始化列表底部
		footerView = inflater.inflate(R.layout.house_footview, null);
		footBtn = (Button)footerView.findViewById(R.id.footerview_btn);

		actualListView = (PullToRefreshListView) findViewById(R.id.listview);
		lv = actualListView.getRefreshableView();
		
		Intent intent = getIntent();
		ctid = intent.getStringExtra("ctid");
		cid = intent.getStringExtra("cid");
		
		// 初始化listview
		InitListView();

		GetData();
		
	}
	
	private void InitListView(){
		/*设置滑动到尽头后取消顶部和底部的蓝色阴影*/
		lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		/*添加列表底部*/
		lv.addFooterView(footerView);
		// Only a pull from the top refreshes; later pages come from the scroll listener instead.
		actualListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		actualListView.getLoadingLayoutProxy().setPullLabel("下拉刷新");// 刚下拉时，显示的提示
		actualListView.getLoadingLayoutProxy().setRefreshingLabel("正在刷新");// 刷新时
		actualListView.getLoadingLayoutProxy().setReleaseLabel("释放立即刷新");// 下来达到一定距离时，显示的提示
		actualListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				lastUpdateTime = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("上次刷新:" + lastUpdateTime);
				
				state = 0;
				// While a request is running, the pull is ended visually and no reload starts.
				if (!isRefreshing) {
					GetData();
				}else {
					actualListView.onRefreshComplete();
				}
			}
		});
		actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// 到达最后一行加载数据
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						state = 1;
						GetData();
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// 实例化数据集合
		list = new ArrayList<Map<String, Object>>();
		myAdapter = new CommentBaseAdapter(this, list);
		lv.setAdapter(myAdapter);
		
	}
	
	/**
	 * 读取数据
	 */
	private void GetData() {
		// Set before the busy check, so the text changes even when the call is ignored.
		footBtn.setText("正在加载...");
		if (!isRefreshing) {
			isRefreshing = true;
			if (1 == state) {
				page += 1;
			} else {
				// A reload empties the list and notifies the adapter at once, so old rows
				// disappear before the response arrives.
				page = 1;
				list.clear();
				myAdapter.notifyDataSetChanged();
			}
			AjaxParams params = new AjaxParams();
			params.put("c", cid);
			params.put("ct", ctid);
			params.put("row", row);
			params.put("page", page.toString());
			fh.post(getResources().getString(R.string.API_CommentList), params,new AjaxCallBack<Object>() {
				public void onLoading(long count, long current) {
					super.onLoading(count, current);
				}
				public void onSuccess(Object t) {
					try {
						JSONObject json = new JSONObject(t.toString());
						
						// Each entry needs name, createdateline and comment; a missing one throws
						// into the catch, and rows added before it stay in the list.
						JSONArray data = json.getJSONArray("rows");
						if (data.length() == 0) {
							footBtn.setText("没有更多数据了");
						}else{
							for (int i = 0; i < data.length(); i++) {
								Map<String, Object> map = new HashMap<String, Object>();
								JSONObject obj = (JSONObject) data.opt(i);
								// Only the first character of the name is kept, followed by "**"; an empty
								// name shows "**" alone.
								String name = obj.getString("name");
								map.put("name", (name.length() > 0 ? name.substring(0, 1) : "") + "**");
								map.put("date", obj.getString("createdateline"));
								map.put("comment", obj.getString("comment"));
								list.add(map);
							}
							
						}
						
						// The server's count of all comments, not of this page.
						int total = json.getInt("total");
						if (total == 0) {
							footBtn.setText("暂时还没有评论！");
						}
						
						// The footer goes only when every comment is loaded and there is at least
						// one, e.g. pages of 8 and 2 against a total of 10; otherwise it is put
						// back if missing, so a zero total keeps it showing the no-comments text.
						if (list.size() == json.getInt("total")&& list.size() != 0) {
							lv.removeFooterView(footerView);
						} else {
							if (lv.getFooterViewsCount() == 0) {
								lv.addFooterView(footerView);							}
						}
						myAdapter.notifyDataSetChanged();
						
						// Every outcome ends the header animation and clears the busy flag so
						// later loads can run.
						actualListView.onRefreshComplete();
						isRefreshing = false;
					} catch (JSONException e) {
						Toast.makeText(CommentListActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
						myAdapter.notifyDataSetChanged();
						actualListView.onRefreshComplete();
						isRefreshing = false;
					}
				}
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					// A failed request shows the message from the callback and leaves the list as
					// it was.
					Toast.makeText(CommentListActivity.this, strMsg, Toast.LENGTH_SHORT).show();
					actualListView.onRefreshComplete();
					isRefreshing = false;
				}
			});
		}
	}
 	
}
