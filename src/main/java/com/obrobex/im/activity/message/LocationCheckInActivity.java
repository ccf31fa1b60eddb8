/*
 * Lets the user check in at the current location: each normal resume starts an AMap network fix
 * behind a progress dialog, and the fix fills in the time, address and coordinates. A failed fix
 * hides those views and shows an underlined text that retries on tap. The adjustment screen
 * returns a picked LocationInfoModel and sets a flag, so the resume right after it keeps that
 * choice instead of locating again; run() clears the flag a minute later. Submitting pings the
 * server, sends the five location fields as an IQ, and the registered IQ listener closes the
 * screen once the save succeeds.
 */
package com.obrobex.im.activity.message;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.bean.LocationInfoModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.interfaces.IIQForGetLocaitonAbatract;
import com.obrobex.im.util.DialogUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.util.NetUtil;
import com.obrobex.im.view.LZDialog;

import java.util.HashMap;

/**
 * 位置打卡地理位置主页
 */

public class LocationCheckInActivity extends ActivitySupport implements View.OnClickListener,
		TextWatcher, AMapLocationListener, Runnable {
	
	private static final String TAG = "LocationCheckInActivity";
	
	private LocationInfoModel locationInfoModel = null;
	
	//views
	private TextView location_edit_remark_time, //时间
						location_edit_remark_position_coordinate,//位置坐标
						location_edit_remark_text_out_of,	//已超过
						location_edit_remark_position;  //位置
	private EditText  location_edit_remark_info;	//说明
	private Button location_edit_remark_submit, //提交
					location_position_adjustment;  // 位置微调
	private TextView location_edit_remark_text_number;	//已输入数目 / 500
	private InputMethodManager imm;
	private RelativeLayout relativelayout_location_edit_remeark;  // 整个页面容器
	private int location_edit_remark_text_munber = 0;	//输入文字数目
	/**
	 * These start as empty strings, so a submit before any fix or adjustment sends empty values;
	 * initLocationData and onTextChanged overwrite them, and destroyData sets them to null.
	 */
	private String locationTime="", locationPosition="", locationLongitude="", locationLatitude="", locationRemark="";  //时间，位置，经度，纬度，说明
	private int REQUESTCODE = 1; // 位置微调请求码
	private Dialog locationDialog; // 提示框
	private LocationManagerProxy locationManagerProxy = null; // 定位对象
	private AMapLocation aMapLocation = null; // 位置信息
	private Handler handler = new Handler(); // 延时重置位置微调返回标志
	/**
	 * Set only in onActivityResult, which Android calls before onResume, so the resume that
	 * follows a returned adjustment skips initLocation.
	 */
	private boolean isLocationAdjustmentBack = false; // 定位微调界面返回标志
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imm =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		setContentView(R.layout.location_edit_remark);
		
		ExitAppliation.getInstance().addActivity(this);
		
		//view
		initLocationEditRemarkView();
		
		//定位进度提示框
		initLocationDialog();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// On a normal resume, onPause has already stopped location and cleared the model, so a
		// fresh fix is requested each time.
		if (!isLocationAdjustmentBack) {
			//开始定位
			initLocation();
			
		} else {
			// Keeps the adjusted location for one minute; after that run() clears the flag, so a
			// later resume locates again. destroyData removes this pending callback.
			handler.postDelayed(this, 60*1000); // 1分钟后重置位置微调返回标志
		}
		
	}
	
	/**
	 * view
	 */
	private void initLocationEditRemarkView() {
		
		super.getNavAreaControl();
		nav_titleText.setVisibility(View.VISIBLE);
		nav_titleText.setText(getString(R.string.location_check_in));
		
		//左边点导
		nav_text_left_btn.setVisibility(View.VISIBLE);
		nav_text_left_btn.setText(getString(R.string.main_OA));
		nav_text_left_btn.setOnClickListener(this);
		
		//右边记录点导
		nav_text_right_btn.setVisibility(View.VISIBLE);
		nav_text_right_btn.setText(getString(R.string.location_check_in_history_statistics));
		nav_text_right_btn.setOnClickListener(this);
		
		//时间
		location_edit_remark_time = (TextView )findViewById(R.id.location_edit_remark_time);
			
		//位置坐标
		location_edit_remark_position_coordinate = (TextView )findViewById(R.id.location_edit_remark_position_coordinate);
			
		//位置
		location_edit_remark_position = (TextView )findViewById(R.id.location_edit_remark_position);
		
		//说明
		location_edit_remark_info = (EditText )findViewById(R.id.location_edit_remark_info);
		location_edit_remark_info.addTextChangedListener(this);
		
		//提交
		location_edit_remark_submit = (Button )findViewById(R.id.location_edit_remark_submit);
		location_edit_remark_submit.setOnClickListener(this);
			
		//输入超过限制显示
		location_edit_remark_text_out_of= (TextView )findViewById(R.id.location_edit_remark_text_out_of);
			
		//输入文字数量
		location_edit_remark_text_number = (TextView )findViewById(R.id.location_edit_remark_text_number);

		//位置微调
		location_position_adjustment = (Button )findViewById(R.id.location_position_adjustment);
		location_position_adjustment.setOnClickListener(this);
		
		relativelayout_location_edit_remeark = (RelativeLayout )findViewById(R.id.relativelayout_location_edit_remeark);
		//点击页面空白区域时隐藏软键盘
		relativelayout_location_edit_remeark.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event ) {

				// Only hides the keyboard when it is not already set hidden and some view holds
				// focus, since the window token comes from the focused view.
				if (LocationCheckInActivity.this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						&& LocationCheckInActivity.this.getCurrentFocus() != null) {
					imm.hideSoftInputFromWindow(LocationCheckInActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// Returning false leaves the touch unconsumed, so normal event handling still goes
				// on after the keyboard is hidden.
				return false;
			}
		});
		
		// Shows the starting counter "0 / 500" in the normal style before any text is typed.
		remarkInMaxLength(); //显示输入文字数目
	}
	
	/**
	 * 打卡 错误提示
	 */
	private void locationErrorView(String errormsg) {
		
		// 是否可见
		findViewById(R.id.linearlayout_location_info).setVisibility(View.GONE);
		// The info block, the remark area and the submit button are all hidden, so nothing can be
		// submitted while the fix has failed.
		findViewById(R.id.location_edit_remark_linearlayout).setVisibility(View.GONE);
		location_edit_remark_submit.setVisibility(View.GONE);
		
		final TextView errorShow = (TextView )findViewById(R.id.locaiton_check_in_error);
		errorShow.setVisibility(View.VISIBLE);
		errorShow.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		errorShow.setText(errormsg); 
		errorShow.setTextColor(Color.BLUE);
		
		//重新加载
		errorShow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// A network state of 0 only shows a dialog and leaves the error text up, so the
				// user can tap again later.
				if(NetUtil.getNetWorkState(LocationCheckInActivity.this)==0) { // 网络不给力
					LZDialog.showRadioDialog(LocationCheckInActivity.this,
							getString(R.string.public_dialog_title), getString(R.string.public_network_check),
							getString(R.string.public_ok), 8, null);
				} else { //网络已恢复
					
					// Only the error text is hidden here; the info views come back in
					// locationSuccessView once the new fix arrives.
					errorShow.setVisibility(View.GONE);
					
					//重新定位
					initLocation();
				}

			}
		});
		
	}
	
	
	/**
	 * 打卡 成功显示
	 */
	private void locationSuccessView() {
		
		// 是否可见
		findViewById(R.id.linearlayout_location_info).setVisibility(View.VISIBLE);
		findViewById(R.id.location_edit_remark_linearlayout).setVisibility(View.VISIBLE);
		location_edit_remark_submit.setVisibility(View.VISIBLE);
		
		// 定位失败提示
		findViewById(R.id.locaiton_check_in_error).setVisibility(View.GONE);
		
	}
	
	
	/**
	 * 定位 成功之后显示信息
	 */
	private void initLocationData(LocationInfoModel locationInfos) {
		
		// 位置
		locationPosition = locationInfos.getPositionDesc();
		
		// 纬经
		locationLongitude = locationInfos.getPoiLongitude();
		locationLatitude = locationInfos.getPoiLatitude();
		
		//显示时间 日期
		location_edit_remark_time.setText(locationInfos.getCurrentTime());
		
		// 显示位置信息
		location_edit_remark_position.setText(locationPosition);
		
		
		//位置坐标
		location_edit_remark_position_coordinate.setText("("+locationLongitude+","+locationLatitude+")");
		
	}
	
	/**
	 * 开始定位
	 */
	private void initLocation() {
		
		// stopLocation sets the proxy to null, so after a pause or a failed fix this creates a new
		// instance with GPS turned off, leaving only the "lbs" network provider.
		if (locationManagerProxy == null) {
			locationManagerProxy = LocationManagerProxy.getInstance(this);
			locationManagerProxy.setGpsEnable(false);
		}
		locationManagerProxy.requestLocationData("lbs", -1L, 10.0F, this);
		
		// The check keeps a retry from calling show on a dialog that is already visible.
		if (locationDialog != null && !locationDialog.isShowing()) {
			locationDialog.show();
		}
		
	}
	
	
	private void initLocationDialog() {
		locationDialog = DialogUtil.getProgressDialog(this);
		// Cancelling only closes the dialog; the location request keeps running, and a later
		// callback will still update the views.
		locationDialog.setCancelable(true);
	}
	
	@Override
	protected void registerIQListener() {
		// This is a single shared field on imSmack, so it holds only the listener set by the last
		// registration. A false result leaves the screen open with no message.
		ImService.imSmack.iIQForGetLocaitonInterface = new IIQForGetLocaitonAbatract() {
			
			@Override
			public void receiveIQForSaveLocation(boolean isSuccess) {
				
				L.d(TAG, "==receiveIQForSaveLocation==");
				
				// 发送地理位置成功
				if (isSuccess) {
					finish();
				}
				
			}
		};
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
			// 主页
			case R.id.text_left_btn:

				finish();
				break;
			
			// 记录
			case R.id.text_right_btn:
				
				super.isConnectedWithServer(new ActivitySupport.ConnectWithServerListener() {
					
					@Override
					public void onAfterReceivePingIQ(String state) {
						
						// Any state other than "ping success" does nothing, so the user gets no
						// navigation when the server cannot be reached.
						if (state.equals("ping success")){
						
							// 去考勤记录的界面 或 统计界面
							startActivity(new Intent(LocationCheckInActivity.this, HistoryLocationsActivity.class));
						}
						
					}
				});
				
				break;
			
			case R.id.location_position_adjustment: // 位置微调
				
				startActivityForResult(new Intent(this, LocationAdjustmentActivity.class), REQUESTCODE);
				
				break;
				
				
			case R.id.location_edit_remark_submit: // 提交

				super.isConnectedWithServer(new ActivitySupport.ConnectWithServerListener() {
					
					@Override
					public void onAfterReceivePingIQ(String state) {
						
						if (state.equals("ping success")){
						
							// The sent time is taken again at the moment of submit, so it can
							// differ from the time shown, which was set when the fix was made.
							locationTime = LZDateUtil.date2Str(LZDataManager.GetCurrentDateTime(), "yyyy-MM-dd HH:mm");
							
							HashMap<String, Object> locationPara = new HashMap<String, Object>();
							locationPara.put("locationTime", locationTime);
							locationPara.put("locationPosition", locationPosition);
							locationPara.put("locationLongitude", locationLongitude);
							locationPara.put("locationLatitude", locationLatitude);
							locationPara.put("locationRemark", locationRemark);
							
							// The parameter map is handed over as built; the answer comes back
							// through receiveIQForSaveLocation.
							imService.sendLZIQToXmppServer(R.string.iq_lztype_locaton_check_in, R.string.iq_lztype_locaton_check_in_save, locationPara);
						}
						
					}
				});
				
				
				break;
				
				
			default:
				break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both the request code and the adjustment screen's result code must match; a cancelled
		// adjustment leaves the current data and the flag unchanged.
		if (REQUESTCODE == requestCode && LocationAdjustmentActivity.RESULTCODE == resultCode) { // 位置微调返回
			
			isLocationAdjustmentBack = true;
			
			locationInfoModel = (LocationInfoModel )data.getSerializableExtra(LocationAdjustmentActivity.locationCheckInPoisKey);
			
			// 重新显示定位 数据
			initLocationData(locationInfoModel);
			
		}
	}
	
	/**
	 * These are empty because only the AMapLocation overload below takes part in the flow.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {
		
	}

	@Override
	public void onProviderEnabled(String s) {
		
	}

	@Override
	public void onProviderDisabled(String s) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation location) {

		L.d(TAG, "onLocationChanged");
		
		aMapLocation = location;
		
		// The dialog is closed for both success and failure, before the result is checked.
		if (locationDialog != null && locationDialog.isShowing()) {
			locationDialog.dismiss();
		}
		// A null location goes to the failure branch along with any non-zero AMap error code.
		if (location != null && location.getAMapException().getErrorCode() == 0) { // 定位成功
			
			//定位成功显示
			locationSuccessView();
			
			// Location updates are not stopped on success; they keep arriving until onPause calls
			// stopLocation, and each one rebuilds the model and the display.
			locationInfoModel = new LocationInfoModel();
			
			// 设置纬经度
			locationInfoModel.setPoiLatitude(location.getLatitude() + "");
			locationInfoModel.setPoiLongitude(location.getLongitude() + "");
			
			// 设置位置信息
			locationInfoModel.setPositionDesc(location.getAddress());
			
			//设置时间
			locationTime = LZDateUtil.date2Str(LZDataManager.GetCurrentDateTime(), "yyyy-MM-dd HH:mm");
			locationInfoModel.setCurrentTime(locationTime); 
			
			//设置说明
			locationInfoModel.setRemark("");
			
			//设置poi标题
			locationInfoModel.setPoiTitle("");
			
			//设置userID
			locationInfoModel.setUserId(LZImApplication.getInstance().getSpUtil().getCurrentUserID()+"");
			
			
			// 显示定位 信息
			initLocationData(locationInfoModel);
			
		} else {
			
			// Stopping here sets the proxy to null, so a retry tap rebuilds it through
			// initLocation.
			stopLocation();
			
			//定位失败显示
			locationErrorView(getString(R.string.location_Positioning_error_msg));
			
		}
		
		// This null check keeps the log line from dereferencing a missing location when the fix
		// fails.
		if (location != null) {
			L.d(TAG, getString(R.string.location_poi_check_in_error_code) + location.getAMapException().getErrorCode() + ",\n"
					+ getString(R.string.location_poi_check_in_error_message) + location.getAMapException().getErrorMessage());
		}
		
	}
	
	/**
	 * 停止定位
	 */
	private void stopLocation() {
		if (locationDialog != null && locationDialog.isShowing()) {
			locationDialog.dismiss();
		}
		
		if (locationManagerProxy != null) { // 是否停止定位
			// Updates are removed before destory so no callback reaches this activity through a
			// released proxy.
			locationManagerProxy.removeUpdates(this);
			locationManagerProxy.destory();
			locationManagerProxy = null;
		}
		
		aMapLocation = null;
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Dropping the model and stopping location here means a returning user never sees a stale
		// fix unless the adjustment flag is set.
		if (locationInfoModel != null) {
			locationInfoModel = null;
		}
		
		stopLocation();
		
		L.d(TAG, "onPause");
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		L.d(TAG, "onStop");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// stopLocation is safe to call again after onPause because each step first checks for
		// null.
		stopLocation();
		
		destroyData();
		
		L.d(TAG, "onDestroy");
	}

	private void destroyData() {
		
		locationInfoModel = null;
		locationTime = null;
		locationPosition = null;
		locationLongitude = null;
		locationLatitude = null;
		locationRemark = null;
		locationDialog = null;
		aMapLocation = null;
		
		// Removes any pending flag reset so the handler does not run this activity after it is
		// destroyed.
		handler.removeCallbacks(this);
		
	}


	@Override
	public void run() {
	
		// Clears the flag so the next resume calls initLocation; if it is already false, nothing
		// changes.
		if (isLocationAdjustmentBack) {
			// 重置标志，下次回到界面时重新定位
			isLocationAdjustmentBack = false;
		}
		
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}


	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		// The remark is read from the EditText on every change, so locationRemark always matches
		// what submit will send.
		locationRemark = location_edit_remark_info.getText().toString(); //文字信息
		location_edit_remark_text_munber=locationRemark.length(); 

	    // The warning style appears only at exactly 500 characters, which shows "500 / 500" in red
	    // with the over-limit label; 499 shows "499 / 500" in black.
	    if(location_edit_remark_text_munber==500){
	    	remarkIsMaxLength();
	    }
	    else{
	    	remarkInMaxLength();
	    }
	}


	@Override
	public void afterTextChanged(Editable s) {}
	
	
	//remark 输入没有达到最大限制
	private void remarkInMaxLength(){
		location_edit_remark_text_out_of.setVisibility(View.GONE);
		location_edit_remark_text_number.setText(location_edit_remark_text_munber+" / "+500);
		location_edit_remark_text_number.setTextColor(Color.BLACK);
	}
	
	//remark 输入已经达到最大限制
	private void remarkIsMaxLength(){
		location_edit_remark_text_out_of.setVisibility(View.VISIBLE);
		location_edit_remark_text_number.setText(location_edit_remark_text_munber+" / "+500);
		location_edit_remark_text_number.setTextColor(Color.RED);
	}

}
