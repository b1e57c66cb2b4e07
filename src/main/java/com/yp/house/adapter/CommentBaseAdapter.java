/*
 * Adapts a list of row maps to the comment row layout. Recycled rows reuse a ViewHolder kept in
 * each row's tag, so findViewById runs only when a row is first inflated.
 */
package com.yp.house.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yp.hourse.R;

import java.util.List;
import java.util.Map;

/**
 * 评论列表适配器. Each row map holds "name", "date" and "comment".
 */
public class CommentBaseAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private List<Map<String, Object>> data;

	public CommentBaseAdapter(Context context, List<Map<String, Object>> _data) {
		//根据context上下文加载布局
		this.mInflater = LayoutInflater.from(context);
		// The list is held by reference, so changes to it show up after notifyDataSetChanged.
		this.data = _data;
	}

	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public Object getItem(int position) {
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.house_commentlistview_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.comment = (TextView) convertView.findViewById(R.id.comment);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every row needs non-null values under all three keys, since toString is called on each.
		holder.name.setText(data.get(position).get("name").toString());
		holder.date.setText(data.get(position).get("date").toString());
		holder.comment.setText(data.get(position).get("comment").toString());

		return convertView;
	}

	/**
	 * Views looked up once per inflated row and cached in the row's tag.
	 */
	public class ViewHolder {
		TextView name;
		TextView date;
		TextView comment;
	}

}
