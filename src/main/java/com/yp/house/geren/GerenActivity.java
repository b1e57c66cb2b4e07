/*
 * Shows the locally stored favourites as a list and reloads them on request. onCreate builds the
 * list with NewsBaseAdapter and a no-data footer, starts a PageTask, and registers a FavHandler
 * with the application. PageTask reads the FavoriteModel rows from the FinalDb SQLite store on a
 * background thread, newest id first. On the UI thread it turns each row into a map and refreshes
 * the adapter. A message with what 1 sent to the handler clears the list and starts a new
 * PageTask.
 */
package com.yp.house.geren;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.yp.hourse.R;
import com.yp.house.adapter.NewsBaseAdapter;
import com.yp.house.main.MyApplication;
import com.yp.house.model.FavoriteModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

public class GerenActivity extends Activity {
	private ListView lv;
	
	private ImageView btnBack;
	
	private NewsBaseAdapter myAdapter;
    /**
     * Shared with myAdapter; it is changed only on the UI thread, in FavHandler and in
     * onPostExecute.
     */
    private List<Map<String, Object>> list;
    private FinalDb db;
    
    
    private PullToRefreshListView actualListView;
    
    private LayoutInflater inflater;
    private View footerView;
    
    private MyApplication mAPP;
    private FavHandler favHandler;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		this.setContentView(R.layout.activity_geren);
		
		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				GerenActivity.this.finish();
			}
			
		});
		
		
		mAPP = (MyApplication) getApplicationContext();

		inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
        // Footer with a no-data-yet message, built once and then added or removed by PageTask.
        footerView=inflater.inflate(R.layout.house_footview, null); 
        
        Button btn_loadmore = (Button) footerView.findViewById(R.id.footerview_btn);
        btn_loadmore.setText("暂时没有数据！");
		
		//在包内中新建一个SQLite数据库 
        db = FinalDb.create(this);
        
		actualListView = (PullToRefreshListView) findViewById(R.id.listview);

		lv = actualListView.getRefreshableView();
		
		// Must run before the first PageTask, since onPostExecute uses list, lv and myAdapter.
		this.InitListView();

        
        PageTask task = new PageTask(this);
        task.execute();
        
        
        
        favHandler = new FavHandler();
 	    // Registered with the application so other screens can ask this list to reload, until
 	    // this screen is destroyed.
 	    mAPP.setFavHandler(favHandler);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the registration only while it is still this screen's handler, so a handler
		// registered later by another instance stays in place.
		if (mAPP.getFavHandler() == favHandler) {
			mAPP.setFavHandler(null);
		}
	}
	private void InitListView(){
        lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        
        // Pull-to-refresh is switched off, so reloads come only through FavHandler.
        actualListView.setMode(PullToRefreshBase.Mode.DISABLED);
        //创建list
        list = new ArrayList<Map<String, Object>>();
        myAdapter = new NewsBaseAdapter(this,list);
        
        
        // The footer is added before setAdapter, which older ListView versions require.
        lv.addFooterView(footerView);
        
        lv.setAdapter(myAdapter);

	}
	public final class FavHandler extends Handler  {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (msg.what == 1){
				// Rows are cleared at once and refilled when the new task finishes; other message
				// codes are ignored.
				list.clear();
				PageTask task = new PageTask(GerenActivity.this);
				task.execute();
			}
		}
		
	}
	class PageTask extends AsyncTask<String, Integer, String> {
	 

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible on the UI thread.
         */
        private List<FavoriteModel> models;
        public PageTask(Context context) {

        }

        @Override
        protected void onPostExecute(String result) {

        	
        	// Each model becomes one map that holds the keys NewsBaseAdapter shows, plus the
        	// listing fields that travel to DetailActivity in the wrapped map.
        	for(int i=0;i<models.size();i++){
        		
        		Map<String, Object> map = new HashMap<String, Object>();
        		FavoriteModel model  = models.get(i);
        		// Ids are stored as strings because NewsBaseAdapter parses them back with
        		// Integer.parseInt.
        		map.put("ct_id", String.valueOf(model.getCt_id()));
        		map.put("c_id", String.valueOf(model.getC_id()));
        		// img and smallimg both hold the small image URL.
        		map.put("img", model.getSmallimg());
        		map.put("title", model.getTitle());
        		map.put("intro", model.getDesc());
        		map.put("time", model.getCreatedateline());
        		map.put("tag_img", model.getTag_img());
        		map.put("tel", model.getTel());
        		map.put("smallimg", model.getSmallimg());
        		map.put("issale", model.getIssale());
        		map.put("isfavorable", model.getIsfavorable());
        		map.put("desc", model.getDesc());
        		map.put("favorable", model.getFavorable());
        		map.put("into", model.getIntro());
        		map.put("createdateline", model.getCreatedateline());
        		map.put("lastdateline", model.getLastdateline());
        		map.put("total", model.getTotal());
        		map.put("bespeak_total", model.getBespeak_total());

        		
        		list.add(map);
        	}
        	
        	// The footer is removed once there are rows, and held once while there are none.
        	if(models.size()>0 && lv.getFooterViewsCount()>0){
        		lv.removeFooterView(footerView);
        	}else{
        		lv.removeFooterView(footerView);
        		lv.addFooterView(footerView);
        	}
        	
        
            // Runs after the loop, so the ListView redraws once with all the new rows.
            myAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected String doInBackground(String... params) {

        	// Runs off the UI thread and loads every stored favourite at once, ordered by id
        	// descending.
        	models = db.findAll(FavoriteModel.class,"id desc");
			
						
			return "";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            
        }
	 
	}
}
