/*
 * Message-notification settings screen. The back button closes it, and one row opens
 * SetMsgNotificationSoundActivity. The content layout is moved out of its inflated parent into the
 * pull-to-refresh scroll view. The activity is registered with ExitAppliation on create and
 * unregistered on destroy, where it also drops its listeners and view references.
 */
package com.obrobex.im.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.view.LZPullToRefreshScrollView;

public class SetMsgNotificationActivity extends Activity implements View.OnClickListener {
	
	private View setMsgNotificationView;
	private Button backToSetBt;
	private TextView titleTextWidget;
	
	private LZPullToRefreshScrollView mPullScrollView;
	private ScrollView mScrollView;
	private LinearLayout linearly;
	private ViewGroup parent;
	
	private RelativeLayout loadToSetMsgSound;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMsgNotificationView = View.inflate(this.getApplicationContext(), R.layout.set_msg_notifation, null);
		setContentView(setMsgNotificationView);
		ExitAppliation.getInstance().addActivity(this);
		
		mPullScrollView = (LZPullToRefreshScrollView) findViewById(R.id.setmsgnotification__scrollview);
		mScrollView = mPullScrollView.getRefreshableView();
		
		linearly = (LinearLayout) findViewById(R.id.setmsgnotification_linearly);
		// A View can have only one parent, so the layout must be removed from its inflated parent
		// before addView. Otherwise addView throws IllegalStateException.
		parent = (ViewGroup) linearly.getParent();
		parent.removeView(linearly);
		mScrollView.addView(linearly);
		
		initSetMsgNotificationView();
	}
	
	private void initSetMsgNotificationView() {
		
		titleTextWidget = (TextView) findViewById(R.id.title_text);
		backToSetBt = (Button) findViewById(R.id.text_left_btn);
		
		backToSetBt.setText(getString(R.string.main_set));
		titleTextWidget.setText(getString(R.string.set_msg_notification));
		
		backToSetBt.setOnClickListener(this);
		
		loadToSetMsgSound = (RelativeLayout) findViewById(R.id.load_set_msg_sound);
		loadToSetMsgSound.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		
		case R.id.text_left_btn:
			finish();
			break;
			
		case R.id.load_set_msg_sound:
			Intent intent = new Intent(this, SetMsgNotificationSoundActivity.class);
			startActivity(intent);
			break;
			
		}
	}
	
	@Override
	protected void onDestroy() {
		recycleMemory();
		super.onDestroy();
	}
	
	/**
	 * Unregisters the activity and detaches the click listeners. It runs before super.onDestroy,
	 * while the views are still attached.
	 */
	private void recycleMemory(){
		ExitAppliation.getInstance().removeActivity(this);
		backToSetBt.setOnClickListener(null);
		loadToSetMsgSound.setOnClickListener(null);
		mPullScrollView = null;
		mScrollView = null;
		linearly = null;
		parent = null;
		setMsgNotificationView = null;
	}
}
