/*
 * Lets a user type a comment and post it to API_SubmitComment, together with the ct and c extras
 * of the launching Intent and the logged-in user ID from MyApplication. Blank input only shows a
 * toast. Otherwise the request is sent and the screen closes at once, and the callbacks report the
 * outcome in a toast.
 */
package com.yp.house.tejia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.yp.hourse.R;
import com.yp.house.main.MyApplication;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class SumbitCommentActivity extends Activity {
	private MyApplication mAPP;
	private EditText edit_text;
	private ImageView btnBack;
	private ImageView btnSubmit;
	/**
	 * The launching Intent, kept so the submit handler can read its ct and c extras.
	 */
	private Intent intent;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		mAPP = (MyApplication) getApplication();
		intent = getIntent();
		edit_text = (EditText) findViewById(R.id.edit_text);
		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SumbitCommentActivity.this.finish();
			}
		});
		btnSubmit = (ImageView) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The trimmed length catches input made only of spaces; e.g. "   " has length 0
				// after trim.
				if (edit_text.getText().toString().trim().length() == 0) {
					Toast.makeText(SumbitCommentActivity.this, "评论内容不能为空!",
							Toast.LENGTH_SHORT).show();
				} else {
					//网络申请
					FinalHttp fh = new FinalHttp();  
			        AjaxParams params = new AjaxParams();
			        // The untrimmed text is what gets posted; only the emptiness check trims it.
			        params.put("cm",edit_text.getText().toString());
			        params.put("ct",intent.getStringExtra("ct"));
			        params.put("c",intent.getStringExtra("c"));	
			        // The login UID is read from MyApplication at the moment of submit.
			        params.put("u",mAPP.getLoginUID());	
			        
			        fh.post(getResources().getString(R.string.API_SubmitComment),params,new AjaxCallBack<Object>(){  
			            @Override  
			            public void onLoading(long count, long current) {  
			                super.onLoading(count, current);  
			            }  
			            @Override  
			            public void onSuccess(Object t) { 
			           	 // Any reply the library reports as a success shows the review notice; the
			           	 // reply body is not inspected.
			           	 Toast.makeText(SumbitCommentActivity.this, "提交评论成功,请耐心等待审核!",Toast.LENGTH_SHORT).show();
			           	 SumbitCommentActivity.this.finish();	 
			            }  
			            @Override  
			            public void onFailure(Throwable t, int errorNo, String strMsg) { 
			           	 // strMsg is the library's error text and is shown as it is.
			           	 Toast.makeText(SumbitCommentActivity.this, strMsg,Toast.LENGTH_SHORT).show();
			            }  
			        }); 
					
			        // The screen closes as soon as the request is sent; onSuccess can run after
			        // that and calls finish again, and onFailure tells a failed send.
			        SumbitCommentActivity.this.finish();

				}
			}
		});
	}

}
