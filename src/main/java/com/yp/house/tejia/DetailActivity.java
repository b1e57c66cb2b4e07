/*
 * Shows one content item in a WebView and wires its toolbar for favouriting, commenting, the
 * comment list, sharing, booking and house viewing. The item arrives as a SerializableMap under
 * the intent extra "map". Its "ct_id" and "c_id" entries become ctid and cid, which key the detail
 * URL, the local FinalDb rows, the server booking check and the extras on the Intents sent onward.
 * onCreate builds the shared helpers (WeChat API, FinalDb, HttpUtils, progress dialog, alpha
 * animation) before the Init methods run, because their click listeners use them. Actions that
 * need an account check MyApplication's login status and send logged-out users to
 * LoginAlertActivity with a type code instead.
 */
package com.yp.house.tejia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kevin.common.MyCommon;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yp.hourse.R;
import com.yp.hourse.WebViewActivity;
import com.yp.house.main.MyApplication;
import com.yp.house.main.SerializableMap;
import com.yp.house.main.UpdateInfoActivity;
import com.yp.house.model.FavoriteModel;
import com.yp.house.model.ListItemModel;
import com.yp.house.setting.LoginAlertActivity;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资讯，悬赏，房源 活动内容详细页面
 */
public class DetailActivity extends Activity {


	/**
	 * Overlay for short status messages such as the favourite result; it is visible only while the
	 * alpha animation runs, because the listener shows it on start and hides it on end.
	 */
	private LinearLayout alert;
	//分享容器
	private RelativeLayout share_layout;
	// 分享面板内容
	private LinearLayout share_content;
	// 提示内容
	private TextView alertText;
	// 页面标题
	private TextView titleText;
	// 详细页面
	private WebView wv_content;
	// 收藏
	private ImageView fav_menu;
	// 评论
	private ImageView submit_menu;
	//分享
	private ImageView share_menu;
	// 底部按钮一
	private LinearLayout bottom_btn_1;
	//底部按钮二
	private LinearLayout bottom_btn_2;
	// 动画实例
	private AlphaAnimation animation;
	// content type
	private int ctid;
	// cid
	private int cid;
	// 数据源
	private SerializableMap serializableMap;
	// 数据库
	private FinalDb db;
	// 是否收藏
	private boolean favoriteStatus = false;
	// app
	private MyApplication mAPP;
	// http请求标示
	private HttpUtils http;
	// 请求等待框
	private ProgressDialog progressDialog;

