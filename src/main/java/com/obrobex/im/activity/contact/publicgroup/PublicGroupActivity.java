/*
 * Shows the group screen as two tabbed fragments, the group list and the group system-notification
 * page, sharing one container and switched by the two title buttons. onCreate builds the title bar
 * first and then the fragments. onResume marks this screen as current and installs callbacks on
 * the shared ImService.imSmack connection that refresh the list when a group is renamed, deleted
 * or joined. It also refreshes the list when LZDataManager's flag is set. The add button checks a
 * per-user creation limit before opening the create screen, and onDestroy clears the flag, the
 * registrations and the callbacks.
 */
package com.obrobex.im.activity.contact.publicgroup;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.SearchActivity;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.PublicGroupNotificationDB;
import com.obrobex.im.interfaces.IIQForPublicGroupAbstract;
import com.obrobex.im.interfaces.IIQForPublicGroupNotificationAbatract;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZPixelUtil;
import com.obrobex.im.view.LZDialog;

import java.util.LinkedList;

/**
 * 群组主界面 
 */

public class PublicGroupActivity extends FragmentActivity implements View.OnClickListener{
	
	private static final String TAG = "PublicGroupActivity";
	private Button bt_all,bt_group;
	private Button text_left_btn,add_btn;
	private ImageView group_notification_toast;
	private PublicGroupZFragmentList myGroupFragment;
	private PublicGroupZFragmentNotify myGroupNotifyFragment;
	/**
	 * Index 0 is the group list and index 1 the notification page; buttons uses the same indices,
	 * fragmentIndex is the tab asked for by the last click and buttonIndex the tab currently
	 * shown.
	 */
	private Fragment[] fragments;
	private int fragmentIndex;
	private int buttonIndex;
	private RelativeLayout groupTitleView;
	private Button[] buttons;
	/**
	 * Created lazily by checkIsExistsNoNotification the first time it runs.
	 */
	private PublicGroupNotificationDB notificationDB;
	/**
	 * Read in initGroupFragmentView and compared with each group's creator when counting how many
	 * groups this user has created.
	 */
	private String currentUserID;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groups);
		ExitAppliation.getInstance().addActivity(this);
		LZImApplication.getInstance().addNowTabActivity(this);
		// Must run before initGroupFragmentView, which puts bt_group and bt_all into buttons and
		// sets listeners on text_left_btn and add_btn; those fields are only assigned here.
		initGroupTitleView();
		initGroupFragmentView();
	}
	
	
	private void initGroupFragmentView(){
		currentUserID=LZImApplication.getInstance().getSpUtil().getCurrentUserID();
		synchronized (this) {
			// Looking the fragments up by tag first reuses the instances the fragment manager
			// restored after recreation, so the container does not get a second copy of each page.
			myGroupFragment=(PublicGroupZFragmentList)getSupportFragmentManager().findFragmentByTag("groupList");
			if(myGroupFragment==null){
				myGroupFragment=new PublicGroupZFragmentList();
			}
			myGroupNotifyFragment=(PublicGroupZFragmentNotify)getSupportFragmentManager().findFragmentByTag("groupNotify");
			if(myGroupNotifyFragment==null){
				myGroupNotifyFragment=new PublicGroupZFragmentNotify();
			}
			fragments = new Fragment[] {myGroupFragment,myGroupNotifyFragment };
		}
			// Both fragments are added to the same container once (or taken back from saved state),
			// with the notification page hidden. Tab switches then only show or hide them, so each
			// page keeps its state.
			FragmentTransaction initFt=getSupportFragmentManager().beginTransaction();
			if(!myGroupFragment.isAdded()){
				initFt.add(R.id.fl_group_show, myGroupFragment, "groupList");
			}
			if(!myGroupNotifyFragment.isAdded()){
				initFt.add(R.id.fl_group_show, myGroupNotifyFragment, "groupNotify");
			}
			initFt.hide(myGroupNotifyFragment)
					.show(myGroupFragment)
					.commit();
			// The order matches fragments, so bt_group selects the list at index 0 and bt_all the
			// notifications at index 1.
			buttons=new Button[2];
			buttons[0]=bt_group;
			buttons[1]=bt_all;
			bt_group.setSelected(true);
			text_left_btn.setOnClickListener(this);
			add_btn.setOnClickListener(this);
	}
	
	//获得群聊天界面
	public PublicGroupZFragmentList getGroupFragmentView(){
		// Reads from fragments, which is only set in initGroupFragmentView, so this must not be
		// called before onCreate has run.
		return (PublicGroupZFragmentList)fragments[0];
	}
	
	//获得群聊系统消息界面
	public PublicGroupZFragmentNotify getGroupNotificationView(){
		return (PublicGroupZFragmentNotify)fragments[1];
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The search click hides the title bar, and setTitleViewVisibility can hide it too, so it
		// is shown again whenever the screen comes back.
		groupTitleView.setVisibility(View.VISIBLE);
		String name=toString();
		// Takes the simple class name out of the default "package.Class@hash" form. For example,
		// "com.obrobex.im.x.PublicGroupActivity@41a2b3c8" becomes "PublicGroupActivity". This
		// relies on toString() not being overridden.
		name=name.substring(name.lastIndexOf(".")+1,name.indexOf("@"));
		LZImApplication.getInstance().getSpUtil().setCurrentActiviry(name);
		// The callback fields on imSmack are shared, and the create screen replaces
		// iIQForPublicGroupInterface with its own, so this screen installs its callbacks again on
		// every resume.
		registerListener();
		if(LZDataManager.isRefreshGroupModelListView&&getGroupFragmentView()!=null){
			//刷新列表
			getGroupFragmentView().beginRefreshListView();
		}
	}
	
	private void registerListener(){
		if(ImService.imSmack!=null){
			// Each callback is an anonymous class that refers to this activity. When imSmack is
			// null, none are installed and this screen gets no refresh events.
			ImService.imSmack.iIQForPublicGroupInterface =new IIQForPublicGroupAbstract(){
				
				@Override
				public void receiveIQForSetMod(String groupidResult,String oldGroupName,String newGroupName) {
					L.d(TAG, "群组名称发生变化");
					//群名称改变了 需要刷新列表
					if(getGroupFragmentView()!=null){
						getGroupFragmentView().beginRefreshListView();
					}
				}

				
				@Override
				public void receiveIQForSetDelete(boolean deleteResult,String groupid,String userid) {
				
					if(getGroupFragmentView()!=null){
						getGroupFragmentView().beginRefreshListView();
					}
				}
			};
			
			ImService.imSmack.iIQForPublicGroupNotificationInterface = new IIQForPublicGroupNotificationAbatract(){
				
				@Override
				public void receiverIQForAgreeJoin(
						PublicGroupModel publicGroupModel) {
					if(getGroupFragmentView()!=null){
						getGroupFragmentView().beginRefreshListView();
					}
				}
			
			};
		}
	}
	
	
	public void setTitleViewVisibility(int visibility){
		groupTitleView.setVisibility(visibility);
	}
	
	private void initGroupTitleView() {
		groupTitleView=(RelativeLayout)findViewById(R.id.public_group_title);
		group_notification_toast = (ImageView) findViewById(R.id.group_notification_toast);
		bt_all = (Button) groupTitleView.findViewById(R.id.bt_all);
		bt_group = (Button) groupTitleView.findViewById(R.id.bt_group);
		text_left_btn=(Button)findViewById(R.id.text_left_btn);
		add_btn=(Button)findViewById(R.id.add_btn);
		
		//按语言调整按钮字体大小
		switch (LZImApplication.getInstance().getSpUtil().getLZIMLanguage()) {
		case 1:
			bt_group.setTextSize(10);
			bt_all.setTextSize(10);	
			break;
		case 2:
			bt_group.setTextSize(14);
			bt_all.setTextSize(14);	
			break;
		default:
			break;
		}
		bt_group.setSelected(true);
		bt_group.setTextColor(Color.WHITE);
		bt_all.setSelected(false);
		bt_all.setTextColor(Color.WHITE);
		
		// Both tabs get the same fixed 77dp width with 10dp of padding on each side, so the two
		// halves of the title switch line up.
		bt_all.setWidth(LZPixelUtil.dp2px(77));
		bt_group.setWidth(LZPixelUtil.dp2px(77));
		bt_all.setPadding(LZPixelUtil.dp2px(10), 0, LZPixelUtil.dp2px(10), 0);
		bt_group.setPadding(LZPixelUtil.dp2px(10), 0, LZPixelUtil.dp2px(10), 0);
		bt_group.setOnClickListener(this);
		bt_all.setOnClickListener(this);
		
		// The red dot is decided once here from the notification table, and other code can call
		// the public method below to check again.
		checkIsExistsNoNotification();
	}
	
	//检查是否存在未处理的系统消息
	public void checkIsExistsNoNotification(){
		if(notificationDB==null){
			notificationDB=new PublicGroupNotificationDB(this);
		}
		boolean checkIsExistsNoNotification=notificationDB.checkIsExistsNoOperateNotification();
		if(checkIsExistsNoNotification){
			group_notification_toast.setVisibility(View.VISIBLE);
		}else{
			group_notification_toast.setVisibility(View.GONE);
		}
	}
	
	//获得显示消息提醒小红点图片
	public ImageView getGroupNotificationToast(){
		// Looks the view up if it was asked for before initGroupTitleView assigned it.
		if(group_notification_toast==null){
			group_notification_toast = (ImageView) findViewById(R.id.group_notification_toast);
		}
		return group_notification_toast;
	}
	
	//点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回 
		case R.id.text_left_btn:
			finish();
			break;
		// 创建群组
		case R.id.add_btn:
		//先检查群组个数是否超过最大数量
			LinkedList<PublicGroupModel> publicGroupModels=new PublicGroupDB(getApplicationContext()).getPublicGroupsByType("0", null);
			int createCount=0;
			for(int i=0;i<publicGroupModels.size();i++){
				PublicGroupModel publicGroupModel=publicGroupModels.get(i);
				if(publicGroupModel.getCreater().equals(currentUserID)){
					createCount++;
				}
			}
			if(createCount>=LZImApplication.getInstance().getSpUtil().getPublicGroupCreateCount()){
				LZDialog.showRadioDialog(this, getString(R.string.public_dialog_title), getString(R.string.contact_chatinfo_publicgroup_dialog_groupcount_is_upper_limit), getString(R.string.public_ok), 0, null);
				return ;
			}
			
			Intent createGroupIntent =new Intent(this,PublicGroupCreateActivity.class);
			startActivity(createGroupIntent);
			break;
		//群组列表
		case R.id.bt_group:
			fragmentIndex = 0;
			bt_group.setSelected(true);
			bt_group.setTextColor(Color.WHITE);
			bt_all.setSelected(false);
			bt_all.setTextColor(Color.WHITE);
			break;
		// 群组系统消息
		case R.id.bt_all:
			fragmentIndex = 1;
			bt_group.setSelected(false);
			bt_group.setTextColor(Color.WHITE);
			bt_all.setSelected(true);
			bt_all.setTextColor(Color.WHITE);
			break;	
		case R.id.search_view:
			groupTitleView.setVisibility(View.GONE);
			Intent intent=new Intent(this,SearchActivity.class);
			intent.putExtra("Key", "searchGroup");
			startActivity(intent);
			break;
		default:
			break;
		}
		// Clicks that are not tab clicks leave fragmentIndex unchanged, so nothing switches. As an
		// example, with the list shown (buttonIndex 0), a bt_all click sets fragmentIndex to 1.
		// The list is then hidden, the notification page is shown, the selection moves to
		// buttons[1] and buttonIndex becomes 1.
		if (buttonIndex != fragmentIndex) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(fragments[buttonIndex]);
			// Covers a fragment that is not attached at this point; it is then added without a
			// tag.
			if (!fragments[fragmentIndex].isAdded()) {
				ft.add(R.id.fl_group_show, fragments[fragmentIndex]);
			}
			ft.show(fragments[fragmentIndex]).commit();
		}
		buttons[buttonIndex].setSelected(false);
		buttons[fragmentIndex].setSelected(true);
		buttonIndex = fragmentIndex;
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Cleared so that a later instance of this screen only refreshes on resume if something
		// sets the flag again.
		LZDataManager.isRefreshGroupModelListView=false;
		recycleMemory();
		super.onDestroy();
	}
	
	private void recycleMemory(){
		ExitAppliation.getInstance().removeActivity(this);
		LZImApplication.getInstance().removeNowTabActivity(this);
		if(ImService.imSmack==null){
			return;
		}
		// Drops both callbacks from the shared connection so events arriving after this point do
		// not reach a destroyed activity.
		if(ImService.imSmack.iIQForPublicGroupInterface!=null){
			ImService.imSmack.iIQForPublicGroupInterface=null;
		}
		if(ImService.imSmack.iIQForPublicGroupNotificationInterface!=null){
			ImService.imSmack.iIQForPublicGroupNotificationInterface=null;
		}
	}

}
