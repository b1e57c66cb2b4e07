/*
 * Shows a banner image with a live countdown to a deadline. InitTimeLayout requests the banner
 * list with bt set to 2 and displays the first row's "img" in time_bg. It reads that row's "memo"
 * as the deadline in epoch seconds and starts a Timer. Each second, CountdownTask splits the
 * remaining time into days, hours, minutes and seconds, and myHandler writes them, zero-padded,
 * into four TextViews. Tapping the banner opens the list screen with type 1 and closes this one.
 */
package com.yp.house.tejia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yp.hourse.R;
import com.yp.house.main.MyApplication;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;

public class XianshiActivity extends Activity {
	private boolean _animation = false;
	private MyApplication mAPP;
	private FinalHttp fh;
	private ImageView time_bg;
	private Timer timer;
	private TextView d_day, d_hour, d_min, d_second;
	/**
	 * Remaining time parts, written by the timer thread and read by myHandler.
	 */
	private long day, hour, min, s;
	private Handler myHandler;
	private FinalBitmap fb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xianshi);
		mAPP = (MyApplication) getApplication();
		mAPP.setOpenXianShi(true);
		time_bg = (ImageView) findViewById(R.id.time_bg);
		fb = FinalBitmap.create(getApplicationContext());
		fh = new FinalHttp();
		InitTimeLayout();
	}

	private void InitTimeLayout() {
		// 初始化时间层
		d_day = (TextView) findViewById(R.id.d_day);
		d_hour = (TextView) findViewById(R.id.d_hour);
		d_min = (TextView) findViewById(R.id.d_min);
		d_second = (TextView) findViewById(R.id.d_second);
		// The handler is created on the UI thread, so message 1 sent from the timer thread updates
		// the TextViews on the main thread.
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					d_day.setText(GetDoubleTime(day) + ":");
					d_hour.setText(GetDoubleTime(hour) + ":");
					d_min.setText(GetDoubleTime(min) + ":");
					d_second.setText(GetDoubleTime(s));
					break;
				}
			}
		};

		// 拦截触摸事件
		LinearLayout xianshiFirst = (LinearLayout) findViewById(R.id.xianshi_first);
		// Returning true consumes every touch on xianshi_first, so no touch passes through it.
		xianshiFirst.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		time_bg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(XianshiActivity.this,
						TehuiActivity.class);
				intent.putExtra("type", 1);
				startActivity(intent);
				XianshiActivity.this.finish();
			}
		});

		RelativeLayout img_qiang = (RelativeLayout) findViewById(R.id.img_qiang);
		AjaxParams params = new AjaxParams();
		params.put("bt", "2");
		fh.get(getResources().getString(R.string.API_Banner), params,
				new AjaxCallBack<Object>() {
					@Override
					public void onLoading(long count, long current) {
						super.onLoading(count, current);
					}

					@Override
					public void onSuccess(Object result) {
						try {
							JSONArray rows = new JSONArray(result
									.toString());
							// An empty array makes getJSONObject(0) throw JSONException, which is
							// caught, leaving no image and no timer.
							fb.display(time_bg, rows.getJSONObject(0)
									.getString("img"));
							Log.d("LILEI",
									rows.getJSONObject(0).getString("img"));
							// 开启倒计时
							CountdownTask task = new CountdownTask();
							task.setTime(Long.valueOf(rows.getJSONObject(0)
									.getString("memo")));
							timer = new Timer();
							// The first tick runs immediately, then one runs every 1000 ms.
							timer.schedule(task, 0, 1000);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown stops with the screen.
		if (timer != null) {
			timer.cancel();
		}
	}

	public class CountdownTask extends TimerTask {

		private long time;

		public void setTime(long t) {
			this.time = t;
		}

		public long getTime() {
			return time;
		}

		@Override
		public void run() {
			// memo is in seconds, so it is multiplied by 1000 to compare with the current time in
			// milliseconds.
			Date dt1 = new Date(time * 1000);
			Date dt2 = new Date();
			long d = dt1.getTime() - dt2.getTime();
			// Once the deadline has passed the countdown shows zeros and stops.
			if (d <= 0) {
				d = 0;
				cancel();
			}

			// For d = 90061000 ms this gives day 1, hour 1, min 1 and s 1, since each part
			// subtracts the larger units already counted.
			day = d / (1000 * 60 * 60 * 24);
			hour = d / (1000 * 60 * 60) - day * 24;
			min = d / (1000 * 60) - day * 24 * 60 - hour * 60;
			s = d / (1000) - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60;
			myHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Pads values below 10 with a leading zero, so 7 becomes "07" while 12 stays "12".
	 */
	private String GetDoubleTime(long time) {
		String str = "";
		if (time < 10)
			str = "0" + String.valueOf(time);
		else
			str = String.valueOf(time);
		return str;
	}

}
