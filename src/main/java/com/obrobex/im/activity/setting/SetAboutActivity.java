package com.obrobex.im.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import com.obrobex.im.R;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.bll.SoftWareUpdateBll;
import com.obrobex.im.common.LZEventBusMessage;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZBitmapUtil;
import com.obrobex.im.view.LZDialog;

import de.greenrobot.event.EventBus;

/**
 * 设置-关于-显示我们系统所使用的版权性字样
 */
public class SetAboutActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Used as the what of the message posted after a successful save, and matched again in
	 * SetAboutEvent.lzEvent.
	 */
	private final static int HANDLE_SAVE_COPYRIGHTICON_SUCCESS = 10; //保存图标成功
	
	private TextView aboutTitleTextWidget; //标题栏-标题信息文本连接
	private Button backToSetBt; //返回按钮
	private TextView setAboutImVersion; //版本
	private ListView setAboutCopyrightListView; //版权信息列表
	private ImageView aboutIconLeft; //微信二维码图标
	private ImageView aboutIconRight; //微博二维码图标
	private RelativeLayout loadSetAboutLiZheng; //官网链接布局
	private RelativeLayout loadSetAboutLeading; //官网链接布局
	private TextView aboutLiZhengNetAddress; //官网地址
	private TextView aboutLeadingNetAddress; //官网地址
	private String[] aboutCopyrightArray; //版权信息数组
	private SoftWareUpdateBll imUpdateBll; //获取当前最新版本号
	
	/**
	 * A private bus instance rather than EventBus.getDefault(), so only subscribers registered on
	 * it here receive its posts.
	 */
	private EventBus eventBus = new EventBus(); //消息总线
	private SetAboutEvent setAboutEvent = new SetAboutEvent(); //消息总线事件
	/**
	 * The saved path reaches the media scan broadcast through this field, not through the posted
	 * message.
	 */
	private String savedIconPath; //最近保存的二维码图片路径
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_about);
		// 把当前的activity添加到集合中
		this.eventBus.register(this.setAboutEvent);
		ExitAppliation.getInstance().addActivity(this);
		
		this.initAboutTitleView(); //初始化标题栏
		this.initAboutView(); //初始化界面基本信息
		this.initAboutAdapter(); //初始化界面适配器数据
		
	}
	
	/**
	 * 初始化标题栏
	 * @Title: initAboutTitleView
	 */
	private void initAboutTitleView(){
		this.aboutTitleTextWidget = (TextView) this.findViewById(R.id.title_text);
		this.backToSetBt = (Button) this.findViewById(R.id.text_left_btn);
		this.aboutTitleTextWidget.setText(this.getString(R.string.set_about));
		this.backToSetBt.setText(this.getString(R.string.main_set));
		this.backToSetBt.setOnClickListener(this);
	}
	
	/**
	 * 初始化界面基本信息
	 * @Title: initAboutView
	 */
	private void initAboutView(){
		//设置界面中基本信息的状态
		this.setAboutImVersion = (TextView) this.findViewById(R.id.set_about_im_version);
		this.setAboutCopyrightListView = (ListView) this.findViewById(R.id.set_about_listView);
		this.loadSetAboutLiZheng = (RelativeLayout) this.findViewById(R.id.set_about_lizheng);
		this.loadSetAboutLeading = (RelativeLayout) this.findViewById(R.id.set_about_leading);
		this.aboutLiZhengNetAddress = (TextView) this.findViewById(R.id.set_about_lizheng_address);
		this.aboutLeadingNetAddress = (TextView) this.findViewById(R.id.set_about_leading_address);
		
		//微信、微博二维码图标
		this.aboutIconLeft = (ImageView) this.findViewById(R.id.set_about_icon_left);
		this.aboutIconRight = (ImageView) this.findViewById(R.id.set_about_icon_right);
		
		//设置界面中部分控件的事件监听器
		this.loadSetAboutLiZheng.setOnClickListener(this);
		this.loadSetAboutLeading.setOnClickListener(this);
		this.aboutIconLeft.setOnClickListener(this);
		this.aboutIconRight.setOnClickListener(this);
	}
	
	/**
	 * 初始化界面适配器数据
	 * @Title: initAboutAdapter
	 */
	private void initAboutAdapter(){
		// The two localized strings are the whole list, so the adapter always shows two rows.
		this.aboutCopyrightArray = new String[]{this.getString(R.string.set_about_china), this.getString(R.string.set_about_english)};
		this.imUpdateBll = new SoftWareUpdateBll(this);
		String currentVersionName = this.imUpdateBll.getLZIMCurrentVersionName();
		// When the version name is null or empty the version view keeps its layout text.
		if(!TextUtils.isEmpty(currentVersionName)){
			this.setAboutImVersion.setText(new StringBuilder(this.getString(R.string.set_about_version)).append(currentVersionName).toString());
		}
		this.setAboutCopyrightListView.setAdapter(new AboutCopyrightAdapter());
	}
	
	//销毁实例和资源回收
	@Override
	protected void onDestroy() {
		// 把当前的activity从集合中移除
		ExitAppliation.getInstance().removeActivity(this);
		super.onDestroy();
		
		//置空控件
		this.setAboutImVersion = null;
		this.setAboutCopyrightListView = null;
		
		//数组中存储的版权字样被引用则全进行置空
		int i;
		int length = this.aboutCopyrightArray.length;
		if(this.aboutCopyrightArray != null){
			for(i = 0; i < length; i++){
				this.aboutCopyrightArray[i] = null;
			}
			this.aboutCopyrightArray = null;
		}
		//删除侦听器
		this.loadSetAboutLiZheng.setOnClickListener(null);
		this.loadSetAboutLeading.setOnClickListener(null);
		this.loadSetAboutLiZheng = null;
		this.loadSetAboutLeading = null;
		this.aboutLiZhengNetAddress = null;
		this.aboutLeadingNetAddress = null;
		
		//销毁更新实例
		this.imUpdateBll = null;
		// eventBus is nulled after unregistering, and onPostExecute checks for that null to skip
		// work once the activity is gone.
		this.eventBus.unregister(this.setAboutEvent);
		this.eventBus = null;
		this.setAboutEvent = null;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.text_left_btn: //返回按钮
			this.finish();
			break;
			
		case R.id.set_about_lizheng: //浏览官网网址
			String lizhengNetAddress = this.aboutLiZhengNetAddress.getText().toString();
			if(!TextUtils.isEmpty(lizhengNetAddress)){
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri lizhengUri = Uri.parse("http://" + lizhengNetAddress);
				intent.setData(lizhengUri);
				startActivity(intent);
			}
			break;
		case R.id.set_about_leading: //浏览官网网址
			String leadingNetAddress = this.aboutLeadingNetAddress.getText().toString();
			if(!TextUtils.isEmpty(leadingNetAddress)){
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri leadingUri = Uri.parse("http://" + leadingNetAddress);
				intent.setData(leadingUri);
				startActivity(intent);
			}
			break;
			
		case R.id.set_about_icon_left: //保存状态-微信
			// Type 1 picks the left image and type 2 the right one; the value is passed unchanged
			// to doInBackground's switch.
			this.showSaveBarcodeIconDialog(1);
			break;
		
		case R.id.set_about_icon_right: //保存状态-微博
			this.showSaveBarcodeIconDialog(2);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * 关于的版权适配器
	 */
	private class AboutCopyrightAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Reads the outer array on each call, so the list stays in step with
			// aboutCopyrightArray.
			return aboutCopyrightArray.length;
		}

		@Override
		public Object getItem(int position) {
			return aboutCopyrightArray[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CopyrightViewHolder holdView; //条目数据源
			// View holder pattern: a row is inflated once with its TextView cached in the tag, and
			// recycled rows only get new text.
			if(convertView == null){
				convertView = View.inflate(SetAboutActivity.this, R.layout.set_about_item, null);
				holdView = new CopyrightViewHolder();
				holdView.copyrightItemTextView = (TextView) convertView.findViewById(R.id.set_about_listitem_text);
				convertView.setTag(holdView);
			}else{
				holdView = (CopyrightViewHolder) convertView.getTag();
			}
			holdView.copyrightItemTextView.setText(this.getItem(position).toString());
			return convertView;
		}
		private class CopyrightViewHolder{
			private TextView copyrightItemTextView; //版权列表显示数据对象
		}
		
	}
	
	
	
	/**
	 * 展示二维码图片进行保存的对话框
	 * @Title: showSaveBarcodeIconDialog
	 * @param type 1 = 微信保存，2 = 微博保存
	 * @return void
	 */
	private void showSaveBarcodeIconDialog(final int type){
		LZDialog.showSelectDialog(SetAboutActivity.this, this.getString(R.string.public_dialog_title),
				this.getString(R.string.set_about_saved_to_the_phone), this.getString(R.string.public_ok),
				this.getString(R.string.public_cancel), 0, new LZDialog.DialogClickListener() {
					@Override
					public void confirm() {
						// The int is boxed and arrives as params[0] in doInBackground; the save
						// runs off the UI thread.
						new SaveCopyrightIconAsync().execute(type);
					}

					@Override
					public void cancel() {}

				});
	}
	
	/**
	 * 把二维码图像保存至手机存储
	 */
	private class SaveCopyrightIconAsync extends AsyncTask<Integer, Void, String>{
		@Override
		protected String doInBackground(Integer... params) {
			// Stays null for a type other than 1 or 2, and is null or empty whenever saving yields
			// no path, in which case onPostExecute does nothing.
			String resultPath = null; //保存后的文件路径，失败时为空
			String targetPath; //文件存储路径 
			switch(params[0]){
			case 1: //微信
				// The target is the barcode directory string followed directly by barcodewx3x.jpg;
				// no separator is added here.
				targetPath = new StringBuilder(FilePathUtil.getFileBarcodeIconDir(SetAboutActivity.this)).append(
						"barcodewx3x").append(".jpg").toString();
				resultPath = LZBitmapUtil.saveBitmapWithTargetPath(SetAboutActivity.this,
						BitmapFactory.decodeResource(SetAboutActivity.this.getResources(), R.drawable.barcode_wx3x), targetPath, "barcodewx3x.jpg");
				break;
			case 2: //微博
				targetPath = new StringBuilder(FilePathUtil.getFileBarcodeIconDir(SetAboutActivity.this)).append(
						"barcodewb3x").append(".jpg").toString();
				resultPath = LZBitmapUtil.saveBitmapWithTargetPath(SetAboutActivity.this, 
						BitmapFactory.decodeResource(SetAboutActivity.this.getResources(), R.drawable.barcode_wb3x), targetPath, "barcodewb3x.jpg");
				break;
			default:
				break;
			}
			return resultPath;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Both a non-empty saved path and a live activity are required; eventBus is null only
			// after onDestroy has run.
			if(!TextUtils.isEmpty(result) && SetAboutActivity.this.eventBus != null){
				LZDialog.showRadioDialog(SetAboutActivity.this, SetAboutActivity.this.getString(R.string.public_dialog_title), 
						new StringBuilder(SetAboutActivity.this.getString(R.string.set_about_saved_to)).append(result).toString(),
						SetAboutActivity.this.getString(R.string.public_ok), 0, new LZDialog.DialogClickListener() {
									@Override
									public void confirm() {}

									@Override
									public void cancel() {}

								});
				
				//发出手机存储变化通知进行变化更新处理
				LZEventBusMessage message = new LZEventBusMessage();
				message.what = HANDLE_SAVE_COPYRIGHTICON_SUCCESS;
				// Set before posting, so the subscriber reads this save's path and not an earlier
				// one.
				SetAboutActivity.this.savedIconPath = result;
				SetAboutActivity.this.eventBus.post(message);
			}
		}
		
	}
	
	/**
	 * 消息总线事件类
	 */
	private class SetAboutEvent{
		
		/**
		 * By greenrobot EventBus naming convention, onEventMainThread is delivered on the main
		 * thread, which lets lzEvent use the activity directly.
		 */
		public void onEventMainThread(LZEventBusMessage msg){
			L.log2File("SetAboutActivity.onEventMainThread.what", String.format("%s", msg.what));
			this.lzEvent(msg);
		}
		
		/**
		 * 接收并处理一些事件总线发过来的事件. Attention: 事件接收与处理时一定处于主线程
		 * @return void
		 */
		public void lzEvent(final LZEventBusMessage msg){
			switch(msg.what){
			case HANDLE_SAVE_COPYRIGHTICON_SUCCESS: //保存图标成功
				//发出SD卡变化进行变化更新
				SetAboutActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(SetAboutActivity.this.savedIconPath))));
				break;
				
			default:
				break;
			}
		}
	}
	
	
}
