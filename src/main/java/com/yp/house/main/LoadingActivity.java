/*
 * Runs the launch screen: it fetches a list of banner images from the server and shows them as
 * swipeable pages with a row of indicator dots, where the dot for the current page is drawn
 * larger. The skip button leaves the screen at any time. Before opening New_Nav it copies the
 * first stored LoginUserModel row into MyApplication so the app starts logged in. The image
 * download and the page setup happen in the FinalHttp success callback, so the pager stays empty
 * until the response arrives.
 */
package com.yp.house.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.yp.hourse.R;
import com.yp.house.adapter.ViewPagerAdapter;
import com.yp.house.model.LoginUserModel;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends Activity {
    /**
     * Holds one dot per banner, added in the same order as the pages, so child index i is the dot
     * for page i; onPageSelected relies on this.
     */
    private LinearLayout loadingImageList;
    /**
     * Page views handed to ViewPagerAdapter; the list grows as each JSON row is read.
     */
    private ArrayList<ImageView> images;
    private ViewPager mViewPager;
    private FinalBitmap  fb;
    private ViewPagerAdapter adapter;// 适配器
    private int oldPosition = 0;// 记录上一次点的位置
    private ImageView skip_btn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        fb=FinalBitmap.create(this);
        //跳过按钮
        skip_btn=(ImageView)findViewById(R.id.skip_btn);
        // Only the first LoginUserModel row is read; if the table is empty the app opens New_Nav
        // with MyApplication's login fields untouched and loginStatus false.
        skip_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //读取数据库,设置APP登录状态等一系列信息
                FinalDb db=FinalDb.create(LoadingActivity.this);
                List<LoginUserModel> user=db.findAll(LoginUserModel.class);
                if(user.size()>0){
                    MyApplication mAPP=(MyApplication)getApplication();
                    mAPP.setLoginName(user.get(0).getName());
                    mAPP.setMobile(user.get(0).getMobile());
                    mAPP.setLoginUID(user.get(0).getUid());
                    mAPP.setLoginStatus(true);
                }
                Intent main_intent=new Intent();
                main_intent.setClass(LoadingActivity.this, New_Nav.class);
                startActivity(main_intent);
                finish();
            }
        });

        loadingImageList = (LinearLayout) findViewById(R.id.loadingImageList);
        images = new ArrayList<ImageView>();
        // The "bt" query value of "0" is sent as-is to the banner endpoint; the response is
        // expected to be a JSON array of objects with an "img" URL.
        AjaxParams params=new AjaxParams();
        params.put("bt", "0");
        FinalHttp fh=new FinalHttp();
        fh.get(getResources().getString(R.string.API_Banner),params,new AjaxCallBack<Object>(){
            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
            }

            @Override
            public void onSuccess(Object t) {
                try {
                    // Two shared size objects: l1 (20x20) for inactive dots and l2 (40x40) for the
                    // active one, each with a 10-pixel right margin to space the row.
                    LinearLayout.LayoutParams l1=new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(20, 20));
                    LinearLayout.LayoutParams l2=new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(40, 40));
                    l1.setMargins(0, 0, 10, 0);
                    l2.setMargins(0, 0, 10, 0);
                    JSONArray rows=new JSONArray(t.toString());
                    for(int i=0;i<rows.length();i++){
                        //循环设置点
                        JSONObject item=(JSONObject)(rows.opt(i));
                        ImageView imageView = new ImageView(getApplicationContext());
                        // FinalBitmap loads the image into the view asynchronously, so pages can
                        // appear blank until their download finishes.
                        fb.display(imageView, item.getString("img"));
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        ImageView dot=new ImageView(getApplicationContext());
                        dot.setBackgroundResource(R.drawable.dot_normal);
                        // The first dot starts large because the pager opens on page 0, which
                        // matches the initial oldPosition of 0.
                        if(i==0){
                            dot.setLayoutParams(l2);
                        }else{
                            dot.setLayoutParams(l1);
                        }
                        images.add(imageView);
                        loadingImageList.addView(dot);

                        // The adapter and listener are rebuilt on every iteration over the same
                        // growing list, so after the loop the pager shows all rows; with an empty
                        // array none of this runs and the pager has no adapter.
                        mViewPager = (ViewPager) findViewById(R.id.vp);
                        adapter = new ViewPagerAdapter(images);
                        mViewPager.setAdapter(adapter);
                        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

                            @Override
                            public void onPageScrollStateChanged(int arg0) {
                            }

                            @Override
                            public void onPageScrolled(int arg0, float arg1, int arg2) {
                            }

                            @Override
                            public void onPageSelected(int position) {
                                // Swaps sizes between the previous and the new dot, e.g. moving
                                // from page 0 to page 2 shrinks dot 0 to l1, grows dot 2 to l2,
                                // and records 2.
                                loadingImageList.getChildAt(oldPosition).setLayoutParams(l1);
                                loadingImageList.getChildAt(position)
                                        .setLayoutParams(l2);

                                oldPosition = position;
                            }

                        });
                    }
                } catch (JSONException e) {
                    // A malformed response or a row without "img" stops the loop here; pages and
                    // dots already added stay, later rows are dropped.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Reports the resume to JPush before the activity's own resume handling.
        JPushInterface.onResume(this);
        super.onResume();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
}
