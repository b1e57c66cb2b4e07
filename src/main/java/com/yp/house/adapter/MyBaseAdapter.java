/*
 * Binds a list of house-listing maps to ListView rows, choosing one of two row layouts by the
 * numeric ct_id of each row. getView reads every field from the row map, inflates the layout and
 * caches its child views in a ViewHolder on first use, then fills them. Rows with ct_id 1 to 3 get
 * sale and discount icons, a tag image, a booking count and a call button that opens
 * LoginAlertActivity. Other rows show only the image, title, intro and creation time.
 */
package com.yp.house.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yp.hourse.R;
import com.yp.house.setting.LoginAlertActivity;

import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

public class MyBaseAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private Context _context;
	/**
	 * Held by reference, so changes the caller makes to this list show after notifyDataSetChanged.
	 */
	private List<Map<String, Object>> data; 
     /**
      * One image loader per adapter, used to load each row's image URL into its ImageView.
      */
     private FinalBitmap fb;
 	public MyBaseAdapter(Context context, List<Map<String, Object>> _data){
		//根据context上下文加载布局
		this.mInflater = LayoutInflater.from(context); 
		this.data = _data;
		fb = FinalBitmap.create(context);//初始化FinalBitmap模块
		this._context = context;
	}
	@Override
	public int getCount() {
		return this.data.size();

	}

	@Override
	public Object getItem(int position) {
		return position;
	}
 
	@Override
	public long getItemId(int position) {
		return position;
	}

	// Types 4, 5 and 6 use the second layout, so a row view is reused only for a row of its own layout.
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Follows the same rule as the inflation branch in getView: "5" parses to 5 and gives type
		// 1, while "2" gives type 0. A non-numeric ct_id throws NumberFormatException.
		int ct_id = Integer.parseInt(data.get(position).get("ct_id").toString());
		return (ct_id==4 || ct_id==5 || ct_id==6) ? 1 : 0;
	}
    
    
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
	    // Every key read below must be present with a non-null value, because toString is called
	    // on it directly; only hasread may be missing.
	    final int ct_id = Integer.parseInt(data.get(position).get("ct_id").toString());
	    final String c_id = data.get(position).get("c_id").toString();
	    String tag_img = data.get(position).get("tag_img").toString();
	    final String tel = data.get(position).get("tel").toString();
	    String smallimg = data.get(position).get("smallimg").toString();
	    String title = data.get(position).get("title").toString();
	    String issale = data.get(position).get("issale").toString();
	    String isfavorable = data.get(position).get("isfavorable").toString();
	    String desc = data.get(position).get("desc").toString();
	    String favorable = data.get(position).get("favorable").toString();
	    String into = data.get(position).get("into").toString();
	    String createdateline = data.get(position).get("createdateline").toString();
	    String total = data.get(position).get("total").toString();
	    String bespeak_total = data.get(position).get("bespeak_total").toString();
	    String lastdateline = data.get(position).get("lastdateline").toString();
	    // A missing hasread comes back from GetValueFromMap as Integer 0, so it parses to 0 and
	    // the row counts as unread.
	    int hasRead = Integer.parseInt(this.GetValueFromMap(data.get(position), "hasread").toString()) ;
		// A recycled view comes from a row of the same view type, so its holder has the fields
		// this row's branch needs.
		if (convertView == null) {
			holder = new ViewHolder();	
			if(ct_id==4 || ct_id==5 || ct_id==6){
				convertView = mInflater.inflate(R.layout.house_listview_item2, null);				
			}else{
				// Only this layout has the price, icon, tag and booking views. For rows of the
				// second layout these holder fields stay null, which is why the block that uses
				// them is limited to ct_id 1 to 3.
				convertView = mInflater.inflate(R.layout.house_listview_item, null);
				holder.youhui = (TextView) convertView.findViewById(R.id.house_youhui);
				holder.callphone = (ImageView) convertView.findViewById(R.id.callPhone);
				
				holder.zheIcon= (ImageView) convertView.findViewById(R.id.ico_zhe);
				holder.huiIcon= (ImageView) convertView.findViewById(R.id.ico_hui);
				
				holder.tag_img = (ImageView) convertView.findViewById(R.id.tag_img);
				
				holder.list_qiang = (LinearLayout) convertView.findViewById(R.id.list_qiang);
				holder.house_viewhouse = (TextView) convertView.findViewById(R.id.house_viewhouse);
			}

			// These four views exist in both layouts, so they are looked up for every row type.
			holder.houseImage = (ImageView) convertView.findViewById(R.id.house_image);
			holder.title = (TextView) convertView.findViewById(R.id.house_title);
			holder.intro = (TextView) convertView.findViewById(R.id.house_intro);
			holder.time = (TextView) convertView.findViewById(R.id.house_time);

			convertView.setTag(holder);	
		} else{
			holder = (ViewHolder) convertView.getTag();
		}
        
		fb.display(holder.houseImage, smallimg);
	 	holder.title.setText(title);
	 	
 	 	// Rows with ct_id 0 or above 6 also use the first layout but skip this block, and show
 	 	// intro and creation time like the second layout.
 	 	if(ct_id==1 || ct_id==2 || ct_id==3){
	 		
			// The string "0" hides the icon, and any other value shows it.
			if(issale.equalsIgnoreCase("0")){
				holder.huiIcon.setVisibility(View.GONE);
			}else{
				holder.huiIcon.setVisibility(View.VISIBLE);
			}
			if(isfavorable.equalsIgnoreCase("0")){
				holder.zheIcon.setVisibility(View.GONE);
			}else{
				holder.zheIcon.setVisibility(View.VISIBLE);
			}
	 		// ct_id 1 hides the whole booking area. ct_id 2 and 3 show it with the booking count,
	 		// in a colour that marks whether the row was read.
	 		if(ct_id==1){
	 			holder.list_qiang.setVisibility(View.GONE);
	 		}else{
		 		// 我要看房button
		 		if(hasRead==1){
		 			holder.house_viewhouse.setTextColor(_context.getResources().getColor(R.color.house_viewhouse_2));
		 		}else{
		 			holder.house_viewhouse.setTextColor(_context.getResources().getColor(R.color.house_viewhouse_1));
		 		}
		 		
		 		holder.house_viewhouse.setText("我要看房:"+bespeak_total);	 		
	 		}
	 		
	 		fb.display(holder.tag_img, tag_img);

	 	 	holder.title.setText(title);
			holder.intro.setText(desc);
			holder.youhui.setText("优惠:"+favorable);
			holder.time.setText("推送"+total+"套," + lastdateline	+ "前有效");
			
			
			// A new listener is set on every bind, so a recycled button carries this row's tel,
			// ct_id and c_id into LoginAlertActivity.
			holder.callphone.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(_context,LoginAlertActivity.class);
					intent.putExtra("tel",tel);
					// ct_id goes out as a String under the key "ctid".
					intent.putExtra("ctid", String.valueOf(ct_id));
					intent.putExtra("cid", c_id);
					_context.startActivity(intent);
					
				}
			});
			
	 	}else{
	 		// Other row types take their intro from the "into" key and their time from
	 		// "createdateline", unchanged.
	 		holder.intro.setText(into);
	 		holder.time.setText(createdateline);
	 	}
		
		return convertView;
	}
	/**
	 * Returns the map's value for the key, or Integer 0 when the key is absent; a key that is
	 * present with a null value returns null.
	 */
	private Object GetValueFromMap(Map<String, Object> map,String key){
		Object value = 0;
		if(map.containsKey(key)){
			value = map.get(key);
		}
		return value;
	}
	/**
	 * Caches child view lookups per row view; which fields are set depends on the layout that was
	 * inflated.
	 */
	public class ViewHolder {
		ImageView houseImage;
		ImageView callphone;
		ImageView zheIcon;
		ImageView huiIcon;
		ImageView tag_img;
		
		
		TextView title;
		TextView youhui;
		TextView intro;
		TextView time;
		
		TextView house_viewhouse;
		LinearLayout list_qiang;
	}

}