	// 微信
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI api;

	
	/**
	 * Steps run in a fixed order: db, http, progressDialog, the bottom buttons, alert and
	 * animation must exist, and ctid and cid must be parsed, before the Init methods attach
	 * listeners or build the WebView URL from them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		
		// 微信分享
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		api.registerApp(APP_ID);
		
		db = FinalDb.create(this);
		http = new HttpUtils();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请稍等。。。");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		// The starting Intent must carry extras holding a SerializableMap under "map", with
		// "ct_id" and "c_id" entries whose toString is numeric; otherwise this line or the
		// parseInt calls throw. For example, ct_id held as the Integer 2 or the String "2" both
		// give ctid 2.
		serializableMap = (SerializableMap) getIntent().getExtras().get("map");
		ctid = Integer.parseInt(serializableMap.getMap().get("ct_id")
				.toString());
		cid = Integer.parseInt(serializableMap.getMap().get("c_id").toString());

		//按钮容器
		bottom_btn_1 = (LinearLayout) findViewById(R.id.bottom_btn_1);
		bottom_btn_2 = (LinearLayout) findViewById(R.id.bottom_btn_2);

		mAPP = (MyApplication) DetailActivity.this.getApplication();

		alert = (LinearLayout) findViewById(R.id.alert);
		// 设置背景透明度
		alert.getBackground().setAlpha(200);

		// alertText sits inside the alert overlay, so setting its text before starting the
		// animation decides what the fading overlay says.
		alertText = (TextView) findViewById(R.id.alertText);

		// 提示动画
		animation = new AlphaAnimation(0.0f, 1.0f);
		// The fade in lasts 1000 ms. Because onAnimationEnd sets GONE, the message appears for
		// about a second and then disappears at once instead of fading out.
		animation.setDuration(1000);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				alert.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				alert.setVisibility(View.GONE);
			}
		});
		// 初始化webview
		InitWebView();
		// 评论按钮
		submit_menu = (ImageView) findViewById(R.id.submit_menu);
		// Logged-out users get LoginAlertActivity with type 3. Logged-in users go to
		// SumbitCommentActivity with ctid and cid passed as strings under "ct" and "c".
		submit_menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (!mAPP.getLoginStatus()) {
					intent = new Intent(DetailActivity.this,
							LoginAlertActivity.class);
					intent.putExtra("type", 3);
				} else {
					intent = new Intent(DetailActivity.this,SumbitCommentActivity.class);
					intent.putExtra("ct", String.valueOf(ctid));
					intent.putExtra("c", String.valueOf(cid));
				}

				startActivity(intent);
			}
		});
		
		// 评论列表
		InitListBtn();
		// 返回按钮
		InitBackBtn();
		// 收藏按钮
		InitFavBtn();
		
		//分享
		InitShareBtn();
		
		// 预约按钮
		InitYuYueBtn();
		// 界面标题
		InitTitleText();
		//查看好房
		InitViewHouseBtn();

		// 记录已浏览的内容，不存在则保存
		List<ListItemModel> modelList = db.findAllByWhere(ListItemModel.class,
				"cid=" + cid + " and ctid=" + ctid);
		// Saving only when the query finds no row keeps one ListItemModel per cid/ctid pair, no
		// matter how often the same item is opened.
		if (modelList.size() == 0) {
			ListItemModel model = new ListItemModel();
			model.setCid(cid);
			model.setCtid(ctid);
			db.save(model);
		}

	}
	
	/**
	 * 初始化查看按钮
	 */
	private void InitViewHouseBtn()
	{
		//初始化人数
		TextView viewNum=(TextView)findViewById(R.id.viewhousenum);
		// Requires a "bespeak_total" entry in the map; its toString is shown as is, so a value of
		// 12 displays "12".
		viewNum.setText(serializableMap.getMap().get("bespeak_total").toString());
		findViewById(R.id.viewhouse_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Type 2 selects the house-viewing flow in ShowUpdateInfoActivity; the booking
				// buttons pass 1.
				ShowUpdateInfoActivity(2);
			}
		});
	}

	/**
	 * 评论列表点击操作
	 */
	private void InitListBtn()
	{
		ImageView commentlist_menu = (ImageView) findViewById(R.id.commentlist_menu);
		// The comment list receives the ids as strings under "ctid" and "cid", which are different
		// keys from the "ct" and "c" used by the comment form.
		commentlist_menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent listIntent = new Intent(DetailActivity.this,
						CommentListActivity.class);
				listIntent.putExtra("ctid", String.valueOf(ctid));
				listIntent.putExtra("cid", String.valueOf(cid));
				startActivity(listIntent);
			}
		});
	}
	/**
	 * 初始化webview
	 */
	private void InitWebView()
	{
		wv_content = (WebView) findViewById(R.id.wv_content);
		// 设置可以支持 javascript 脚本
		wv_content.getSettings().setJavaScriptEnabled(true);
		// The query has the form ?ct=<ctid>&c=<cid>&r=<current millis>. For example, ctid 2 and
		// cid 15 give "?ct=2&c=15&r=" followed by the time. The r value makes the URL different on
		// each load, so an earlier cached page is not reused.
		wv_content.loadUrl(getResources().getString(R.string.API_Detail) + "?ct="
				+ ctid + "&c=" + cid + "&r="
				+ String.valueOf(System.currentTimeMillis()));
	}
	/**
	 * 预约按钮
	 */
	private void InitYuYueBtn()
	{
		// bottom_btn_1 runs the server-checked booking flow with type 1.
		bottom_btn_1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowUpdateInfoActivity(1);
			}
		});

		// Unlike bottom_btn_1, this button never contacts the server; it always opens
		// LoginAlertActivity and only the extras differ.
		findViewById(R.id.yuyue_btn2).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(DetailActivity.this,
						LoginAlertActivity.class);
				if (!mAPP.getLoginStatus()) {
					// A logged-out user gets type 1. A logged-in user is sent the item's "tel"
					// and ids instead, on the same screen.
					intent.putExtra("type", 1);
				} else {
					intent.putExtra("tel", serializableMap.getMap().get("tel")
							.toString());
					intent.putExtra("ctid", String.valueOf(ctid));
					intent.putExtra("cid", String.valueOf(cid));
				}
				startActivity(intent);
			}
		});
		
	}
	/**
	 * Returns null instead of throwing when the text is not a JSON object, so every caller must
	 * check for null before reading fields.
	 */
	private JSONObject GetJsonObject(String jsonStr)
	{
		JSONObject obj = null;
		try {
			obj = new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * A logged-out user is sent straight to LoginAlertActivity with the same type. A logged-in
	 * user triggers a POST to API_validatebespeak carrying u, ct and c as query parameters, and
	 * the callback decides whether the form opens.
	 */
	private void ShowUpdateInfoActivity(final int type) {
		// 未登录操作
		if (!mAPP.getLoginStatus()) {
			Intent intent = new Intent(this, LoginAlertActivity.class);
			intent.putExtra("type", type);
			startActivity(intent);
		} else {
			// request server to check bespeak status
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("u", mAPP.getLoginUID());
			params.addQueryStringParameter("ct", String.valueOf(ctid));
			params.addQueryStringParameter("c", String.valueOf(cid));
			http.send(HttpRequest.HttpMethod.POST,
					getResources().getString(R.string.API_validatebespeak),
					params, new RequestCallBack<String>() {

						@Override
						public void onStart() {
							// The dialog was made non-cancelable, so it blocks the screen until
							// onSuccess or onFailure cancels it.
							progressDialog.show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							progressDialog.cancel();
							JSONObject object = GetJsonObject(responseInfo.result);
							try
							{
								// Only a status of 1 opens the form. Any other status shows the
								// already-submitted toast. A reply that is no JSON object does neither.
								if(object!=null && object.getInt("status")==1)
								{
									Intent intent = new Intent(DetailActivity.this,
											UpdateInfoActivity.class);
									// 预约操作
									intent.putExtra("type", type);
									// Here ct and c travel as int extras, while the other screens
									// receive strings, so UpdateInfoActivity has to read them as
									// ints.
									intent.putExtra("ct", ctid);
									intent.putExtra("c", cid);
									startActivity(intent);
								}
								else if(object!=null)
								{
									//已经提交过了
									Toast.makeText(DetailActivity.this, "您已经提交过了，请勿重复提交！", Toast.LENGTH_LONG).show();
								}
							}
							catch (JSONException e) {
								// getInt throws when "status" is missing or not numeric. In that
								// case neither the form nor the toast appears, and only the stack
								// trace is printed.
								e.printStackTrace();
							}finally
							{
								progressDialog.cancel();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// msg is the text HttpUtils passes with the failure and is shown to
							// the user as is; the dialog is closed after it.
							Toast.makeText(DetailActivity.this, msg,
									Toast.LENGTH_LONG).show();
							progressDialog.cancel();
						}
					});

		}
	}
	/**
	 * 初始化分享按钮
	 */
	private void InitShareBtn()
	{
		// 分享浮层
		share_layout = (RelativeLayout) findViewById(R.id.share_layout);
		share_content = (LinearLayout) findViewById(R.id.share_content);
		share_menu = (ImageView) findViewById(R.id.share_menu);
		//wechat timeline
		ImageView share_wx2 = (ImageView) findViewById(R.id.share_wx2);
		// 微信
		ImageView share_wx = (ImageView) findViewById(R.id.share_wx);
		//sina 
		ImageView share_sina = (ImageView) findViewById(R.id.share_sina);
		//腾讯微博
		ImageView share_tencent = (ImageView) findViewById(R.id.share_tencent);
		//人人分享
		ImageView share_renren = (ImageView) findViewById(R.id.share_renren);
		
		//微信分享信息timeline
		share_wx2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WXTextObject textObj = new WXTextObject();
				textObj.text = "123";
				
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = textObj;
				msg.description = "123";
				
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// Each send gets a new id from buildTransaction, made of the "text" prefix and the
				// current milliseconds.
				req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
				req.message = msg;
				// WXSceneTimeline posts to WeChat Moments, while the share_wx handler below sends
				// the same kind of message with WXSceneSession to a chat. After handing the
				// request to WeChat, the detail screen finishes.
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				//调用api接口发送数据到微信
				api.sendReq(req);
				finish();
			}
		});
		//微信分享信息session
		share_wx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				WXTextObject textObj = new WXTextObject();
				textObj.text = "123";
				
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = textObj;
				msg.description = "123";
				
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneSession;
				//调用api接口发送数据到微信
				api.sendReq(req);
				finish();
			}
		});
		//调用腾讯微博接口分享
		share_tencent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(DetailActivity.this, WebViewActivity.class);
				//title,site,pic,url参数
				intent.putExtra("title", "QQ分享");
				// The web-based share targets open inside WebViewActivity, which receives a screen
				// title and the share page URL as extras.
				intent.putExtra("url", "http://share.v.t.qq.com/index.php?c=share&a=index&title=xx&site=1&pic=2&url=3");
				startActivity(intent);
			}
		});
		//调用人人分享接口
		share_renren.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent();
				intent.setClass(DetailActivity.this, WebViewActivity.class);
				//参数 resourceUrl title images description
				intent.putExtra("title", "人人分享");
				intent.putExtra("url", "http://widget.renren.com/dialog/share?resourceUrl=http://www.baidu.com&title=223&images=&description=333");
				startActivity(intent);
			}
		});
		//调用新浪微博接口
		share_sina.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent =new Intent();
				intent.setClass(DetailActivity.this, WebViewActivity.class);
				//参数 title url
				intent.putExtra("title", "新浪微博分享");
				intent.putExtra("url", "http://service.weibo.com/share/share.php?title=1&url=2");
				startActivity(intent);
			}
		});
		TextView cancelShare_btn = (TextView) findViewById(R.id.cancelShare_btn);
		
		cancelShare_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling only hides the overlay; share_content keeps whatever position the
				// last open left it in.
				share_layout.setVisibility(View.GONE);
			}
		});
		
		share_menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 显示分享面板并播放移动动画
				share_layout.setVisibility(View.VISIBLE);
				// The overlay is made visible first so that the move applied to share_content by
				// MyCommon.moveFrontBg is on screen.
				MyCommon.moveFrontBg(share_content, 0, 0,MyCommon.Dip2Px(DetailActivity.this, 300), 0);
			}
		});
	}
	
	/**
	 * A null type gives only the milliseconds. Otherwise the type is prefixed, so "text" at millis
	 * 1234 gives "text1234". Two requests in the same millisecond with the same type would share
	 * an id.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
	
	/**
	 * 初始化收藏按钮
	 */
	private void InitFavBtn()
	{
		// search whether is favorite or not!
		List<FavoriteModel> modelList = db.findAllByWhere(FavoriteModel.class,
				"c_id=" + cid + " and ct_id=" + ctid);
		// 已经收藏了
		if (modelList.size() > 0) {
			// favoriteStatus starts false and becomes true only when at least one FavoriteModel
			// row matches this pair.
			favoriteStatus = true;
		}

		fav_menu = (ImageView) findViewById(R.id.fav_menu);
		if (favoriteStatus) {
			// The starting icon follows the stored state; when the item is not a favourite, the
			// image from the layout stays.
			fav_menu.setImageResource(R.drawable.detail_menu_1_1);
		}
		// 收藏按钮
		fav_menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 取消收藏
				if (favoriteStatus) {
					// The message is set and the fade started before the database write, and the
					// delete removes every row for this pair, including any duplicates.
					alertText.setText("取消收藏");
					alert.startAnimation(animation);
					//delete from database
					db.deleteByWhere(FavoriteModel.class,
							"c_id=" + cid + " and ct_id=" + ctid);
					
					//change the image
					fav_menu.setImageResource(R.drawable.detail_menu_1);
					favoriteStatus = false;
					// 添加收藏
				} else {
					alertText.setText("收藏成功");
					alert.startAnimation(animation);

					// Copies the listing fields from the map into the stored favourite. Every key
					// read must exist, or toString throws before save, and both the icon and
					// favoriteStatus stay unchanged.
					FavoriteModel model = new FavoriteModel();
					model.setC_id(cid);
					model.setCt_id(ctid);
					model.setSmallimg(serializableMap.getMap()
							.get("smallimg").toString());
					model.setTitle(serializableMap.getMap().get("title")
							.toString());
					model.setIssale(serializableMap.getMap()
							.get("issale").toString());
					model.setTag_img(serializableMap.getMap()
							.get("tag_img").toString());
					model.setTel(serializableMap.getMap().get("tel")
							.toString());
					model.setIsfavorable(serializableMap.getMap()
							.get("isfavorable").toString());
					model.setDesc(serializableMap.getMap().get("desc")
							.toString());
					model.setFavorable(serializableMap.getMap()
							.get("favorable").toString());
					model.setIntro(serializableMap.getMap().get("into")
							.toString());
					model.setCreatedateline(serializableMap.getMap()
							.get("createdateline").toString());
					model.setTotal(serializableMap.getMap().get("total")
							.toString());
					model.setLastdateline(serializableMap.getMap()
							.get("lastdateline").toString());
					model.setBespeak_total(serializableMap.getMap()
							.get("bespeak_total").toString());
					
					//save into db				
					db.save(model);

					//change the image and status
					fav_menu.setImageResource(R.drawable.detail_menu_1_1);
					favoriteStatus = true;
				}

				// After either branch, any handler registered in MyApplication gets what = 1 so it
				// can react to the change; when none is registered, the step is skipped.
				if (mAPP.getFavHandler() != null) {
					mAPP.getFavHandler().sendEmptyMessage(1);
				}
			}
		});
		
	}
	/**
	 * 初始化返回按钮
	 */
	private void InitBackBtn()
	{
		// 返回按钮
				findViewById(R.id.btnBack).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Only finishes this screen, returning to whatever started it.
								finish();
							}
						});
	}

	/**
	 * this function take charge of whether showing button 1 or 2
	 */
	private void InitTitleText() {
		// ctid 2 or 3 hides bottom_btn_1 and ctid 1 hides bottom_btn_2. Any other value hides
		// both, so ctid 4 shows no bottom button and gets the title "最新资讯". Values outside 1–6
		// keep the layout's title text.
		if (ctid == 3 || ctid == 2) {
			//特惠楼盘 and 惊喜房源
			bottom_btn_1.setVisibility(View.GONE);
		} else if (ctid == 1) {
			//限时抢房
			bottom_btn_2.setVisibility(View.GONE);
		}
		else
		{
			bottom_btn_1.setVisibility(View.GONE);
			bottom_btn_2.setVisibility(View.GONE);
		}
		titleText = (TextView) findViewById(R.id.titleText);
		// set context title
		switch (ctid) {
		case 1:
			titleText.setText("限时抢房");
			break;
		case 2:
			titleText.setText("特惠楼盘");
			break;
		case 3:
			titleText.setText("惊喜房源");
			break;
		case 4:
			titleText.setText("最新资讯");
			break;
		case 5:
			titleText.setText("市场导航");
			break;
		case 6:
			titleText.setText("楼市315");
			break;
		}

	}

	/**
	 * make a call
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 20 acts: it opens LoginAlertActivity with the item's "tel" under
		// "callnum", which requires a tel entry in the map.
		if (20 == resultCode) {
			Intent intent = new Intent(this, LoginAlertActivity.class);

			intent.putExtra("callnum", serializableMap.getMap().get("tel")
					.toString());
			startActivity(intent);
		}
		// Every result code, including 20, is still passed on to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
