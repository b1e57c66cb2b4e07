/*
 * Binds list rows to a single row layout and opens DetailActivity when a row is tapped. getView
 * inflates house_listview_item2 once per recycled view, caches its children in a ViewHolder, fills
 * the image, title, intro and time from the row map, and hides the divider on the last row. The
 * click handler copies the row's fields into intent extras and also wraps the whole map for the
 * detail screen.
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
import com.yp.house.main.SerializableMap;
import com.yp.house.tejia.DetailActivity;

import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

/**
 * News list adapter. Each row map needs ct_id, c_id, img, title, intro and time with non-null
 * values, and the keys DetailActivity reads from it.
 */
public class NewsBaseAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private Context _context;
	/**
	 * Held by reference; the owning screen changes this list and then calls notifyDataSetChanged.
	 */
	private List<Map<String, Object>> data; 
     private FinalBitmap fb;
 	public NewsBaseAdapter(Context context, List<Map<String, Object>> _data){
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
    
    
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only one layout is used here, so any recycled view carries a complete ViewHolder.
		if (convertView == null) {
			holder = new ViewHolder();	
			
			convertView = mInflater.inflate(R.layout.house_listview_item2, null);
			holder.houseImage = (ImageView) convertView.findViewById(R.id.house_image);
			holder.title = (TextView) convertView.findViewById(R.id.house_title);
			holder.intro = (TextView) convertView.findViewById(R.id.house_intro);
			holder.divider = (LinearLayout) convertView.findViewById(R.id.divider);
			holder.time = (TextView) convertView.findViewById(R.id.house_time);

	        
			convertView.setTag(holder);	
			
		} else{
			holder = (ViewHolder) convertView.getTag();
		}
        
		// These values are marked final so that the click listener below captures this row's
		// values.
		final String ct_id = data.get(position).get("ct_id").toString();
		final String c_id = data.get(position).get("c_id").toString();
		final String img = data.get(position).get("img").toString();
		final String title = data.get(position).get("title").toString();
		final String desc = data.get(position).get("intro").toString();
		final String remark = data.get(position).get("time").toString();
		
		fb.display(holder.houseImage, img);
	 	holder.title.setText(title);
		holder.intro.setText(desc);
		holder.time.setText(remark);
		
		// getCount excludes list footers, so the last data row is getCount()-1. With 3 rows,
		// position 2 hides its divider and positions 0 and 1 show it. The else branch restores the
		// divider on a recycled view that was last before.
		if(position==getCount()-1){
			holder.divider.setVisibility(View.GONE);
		}else{
			holder.divider.setVisibility(View.VISIBLE);
		}
		 
		
		// The listener is replaced on every bind, so a recycled row opens the detail for its
		// current position.
		convertView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_context, DetailActivity.class);
				// ct_id and c_id are sent as ints, so both must be numeric strings or the tap
				// throws NumberFormatException.
				intent.putExtra("ct_id",Integer.parseInt(ct_id));
				intent.putExtra("c_id",Integer.parseInt(c_id));
				intent.putExtra("img",img);
				intent.putExtra("title",title);
				intent.putExtra("desc",desc);
				intent.putExtra("remark",remark);
				// DetailActivity reads the whole row from "map".
				SerializableMap myMap = new SerializableMap();
				myMap.setMap(data.get(position));
				intent.putExtra("map", myMap);
				
				_context.startActivity(intent);
			}
		});
		
		return convertView;
	}

	/**
	 * Holds the row's child views, looked up once per inflated row.
	 */
	public class ViewHolder {
		ImageView houseImage;	
		LinearLayout divider;
		TextView title;
		TextView intro;
		TextView time;
	}

}
