/*
 * Lets the user switch the IM display language between Chinese and English, stored as code 2 and
 * code 1. A row click first checks the network and the server connection, then posts
 * HANDLE_CHANGE_LANGUAGE. That handler stores the new code, disables the back button, starts a
 * loading animation and sends an organisation-data IQ. When the server's reply arrives through the
 * listener set in registerIQListener, HANDLE_SET_IM_LANGUAGE clears the cached organisation user
 * lists and applies the locale. It then posts HANDLE_UPDATE_CHATLOG_LANGUAGE, which closes the
 * screen. All UI work goes through the handler, so callbacks from other threads only post
 * messages.
 */
package com.obrobex.im.activity.setting;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.contact.ContactZGroupFragment;
import com.obrobex.im.adapter.LanguageTypeAdapter;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.interfaces.IIQForUserSettingAbatract;
import com.obrobex.im.util.LZPixelUtil;
import com.obrobex.im.util.NetUtil;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshListView;

import java.util.Locale;

/**
 * <p>title:SetLanguageActivity</p>
 * <p>Description: 设置IM的显示语言的界面</p>
 * 
 */
public class SetLanguageActivity extends ActivitySupport implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Posted once the server reports that the organisation data for the new language has been
	 * received.
	 */
	private static final int HANDLE_SET_IM_LANGUAGE = 1;// 处理设置LZIM语言的操作
	
	private static final int HANDLE_UPDATE_CHATLOG_LANGUAGE = 4;	// 语言更新完成，关闭界面
	
	private static final int HANDLE_CHANGE_LANGUAGE = 5;	// 修改当前语言
	
	private LZPullToRefreshListView pullToRefreshListView;
	private ListView languageListView;
	private LanguageTypeAdapter languageAdapter;
	
	private LinearLayout ll_dialog;
	private ImageView iv_dialog;
	private AnimationDrawable animationDrawable;
	
	/**
	 * The no-argument constructor binds the handler to the looper of the thread that builds the
	 * activity. IQ and ping callbacks can therefore post here and have their UI work run on that
	 * thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);			
			switch (msg.what) {
				case HANDLE_SET_IM_LANGUAGE:
					// Drops the organisation caches that were loaded under the previous language.
					// Each list is cleared while holding a monitor.
					LZImApplication.getInstance().cleanOrgGroupChildCaches();
					synchronized(LZImApplication.orgAllUserListLock){
						LZImApplication.orgAllUserList.clear();
					}
					synchronized(LZImApplication.orgGroupUserList){
						LZImApplication.orgGroupUserList.clear();
					}
					// Stops the animation started in showDialogToSetLanguage and hides its
					// overlay.
					animationDrawable.stop();
					ll_dialog.setVisibility(LinearLayout.GONE);
	
					LZDataManager.isNeedRefreshMsgListView = true;
					
					// Applies the locale, then posts the finish message, so the screen closes only
					// after the configuration has been updated.
					updateIMLanguage();
					
					break;
						
				case HANDLE_UPDATE_CHATLOG_LANGUAGE:
					finish();
					break;
					
				case HANDLE_CHANGE_LANGUAGE:
					// The clicked label is compared with the adapter's labels, and the stored code
					// check makes picking the current language a no-op. For example, with code 2
					// stored, clicking Chinese does nothing, while clicking English stores 1 and
					// starts the change.
					String languageType = msg.getData().getString("languagetype");
					if(languageType.equals(getString(R.string.set_options_language_chinese)) && getSpUtil().getLZIMLanguage() != 2) {	// 中文
						
						getSpUtil().setLZIMLanguage(2);
						// The back button stays unclickable while the server round trip is in
						// progress.
						nav_text_left_btn.setClickable(false);
						languageAdapter.notifyDataSetChanged();
						showDialogToSetLanguage();
					}else if(languageType.equals(getString(R.string.set_options_language_english)) && getSpUtil().getLZIMLanguage() != 1){	// 英文
						getSpUtil().setLZIMLanguage(1);
						nav_text_left_btn.setClickable(false);
						languageAdapter.notifyDataSetChanged();
						showDialogToSetLanguage();
					}
					
					break;
			}
		}
	};
	

	/**
	 * Maps the stored code to a Locale: 1 gives English, 2 gives Chinese, and any other value
	 * keeps the Chinese default. The configuration of this activity's Resources is updated in
	 * place, so getString calls made afterwards use the new locale.
	 */
	private void updateIMLanguage() {
		Locale locale = Locale.CHINESE;
		switch (getSpUtil().getLZIMLanguage()) {
		case 1:	// English
			locale = Locale.ENGLISH;
			break;

		case 2:	// 中文
			locale = Locale.CHINESE;
			break;
		}
		Configuration config = getResources().getConfiguration();
		config.locale = locale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		
		// Finishing is queued through the handler, so it runs after the message currently being
		// handled.
		Message message = new Message();
		message.what = HANDLE_UPDATE_CHATLOG_LANGUAGE;
		handler.sendMessage(message);
 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_language);
		ExitAppliation.getInstance().addActivity(this);
		
		initSetLanguageTitleView();
		initSetLanguageView();
		initLanguageAdapter();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-registered on every resume. The listener is a single field on ImService.imSmack, so
		// each assignment replaces whatever listener was there before.
		registerIQListener();
	}
	
	@Override
	protected void registerIQListener() {
		ImService.imSmack.iIQForUserSettingInterface = new IIQForUserSettingAbatract() {
			
			@Override
			public void receiveIQForSettingLanguage() {
				
				// The reply is acted on only when the organisation receive-finished flag reads
				// true. Only then is the in-progress setting flag cleared and the message posted.
				if(getSpUtil().getLZIMLanguageOrgRecvFinish()){
					getSpUtil().setLZIMLanguageSetting(false);
					Message message = new Message();
					message.what = HANDLE_SET_IM_LANGUAGE;
					handler.sendMessage(message);
				}
				
			}
		};
	}
	
	private void initSetLanguageTitleView() {
		super.getNavAreaControl();
		nav_titleText.setVisibility(View.VISIBLE);
		nav_text_left_btn.setVisibility(View.VISIBLE);
		
		nav_titleText.setText(getString(R.string.set_im_language));
		nav_text_left_btn.setText(getString(R.string.main_set));
		nav_text_left_btn.setOnClickListener(this);
		
	}
	
	private void initSetLanguageView() {
		ll_dialog = (LinearLayout) findViewById(R.id.ll_dialog);
		iv_dialog = (ImageView) findViewById(R.id.iv_dialog);
		
		pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.set_language_listview);
		languageListView = pullToRefreshListView.getRefreshableView();
		// The header and footer are 15dp body-coloured image views used as spacing. Because the
		// header takes position 0, the language rows start at position 1.
		ImageView imageViewFooter=new ImageView(this);
		imageViewFooter.setMinimumHeight(LZPixelUtil.dp2px(15.0F));
		imageViewFooter.setImageResource(R.drawable.body_color);
		imageViewFooter.setScaleType(ImageView.ScaleType.FIT_XY);
		ImageView imageViewHeader=new ImageView(this);
		imageViewHeader.setMinimumHeight(LZPixelUtil.dp2px(15.0F));
		imageViewHeader.setImageResource(R.drawable.body_color);
		imageViewHeader.setScaleType(ImageView.ScaleType.FIT_XY);
		languageListView.addHeaderView(imageViewHeader);
		languageListView.addFooterView(imageViewFooter);
		languageListView.setBackgroundResource(R.drawable.body_color);
	}

	private void initLanguageAdapter(){

		// The order of this array is the row order shown by the adapter.
		String[] languageType= {getString(R.string.set_options_language_chinese),getString(R.string.set_options_language_english)};
		languageAdapter = new LanguageTypeAdapter(this, languageType, super.getSpUtil());
		languageListView.setAdapter(languageAdapter);
		languageListView.setOnItemClickListener(this);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_left_btn:
			finish();
			break;

		default:
			break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A network state of 0 is treated as offline. In that case only a notice is shown and the
		// language is left unchanged.
		if(NetUtil.getNetWorkState(this) == 0) {
			LZDialog.showRadioDialog(SetLanguageActivity.this, 
					getString(R.string.public_dialog_title), 
					getString(R.string.public_network_check), 
					getString(R.string.public_ok), 8, null);
		}else {
			
			// The header and footer were added without data, so clicking them returns null here
			// and is ignored.
			final Object object = languageListView.getItemAtPosition(position);
			if(object != null){
				final String languageType = object.toString();
				// The ping state is not checked. Once the ping reply arrives, the label is posted
				// to the handler and processed there.
				isConnectedWithServer(new ConnectWithServerListener() {
					
					@Override
					public void onAfterReceivePingIQ(String state) {
						Message message = new Message();
						message.what = HANDLE_CHANGE_LANGUAGE;
						message.getData().putString("languagetype", languageType);
						handler.sendMessage(message);
					}
				});
			}
		}
	}
	
	// 显示更改语言的提示框
	private void showDialogToSetLanguage(){
		// Raises a static flag in ContactZGroupFragment before the change begins.
		ContactZGroupFragment.isModifiedLanguage=true;
		ll_dialog.setVisibility(LinearLayout.VISIBLE);
		iv_dialog.setBackgroundResource(R.drawable.animation_dialog);
		animationDrawable = (AnimationDrawable) iv_dialog.getBackground();
		animationDrawable.start();
		
		// The setting flag is set and the receive-finished flag is cleared before the IQ goes out.
		// receiveIQForSettingLanguage therefore waits until the receive-finished flag reads true
		// again.
		getSpUtil().setLZIMLanguageSetting(true);
		getSpUtil().setLZIMLanguageOrgRecvFinish(false);
		imService.sendLZIQToXmppServer(R.string.iq_lztype_lzlogingdata, R.string.iq_lztype_lzlogingdata_proce_org, null);
	}
	
	
}
