/*
 * Hosts four content screens in a TabHost that is switched from a RadioGroup rather than from the
 * tab indicators. On each radio change the listener selects the tab by tag and sets the title
 * text. It then passes the old and new left offsets of the tab_bottom image to
 * MyCommon.moveFrontBg and records the new offset in startLeft. The image is a quarter of the
 * screen wide, so tab n, counting from 0, sits at n * _width / 4. The RadioGroup is also handed to
 * MyApplication.
 */
package com.yp.house.tejia;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.kevin.common.MyCommon;
import com.yp.hourse.R;
import com.yp.house.main.MyApplication;

public class TejiaActivity extends TabActivity {
	private MyApplication mAPP = null;
	private TabHost tabHost;
	private TextView title;
	private RadioGroup radioGroup;
	private int _width;
	private RelativeLayout.LayoutParams tabBottomParams;
	private ImageView img;
	/**
	 * Left offset where the indicator was last placed; it starts at 0, which matches the first
	 * tab.
	 */
	private int startLeft;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tejia);
		mAPP = (MyApplication) getApplication();

		title = (TextView) findViewById(R.id.title);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		_width = metric.widthPixels; // 屏幕宽度

		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("tab1")
				.setContent(new Intent(this, XianshiActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("tab2")
				.setContent(new Intent(this, TehuiActivity.class).putExtra("type", 2)));
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator("tab3")
				.setContent(new Intent(this, JingxiActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator("tab4")
				.setContent(new Intent(this, NewsActivity.class)));

		radioGroup = (RadioGroup) findViewById(R.id.tejia_radiogroup);
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);
		mAPP.setTjRadioGroup(radioGroup);

		img = (ImageView) findViewById(R.id.tab_bottom);
		this.tabBottomParams = (RelativeLayout.LayoutParams) img.getLayoutParams();
		// Four tabs share the width; for a 1080-pixel screen the indicator is 270 pixels wide.
		this.tabBottomParams.width = _width / 4;
		img.setLayoutParams(this.tabBottomParams);

	}

	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// With a width of 1080, moving from the first tab to the third passes 0 and 540, then
			// stores 540 as the start for the next move; the division runs first, so a width of
			// 1082 still gives 270 and 540.
			switch (checkedId) {
			case R.id.radio_xianshi:
				Log.i("startLeft", String.valueOf(startLeft));
				tabHost.setCurrentTabByTag("tab1");
				MyCommon.moveFrontBg(img, startLeft, 0, 0, 0);
				title.setText(getResources().getString(R.string.xianshi));
				startLeft = 0;
				break;
			case R.id.radio_tehui:
				Log.i("startLeft", String.valueOf(startLeft));
				tabHost.setCurrentTabByTag("tab2");
				MyCommon.moveFrontBg(img, startLeft, _width / 4, 0, 0);
				title.setText(getResources().getString(R.string.tehui));
				startLeft = _width / 4;
				break;
			case R.id.radio_jingxi:
				Log.i("startLeft", String.valueOf(startLeft));
				tabHost.setCurrentTabByTag("tab3");
				MyCommon.moveFrontBg(img, startLeft, _width / 4 * 2, 0, 0);
				title.setText(getResources().getString(R.string.jingxi));
				startLeft = _width / 4 * 2;
				break;
			case R.id.radio_news:
				tabHost.setCurrentTabByTag("tab4");
				Log.i("startLeft", String.valueOf(startLeft));
				MyCommon.moveFrontBg(img, startLeft, _width / 4 * 3, 0, 0);
				title.setText(getResources()
						.getString(R.string.shichangzixun));
				startLeft = _width / 4 * 3;
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added leaves the options menu empty.
		return true;
	}

}
