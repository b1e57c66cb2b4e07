/*
 * Shows a paged list of housing entries in a pull-to-refresh list, choosing its content from the
 * integer "type" extra kept in ct. For every ct except 7, GetData posts ct, row and page to the
 * list API and turns each JSON row into a map of string fields. Each map is marked read when a
 * matching ListItemModel exists in the local FinalDb, then appended to list, which MyBaseAdapter
 * renders. Pulling down reloads from page 1 (state 0), and reaching the footer while idle appends
 * the next page (state 1); isRefreshing keeps only one request in flight. For ct 7 the rows come
 * from saved FavoriteModel records instead, and paging is switched off.
 */
package com.yp.house.tejia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.yp.hourse.R;
import com.yp.house.adapter.MyBaseAdapter;
import com.yp.house.main.SerializableMap;
import com.yp.house.model.FavoriteModel;
import com.yp.house.model.ListItemModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TehuiActivity extends Activity {
	private LayoutInflater inflater;
	private View footerView;
	private Button footBtn;
	private ListView lv;
	/**
	 * Page size sent as "row"; a reply with fewer rows than this is taken as the last page.
	 */
	private String row="5";
	/**
	 * One-based page number; GetData increments it for state 1 and resets it to 1 otherwise.
	 */
	private Integer page=1;
	/**
	 * 0 means reload from the first page and 1 means append the next page; only GetData reads it.
	 */
	private int state=0;
	/**
	 * True while a list request is outstanding; while it is set, GetData only changes the footer
	 * text, and every callback path clears it.
	 */
	private boolean isRefreshing=false;
	/**
	 * Backing rows shared by the adapter, the click handler and both loaders; each change is
	 * followed by notifyDataSetChanged.
	 */
	private List<Map<String, Object>> list;
	private MyBaseAdapter myAdapter;
	private TextView title;
	/**
	 * Content type from the launching intent; 0 when the extra is absent, and 7 selects favorites
	 * mode.
	 */
	private int ct;
	private FinalDb db;
	private FinalHttp fh;
	private PullToRefreshListView actualListView;
	private String lastUpdateTime;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tehui);
		db=FinalDb.create(TehuiActivity.this);
		title=(TextView) findViewById(R.id.title);
		ct=this.getIntent().getIntExtra("type", 0);
		// Values outside 1 to 7 leave the title text from the layout unchanged.
		switch (ct) {
		case 1:
			title.setText("限时抢房");
			break;
		case 2:
			title.setText("特惠楼盘");
			break;
		case 3:
			title.setText("惊喜房源");
			break;
		case 4:
			title.setText("最新资讯");
			break;
		case 5:
			title.setText("市场导航");
			break;
		case 6:
			title.setText("楼市315");
			break;
		case 7:
			title.setText("收藏夹");
			break;
		default:
			break;
		}
		
		findViewById(R.id.btnBack).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						TehuiActivity.this.finish();
					}
				});
		
		fh=new FinalHttp();
		inflater=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.house_footview, null);
		footBtn = (Button) footerView.findViewById(R.id.footerview_btn);
		actualListView = (PullToRefreshListView) findViewById(R.id.listview);
		lv=actualListView.getRefreshableView();
		// InitListView must run before either loader because it creates list and myAdapter.
		InitListView();
		
		if(ct!=7){
			GetData();//从服务器获取数据
		}else{
			// Favorites mode disables pull-to-refresh and removes the footer that InitListView
			// just added; the scroll listener also checks ct, so this list never pages.
			actualListView.setMode(PullToRefreshBase.Mode.DISABLED);
			lv.removeFooterView(footerView);
			GetFavData();
		}
	}
	
	private void InitListView() {
		
		lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		lv.addFooterView(footerView);//底部按钮
		actualListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);//设置允许下拉刷新
		actualListView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
		actualListView.getLoadingLayoutProxy().setRefreshingLabel("正在刷新");
		actualListView.getLoadingLayoutProxy().setReleaseLabel("释放立即刷新");
		actualListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				lastUpdateTime=DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("上次刷新:"+lastUpdateTime);
				// A pull always reloads from page 1; if a request is already running, the refresh
				// indicator is closed at once instead of starting another.
				state=0;
				if(!isRefreshing){
					GetData();
				}else{
					actualListView.onRefreshComplete();
				}
				
			}
			
		});

		actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch(scrollState){  
			        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:  
			            // The footer is the last item, so position count-1 being visible when
			            // scrolling stops means the bottom was reached; with 5 rows plus the
			            // footer, count is 6 and the check is for position 5.
			            if(ct!=7&&view.getLastVisiblePosition() == view.getCount()-1){  
			            	state=1;
			            	GetData();//从服务器获取数据
			            } 
			            break;  
			        default:
			            break;  
			    }  
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		list= new ArrayList<Map<String, Object>>();
		myAdapter=new MyBaseAdapter(TehuiActivity.this, list);
		lv.setAdapter(myAdapter);
		
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(
						TehuiActivity.this, DetailActivity.class);
				SerializableMap myMap = new SerializableMap();
				// The code treats list index position-1 as the tapped entry; the map is wrapped in
				// SerializableMap so it can travel in the Bundle.
				myMap.setMap(list.get(position-1));
				Bundle bundle = new Bundle();
				bundle.putSerializable("map", myMap);
				intent.putExtras(bundle);// 发送数据
				startActivity(intent);
				//标识已读
				list.get(position-1).remove("hasread");
				list.get(position-1).put("hasread", 1);
				myAdapter.notifyDataSetChanged();
			}
		});

	}

	/**
	 * Returns "" when the key is missing or its value can't be read as a string, so server rows
	 * never store null for these fields.
	 */
	private String GetValueFromJsonObj(JSONObject obj,String key){
		String returnValue="";
		if(obj.has(key))
			try {
				returnValue=obj.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return returnValue;
	}
	
	/**
	 * Loads all favorites newest first by descending id and fills the same keys GetData uses, so
	 * MyBaseAdapter and DetailActivity get one row shape; no "hasread" key is set, and rows are
	 * appended without clearing list.
	 */
	private void GetFavData(){
		FinalDb db=FinalDb.create(TehuiActivity.this);
		List<FavoriteModel> modelList = db.findAll(FavoriteModel.class,"id desc");
		for(int i=0;i<modelList.size();i++){
			Map<String, Object> map = new HashMap<String, Object>();
			FavoriteModel item=modelList.get(i);
			map.put("ct_id",String.valueOf(item.getCt_id()));
			map.put("c_id",String.valueOf(item.getC_id()));
			map.put("tag_img",item.getTag_img());
			map.put("tel",item.getTel());
			map.put("smallimg", item.getSmallimg());
			map.put("title", item.getTitle());
			map.put("issale",item.getIssale());
			map.put("isfavorable", item.getIsfavorable());
			map.put("desc", item.getDesc());
			map.put("favorable", item.getFavorable());
			map.put("into", item.getIntro());
			map.put("createdateline", item.getCreatedateline());
			map.put("lastdateline", item.getLastdateline());
			map.put("total", item.getTotal());
			map.put("bespeak_total", item.getBespeak_total());
			list.add(map);
			myAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Drops a leading U+FEFF byte order mark, which JSONObject would otherwise reject; null and
	 * all other strings are returned unchanged.
	 */
	public static String JSONTokener(String in) {
		if(in!=null&&in.startsWith("\ufeff")){
			in= in.substring(1);
		}
        return in;
    }
	
	private void GetData(){
		footBtn.setText("正在加载...");
		if(isRefreshing==false){
			isRefreshing=true;
			// Clearing list before the request makes the old rows disappear at once on a reload,
			// while a next-page load keeps them and appends.
			if(1==state){
				page++;
			}else{
				page=1;
				list.clear();
				myAdapter.notifyDataSetChanged();
			}
			
			AjaxParams params = new AjaxParams();// 请求参数
			params.put("ct", String.valueOf(ct));
			params.put("row", row);
			params.put("page",page.toString());
			// The callbacks run after this method returns and read state, list and page as they
			// are at that time.
			fh.post(getResources().getString(R.string.API_List), params,
					new AjaxCallBack<Object>() {
					@Override
					public void onLoading(long count, long current) {
						super.onLoading(count, current);
					}

					@Override
					public void onSuccess(Object result) {
						Log.d("LILEI",result.toString());
						try {
							JSONObject jobj = new JSONObject(JSONTokener(result.toString()));
							JSONArray jsonArray= jobj.getJSONArray("rows");
							Log.d("LILEI",String.valueOf(jsonArray.length()));
							if(jsonArray.length()==0){
								footBtn.setText("没有更多数据了");
							}else{
								for (int i = 0; i < jsonArray.length(); i++) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									JSONObject jsonItem = jsonArray.getJSONObject(i);
									map.put("ct_id", GetValueFromJsonObj(jsonItem, "ct_id"));
									map.put("c_id", GetValueFromJsonObj(jsonItem, "c_id"));
									map.put("tag_img", GetValueFromJsonObj(jsonItem, "tag_img"));
									map.put("tel", GetValueFromJsonObj(jsonItem, "tel"));
									map.put("smallimg", GetValueFromJsonObj(jsonItem, "smallimg"));
									map.put("title", GetValueFromJsonObj(jsonItem, "title"));
									map.put("issale", GetValueFromJsonObj(jsonItem, "issale"));
									map.put("isfavorable", GetValueFromJsonObj(jsonItem, "isfavorable"));
									map.put("desc", GetValueFromJsonObj(jsonItem, "desc"));
									map.put("favorable", GetValueFromJsonObj(jsonItem, "favorable"));
									map.put("into", GetValueFromJsonObj(jsonItem, "into"));
									map.put("createdateline", GetValueFromJsonObj(jsonItem, "createdateline"));
									map.put("lastdateline", GetValueFromJsonObj(jsonItem, "lastdateline"));
									map.put("total", GetValueFromJsonObj(jsonItem, "total"));
									map.put("bespeak_total", GetValueFromJsonObj(jsonItem, "bespeak_total"));
									// An entry counts as read when a ListItemModel with the same
									// cid and ctid is stored locally.
									List<ListItemModel> modelList = db.findAllByWhere(ListItemModel.class, "cid="+map.get("c_id")+" and ctid="+map.get("ct_id"));
									if(modelList.size()>0){
										map.put("hasread", 1);
									}
									list.add(map);
								}
							}
							
							// With row "5", a reply of 3 rows gives 3 < 5, so the footer shows
							// that no more data exists.
							if(jsonArray.length()<Integer.valueOf(row)){
								footBtn.setText("没有更多数据了");
							}
							myAdapter.notifyDataSetChanged();
							
							// Every path, including a parse error or a failed request, closes the
							// indicator and clears isRefreshing; otherwise all later loads would
							// be ignored.
							actualListView.onRefreshComplete();
							isRefreshing=false;
						} catch (JSONException e) {
							Log.d("LILEI",e.toString());
							Toast.makeText(TehuiActivity.this, e.toString(),
									Toast.LENGTH_SHORT).show();
							actualListView.onRefreshComplete();
							isRefreshing=false;
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						actualListView.onRefreshComplete();
						isRefreshing=false;
					}
				});
		}
		
	}

}
