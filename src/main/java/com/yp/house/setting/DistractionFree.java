/*
 * Settings screen with a toggle for silencing new-message notifications. The toggle starts from
 * the "silence" boolean in the Setting preferences, defaulting to off. Each change is passed to
 * MyApplication.setSilence and to JPush as a silence window.
 */
package com.yp.house.setting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import com.yp.hourse.R;
import com.yp.house.main.MyApplication;

/**
 * 新消息通知
 *
 */
public class DistractionFree extends Activity {

    private ToggleButton slidingBtn;
    private MyApplication myGlobal;
	private SharedPreferences setting_sp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silence);
        setting_sp = getSharedPreferences("Setting", Context.MODE_PRIVATE);
        myGlobal =(MyApplication)getApplication();
        slidingBtn = (ToggleButton) findViewById(R.id.distraction_slidingBtn);
        // The initial state is read from preferences here, but changes are passed only to
        // setSilence and JPush below.
        slidingBtn.setChecked(setting_sp.getBoolean("silence", false));
        slidingBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				myGlobal.setSilence(isChecked);
				if(isChecked){
					// JPush takes start hour, start minute, end hour and end minute: on, the
					// window runs from 00:01 to 23:59; off, it shrinks to 00:01–00:02.
					JPushInterface.setSilenceTime(getApplicationContext(),0,1,23,59);
		        }else{
		        	JPushInterface.setSilenceTime(getApplicationContext(),0,1,0,2);
		        }
			}
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        Log.i("keyCodekeyCodekeyCodekeyCodekeyCode", keyCode + "");

        // Back finishes the screen directly and returns true, so the key is not passed on.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {  
            finish();
            return true;
        }  
        return super.onKeyDown(keyCode, event);  
    }  
}
