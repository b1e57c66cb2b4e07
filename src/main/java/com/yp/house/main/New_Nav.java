package com.yp.house.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.yp.hourse.R;
import com.yp.house.adapter.ViewPagerAdapter;
import com.yp.house.model.LoginUserModel;
import com.yp.house.setting.SettingActivity;
import com.yp.house.tejia.DetailActivity;
import com.yp.house.tejia.TehuiActivity;
import com.yp.house.tejia.XianshiActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新的主页面，类似导航页面
 */
public class New_Nav extends Activity {
	private RelativeLayout nav_tehui, nav_jingxi, nav_news, nav_market, nav_315,nav_login,nav_fav,nav_setting,nav_saoyisao;
	private LinearLayout nav_xianshi;
	private TextView xianshi_count, tehui_count, jingxi_count, market_count, city_count,news_count,loginStatus;
	private Intent intent;
	private MyApplication mAPP;
	public static New_Nav instance = null;
	public static boolean isForeground = false;
	private HttpUtils http;
	private BitmapUtils bitmapUtils;
	private ProgressDialog progressDialog;
	private FinalDb db;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_nav);
		// Holds the saved login row that logging out deletes.
		db=FinalDb.create(this);
		instance = this;
		isForeground = true;
		mAPP = (MyApplication) getApplicationContext();
		xianshi_count = (TextView) findViewById(R.id.xianshi_count);
		tehui_count = (TextView) findViewById(R.id.tehui_count);
		jingxi_count = (TextView) findViewById(R.id.jingxi_count);
		market_count = (TextView) findViewById(R.id.market_count);
		city_count = (TextView) findViewById(R.id.city_count);
		news_count=(TextView) findViewById(R.id.news_count);
		// Needs mAPP and the six badge views set above, so it must stay after them.
		UpdateUnreadTips();
		http = new HttpUtils();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请稍等。。。");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		
		//加载动画
		ImageView xianshi_icon=(ImageView) findViewById(R.id.xianshi_icon);
		// Slides the icon 20 px right and back, without end.
		TranslateAnimation slideAnimation = new TranslateAnimation(0, 20, 0, 0);
		slideAnimation.setDuration(250);//设置动画持续时间
		slideAnimation.setRepeatCount(Animation.INFINITE);//设置重复次数
		slideAnimation.setRepeatMode(Animation.REVERSE);
		//将动画添加到组件
		xianshi_icon.setAnimation(slideAnimation);
		//启动动画
		slideAnimation.start();		
		
		loginStatus=(TextView) findViewById(R.id.loginStatus);
		nav_login=(RelativeLayout) findViewById(R.id.nav_login);
		// The label shows the logout text only while logged in; otherwise the layout's default
		// text stays.
		if(mAPP.getLoginStatus()){
			loginStatus.setText("退出");
		}
		nav_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(mAPP.getLoginStatus()){
					mAPP.setLoginStatus(false);
					// Logging out clears the flag and every stored LoginUserModel row, then resets
					// the label.
					db.deleteAll(LoginUserModel.class);
					loginStatus.setText("登录");
				}else{
					intent = new Intent(New_Nav.this, NewLoginActivity.class);
					intent.putExtra("CloseMain", true);
					startActivity(intent);
				}
			}
		});
		
		bitmapUtils = new BitmapUtils(this);
		// Must be set before InitTopImage, whose success callback inflates the banner with it.
		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		nav_xianshi = (LinearLayout) findViewById(R.id.nav_xianshi);
		nav_xianshi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mAPP.setUnReadXianShi(0);
				intent = new Intent(New_Nav.this, XianshiActivity.class);
				startActivity(intent);
			}
		});
		
		nav_saoyisao=(RelativeLayout) findViewById(R.id.nav_saoyisao);
		nav_saoyisao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				intent=new Intent(New_Nav.this,CaptureActivity.class);
				// The scan result comes back through onActivityResult; its code 100 is never
				// checked there.
				startActivityForResult(intent, 100);
			}
		});

		nav_tehui = (RelativeLayout) findViewById(R.id.nav_tehui);
		nav_tehui.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each tile zeroes its unread count before opening, so onResume hides the badge on
				// return.
				mAPP.setUnReadTeHui(0);
				intent = new Intent(New_Nav.this, TehuiActivity.class);
				// Tiles share TehuiActivity and differ only by this type: 2, 3, 4, 5, 6 and 7 for
				// favourites.
				intent.putExtra("type", 2);
				startActivity(intent);
			}
		});

		nav_jingxi = (RelativeLayout) findViewById(R.id.nav_jingxi);
		nav_jingxi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mAPP.setUnReadJingXi(0);
				intent = new Intent(New_Nav.this, TehuiActivity.class);
				intent.putExtra("type", 3);
				startActivity(intent);
			}
		});
		nav_news = (RelativeLayout) findViewById(R.id.nav_news);
		nav_news.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mAPP.setUnReadNews(0);
				intent = new Intent(New_Nav.this, TehuiActivity.class);
				intent.putExtra("type", 4);
				startActivity(intent);
			}
		});
		nav_market = (RelativeLayout) findViewById(R.id.nav_market);
		nav_market.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mAPP.setUnReadMarket(0);
				intent = new Intent(New_Nav.this, TehuiActivity.class);
				intent.putExtra("type", 5);
				startActivity(intent);
			}
		});
		nav_315 = (RelativeLayout) findViewById(R.id.nav_315);
		nav_315.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mAPP.setUnRead315(0);
				intent = new Intent(New_Nav.this, TehuiActivity.class);
				intent.putExtra("type", 6);
				startActivity(intent);
			}
		});
		
		nav_fav=(RelativeLayout) findViewById(R.id.nav_fav);
		nav_fav.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				intent = new Intent(New_Nav.this, TehuiActivity.class);
				intent.putExtra("type", 7);
				startActivity(intent);
			}
		});
		
		nav_setting=(RelativeLayout) findViewById(R.id.nav_setting);
		nav_setting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				intent = new Intent(New_Nav.this, SettingActivity.class);
				startActivity(intent);
			}
		});
		
		InitTopImage();
	}

	/**
	 * Index of the banner page on screen; it picks both the enlarged dot and the row a banner tap
	 * opens.
	 */
	private int oldPosition = 0;

	private LayoutInflater inflater;

	private void ShowDetail(int ctid,int cid){
		Log.d("LILEI", "ctid:"+ctid+"|cid="+cid);
		RequestParams params=new RequestParams();
		params.addQueryStringParameter("ct",String.valueOf(ctid));
		params.addQueryStringParameter("c",String.valueOf(cid));
		_ShowDetail(params);
	}
	
	/**
	 * The qrcode value is not read; this overload always sends qrcode=1.
	 */
	private void ShowDetail(int ctid,int cid,int qrcode){
		Log.d("LILEI", "ctid:"+ctid+"|cid="+cid);
		RequestParams params=new RequestParams();
		params.addQueryStringParameter("ct",String.valueOf(ctid));
		params.addQueryStringParameter("c",String.valueOf(cid));
		params.addQueryStringParameter("qrcode","1");
		_ShowDetail(params);
	}
	
	/**
	 * Fetches one item by POST and opens DetailActivity with its fields in a SerializableMap under
	 * "map".
	 */
	private void _ShowDetail(RequestParams params){
		http.send(HttpRequest.HttpMethod.POST,
				getResources().getString(R.string.API_OneContent), params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// The dialog cannot be cancelled, so it has to be closed on both success
						// and failure.
						progressDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Closed before parsing, so a malformed response leaves no dialog and
						// opens nothing.
						progressDialog.cancel();
						try {
							JSONObject item= new JSONObject(
									responseInfo.result);
							// An item the server doesn't have (a stale QR code) opens nothing.
							if(item.has("err")){
								Toast.makeText(New_Nav.this, item.getString("err"), Toast.LENGTH_LONG).show();
								return;
							}
							
							Intent intent=new Intent(New_Nav.this, DetailActivity.class);
							SerializableMap myMap=new SerializableMap();
							Map<String, Object> map = new HashMap<String, Object>();
							// Missing keys become empty strings, so DetailActivity gets all
							// fifteen keys every time.
							map.put("ct_id", GetValueFromJsonObj(item, "ct_id"));
							map.put("c_id", GetValueFromJsonObj(item, "c_id"));
							map.put("tag_img", GetValueFromJsonObj(item, "tag_img"));
							map.put("tel", GetValueFromJsonObj(item, "tel"));
							map.put("smallimg", GetValueFromJsonObj(item, "smallimg"));
							map.put("title", GetValueFromJsonObj(item, "title"));
							map.put("issale", GetValueFromJsonObj(item, "issale"));
							map.put("isfavorable", GetValueFromJsonObj(item, "isfavorable"));
							map.put("desc", GetValueFromJsonObj(item, "desc"));
							map.put("favorable", GetValueFromJsonObj(item, "favorable"));
							map.put("into", GetValueFromJsonObj(item, "into"));
							map.put("createdateline", GetValueFromJsonObj(item, "createdateline"));
							map.put("lastdateline", GetValueFromJsonObj(item, "lastdateline"));
							map.put("total", GetValueFromJsonObj(item, "total"));
							map.put("bespeak_total", GetValueFromJsonObj(item, "bespeak_total"));
							myMap.setMap(map);
							
							Bundle bundle=new Bundle();
							bundle.putSerializable("map", myMap);
							intent.putExtras(bundle);
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(New_Nav.this, msg, Toast.LENGTH_LONG).show();
						progressDialog.cancel();
					}

				});
	}
	
	/**
	 * Returns "" when the key is absent or unreadable, never null.
	 */
	private String GetValueFromJsonObj(JSONObject obj,String key){
		String returnValue="";
		if(obj.has(key)){
			try {
				returnValue=obj.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return returnValue;
	}
	/**
	 * Loads banner rows and builds a pager with one image and one indicator dot per row.
	 */
	private void InitTopImage() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("bt", "1");
		http.send(HttpRequest.HttpMethod.GET, getResources()
				.getString(R.string.API_Banner), params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							// l1 is the 20x20 dot for other pages, l2 the 40x40 dot for the
							// current one; both keep a 10 px right margin.
							final LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(
									new ViewGroup.LayoutParams(20, 20));
							final LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
									new ViewGroup.LayoutParams(40, 40));
							l1.setMargins(0, 0, 10, 0);
							l2.setMargins(0, 0, 10, 0);
							final JSONArray rows = new JSONArray(
									responseInfo.result);
							View view = inflater
									.inflate(R.layout.house_headview, null);
							final LinearLayout loadingImageList = (LinearLayout) view
									.findViewById(R.id.imagelist_num_xianshi);
							final TextView image_desc = (TextView) view
									.findViewById(R.id.image_desc);
							ArrayList<ImageView> images = new ArrayList<ImageView>();
							for (int i = 0; i < rows.length(); i++) {
								JSONObject item = rows.getJSONObject(i);
								Log.d("LILEI", item.getString("img"));
								ImageView imageView = new ImageView(
										getApplicationContext());
								imageView
										.setScaleType(ImageView.ScaleType.FIT_XY);
								bitmapUtils.display(imageView,
										item.getString("img"));
								ImageView imgvpointer = new ImageView(
										getApplicationContext());
								imgvpointer
										.setBackgroundResource(R.drawable.dot_normal);

								// Page 0 is the one first shown, so its description and large dot
								// are set up front.
								if (i == 0) {
									image_desc.setText(item.getString("desc"));
									imgvpointer.setLayoutParams(l2);
								} else {
									imgvpointer.setLayoutParams(l1);
								}
								imageView
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												try {
													// Reads oldPosition, not i, so a tap acts on the
													// page now shown.
													String url = rows
															.getJSONObject(
																	oldPosition)
															.getString("url");
													Log.d("LILEI", url);
													// A JSON null url reads back as the text "null";
													// such rows open the detail view by ct_id and c_id
													// instead of a browser.
													if (!url
															.equalsIgnoreCase("null")) {
														Intent intent = new Intent();
														intent.setAction("android.intent.action.VIEW");
														Uri content_url = Uri
																.parse(url);
														intent.setData(content_url);
														startActivity(intent);
													}else{
														int ctid=rows.getJSONObject(oldPosition).getInt("ct_id");
														int cid=rows.getJSONObject(oldPosition).getInt("c_id");
														ShowDetail(ctid, cid);
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}

											}
										});
								images.add(imageView);
								loadingImageList.addView(imgvpointer);
							}
							final ViewPager mViewPager = (ViewPager) view
									.findViewById(R.id.imagelist_xianshi);
							ViewPagerAdapter adapter = new ViewPagerAdapter(
									images);
							mViewPager.setAdapter(adapter);
							mViewPager
									.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

										@Override
										public void onPageSelected(int position) {
											// Shrinks the previous dot before oldPosition is
											// overwritten below; changing that order would leave
											// the old dot large.
											loadingImageList.getChildAt(
													oldPosition)
													.setLayoutParams(l1);
											loadingImageList
													.getChildAt(position)
													.setLayoutParams(l2);
											try {
												image_desc
														.setText(rows
																.getJSONObject(
																		position)
																.getString(
																		"desc"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
											oldPosition = position;
										}

										@Override
										public void onPageScrolled(int arg0,
												float arg1, int arg2) {

										}

										@Override
										public void onPageScrollStateChanged(
												int arg0) {

										}
									});
							// An empty array keeps the layout's existing header instead of a blank
							// pager.
							if (rows.length() > 0) {
								RelativeLayout rlayout = (RelativeLayout) findViewById(R.id.main_top_div);
								rlayout.removeAllViews();
								rlayout.addView(view);
							}
						} catch (JSONException e) {

						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}
				});
	}

	/**
	 * A zero count hides its badge with INVISIBLE, which keeps its space in the layout.
	 */
	public void UpdateUnreadTips() {
		if (mAPP.getUnReadXianShi() != 0) {
			xianshi_count.setVisibility(View.VISIBLE);
			xianshi_count.setText(String.valueOf(mAPP.getUnReadXianShi()));
		} else {
			xianshi_count.setVisibility(View.INVISIBLE);
		}
		if (mAPP.getUnReadTeHui() != 0) {
			tehui_count.setVisibility(View.VISIBLE);
			tehui_count.setText(String.valueOf(mAPP.getUnReadTeHui()));
		} else {
			tehui_count.setVisibility(View.INVISIBLE);
		}
		if (mAPP.getUnReadJingXi() != 0) {
			jingxi_count.setVisibility(View.VISIBLE);
			jingxi_count.setText(String.valueOf(mAPP.getUnReadJingXi()));
		} else {
			jingxi_count.setVisibility(View.INVISIBLE);
		}
		if (mAPP.getUnReadNews() != 0) {
			news_count.setVisibility(View.VISIBLE);
			news_count.setText(String.valueOf(mAPP.getUnReadNews()));
		} else {
			news_count.setVisibility(View.INVISIBLE);
		}
		if (mAPP.getUnReadMarket() != 0) {
			market_count.setVisibility(View.VISIBLE);
			market_count.setText(String.valueOf(mAPP.getUnReadMarket()));
		} else {
			market_count.setVisibility(View.INVISIBLE);
		}
		if (mAPP.getUnRead315() != 0) {
			// The 315 count is shown in city_count.
			city_count.setVisibility(View.VISIBLE);
			city_count.setText(String.valueOf(mAPP.getUnRead315()));
		} else {
			city_count.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onResume() {
		// Refreshes badges cleared by tiles opened from here.
		UpdateUnreadTips();
		isForeground = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 20 carries the scanned ids; a missing extra sends 0.
		if(20==resultCode){
			ShowDetail(data.getIntExtra("ct_id", 0), data.getIntExtra("c_id", 0), 1);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
