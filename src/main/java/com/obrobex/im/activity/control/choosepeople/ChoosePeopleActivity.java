/*
 * Runs a people picker: an "all users" fragment and a group fragment share one container and are
 * switched with two title buttons, while a horizontal strip shows the picked users and an OK
 * button shows how many are picked. The selection lives here as a map and a list, and the
 * fragments' adapters and the strip's adapter are handed these same instances. The static instance
 * and getHandler expose this state to other code, and a message with code UPDATE_BT_TEXT redraws
 * the button, both fragment lists and the strip. Users passed in by the caller, plus the current
 * user, are recorded as not selectable. OK returns the picked list with RESULT_OK, and Back clears
 * the selection and finishes without setting a result.
 */
package com.obrobex.im.activity.control.choosepeople;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obrobex.im.R;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.view.ChoosePeopleHorizontalListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import loadimage.ImageLoader;

import org.jivesoftware.smack.packet.Presence;

/**
 *  人员选择Activity
 */
public class ChoosePeopleActivity extends FragmentActivity implements OnClickListener {
	private static final String TAG = "ChoosePeopleActivity";
	
	/**
	 *  	已选用户集合
	 */
	private ArrayList<UserModel> checkedUserModelList = new ArrayList<UserModel>();
	
	/**
	 * Callers post a message whose what equals UPDATE_BT_TEXT (value 1) here to trigger the full
	 * refresh in handleMessage.
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 *  已选用户Id列表
	 */
	private LinkedList<String> checkedUserModelIds = new LinkedList<String>();
	/**
	 *  	底部已选用户Map集合
	 */	
	private Map<String,UserModel> checkedUserModelMaps = new HashMap<String, UserModel>();
	/**
	 *  	不可选用户Id
	 */	
	public LinkedList<String> notCheckedUserIdsList = new LinkedList<String>();
	/**
	 * Only message code handleMessage acts on; any other code falls through the switch and does
	 * nothing.
	 */
	private final static int UPDATE_BT_TEXT = 1;
	/**
	 *  	不可选用户模型集合
	 */	
	public  ArrayList<UserModel> notCheckedUserModelList;
	
	private RelativeLayout contactTitleView;
	/**
	 *  	返回按钮
	 */
	private Button finish_btn;
	private LinearLayout choosePeopleNavBtView;
	/**
	 *  	组按钮
	 */
	private Button choose_bt_group;
	/**
	 *  	所有用户按钮
	 */
	private Button choose_bt_all;	
	private LinearLayout choose_people_view;
	/**
	 *  	完成按钮
	 */
	private Button choose_people_bt_ok;
	/**
	 * Built in initChoosePeopleView around the same map and list instances that handleMessage
	 * pushes to it again on each refresh.
	 */
	private ChoosePeopleHorizontalListViewAdapter choosePeopleCheckedAdapter;
	private ChoosePeopleHorizontalListView headIconHListView; 		//已选用户List
	private ChoosePeopleZGroupFragment choosePeopleGroupFragment;		//组
	private ChoosePeopleZAllFragment choosePeopleAllFragment;			//全部用户

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to the instance being
	 * destroyed.
	 */
	private static ChoosePeopleActivity activityInstance = null;	//为了共享UI数据
	private LZSharePreferenceUtil spUtil;	
	private UserModel myInfo;
	/**
	 * Created with no Looper argument, so it is bound to the thread that builds the activity, and
	 * UI updates run there.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			// The OK button shows the selection count from the map, e.g. three picks give the OK
			// label plus "(3)". With none selected it gets a trailing space, the plain background
			// and is not clickable.
			case UPDATE_BT_TEXT:
				if(getActivityInstance().getCheckedUserModelMaps().size()<=0){
					choose_people_bt_ok.setText(getResources().getString(R.string.public_ok)+" ");
					choose_people_bt_ok.setBackgroundResource(R.drawable.rightbarbuttonbkg2x);
					choose_people_bt_ok.setClickable(false);
				}
				else{
					choose_people_bt_ok.setText(getResources().getString(R.string.public_ok)+"("+getActivityInstance().getCheckedUserModelMaps().size()+")");
					choose_people_bt_ok.setBackgroundResource(R.drawable.rightbarbuttonbkg_hl2x);
					choose_people_bt_ok.setClickable(true);
				}
			    //更新UI
				choosePeopleGroupFragment.getChooseGroupAdapter().setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
				choosePeopleAllFragment.getChooseListAdapter().setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
				choosePeopleGroupFragment.getChooseGroupAdapter().notifyDataSetChanged();
				choosePeopleAllFragment.getChooseListAdapter().notifyDataSetChanged();
				choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
				choosePeopleCheckedAdapter.notifyDataSetChanged();
				headIconHListView.setAdapter(choosePeopleCheckedAdapter);

				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before the init calls below, because initChoosePeopleView reads the map and
		// list through activityInstance.
		activityInstance = this;
		setContentView(R.layout.choose_people);
		ExitAppliation.getInstance().addActivity(this);
		initNotCheckedData();
		initChoosePeopleTitleView();
		initChoosePeopleView();
		// Runs after initChoosePeopleTitleView because it sets the selected state on choose_bt_all
		// and choose_bt_group, which are looked up there.
		initChoosePeopleFragmentView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().onActivityResume();
		// Rebuilds the OK button from the map size each time the activity comes back, using the
		// same rules as handleMessage but without touching the adapters.
		initCheckedUserModelData();
		//显示标题栏
		contactTitleView.setVisibility(View.VISIBLE);
	}
    protected void bindIMServiceFinish(){
    	L.d(TAG, "绑定服务完成");
    }
  //初始化未被选用户数据
	private void initNotCheckedData() {
		// 初始化不可选的用户，包括本人
		notCheckedUserModelList=(ArrayList<UserModel>)getIntent().getSerializableExtra("selectedpeople");
		// 显示自己
		spUtil = LZImApplication.getInstance().getSpUtil();
		// Builds a model of the current user from the stored profile values, marked online in chat
		// mode, so the user can be listed but not picked.
		String userid = spUtil.getCurrentUserID();
		String username = spUtil.getShowUserName();
		String username_ext = spUtil.getShowUserName_ext();
		String simplespell = spUtil.getUserSimpleSpell();
		String fullspell = spUtil.getUserFullSpell();
		String firstchar = spUtil.getUserFirstChar();
		UserModel myInfo  = new UserModel();
		
		myInfo.setUserID(userid);
		myInfo.setIsOnline(true);
		myInfo.setOnlineMode(Presence.Mode.chat.toString());
		myInfo.setUserName(username);
		myInfo.setUserName_Ext(username_ext);

		myInfo.setSimpleSpell(simplespell);
		myInfo.setFullSpell(fullspell);
		myInfo.setFirstChar(firstchar);
		// Precondition: the starting intent must carry "selectedpeople" as a serializable
		// ArrayList, because the current user is appended to it directly.
		notCheckedUserModelList.add(myInfo);
		// Mirrors each model's id into notCheckedUserIdsList; for example, two passed users plus
		// self give three ids. Duplicates are not filtered.
		for (int i = 0; i < notCheckedUserModelList.size(); i++) {
			UserModel userModel = notCheckedUserModelList.get(i);
			String userID = userModel.getUserID();
			notCheckedUserIdsList.add(userID);
		}
		L.d(TAG,"初始化不可选用户");
	}
	/**
	 *  底部已选用户集合
	 */	
	public Map<String,UserModel> getCheckedUserModelMaps() {
		// The field is initialised at declaration, so this branch runs only if something has set
		// it to null.
		if(checkedUserModelMaps==null){
			checkedUserModelMaps = new HashMap<String, UserModel>();
			L.d(TAG,"Map被创建");
		}
		return checkedUserModelMaps;
	}
	/**
	 *  已选用户集合
	 */
	public ArrayList<UserModel> getCheckedUserModelList() {
		if(checkedUserModelList==null){
			checkedUserModelList = new ArrayList<UserModel>();
		}
		return checkedUserModelList;
	}
	/**
	 *  清空已选用户集合
	 */
	public void cleanCheckedUserModelList(){
		// Cleared in place rather than replaced, so any adapter holding this same list also sees
		// it empty.
		if(checkedUserModelList.size()>0){
			checkedUserModelList.clear();
		}
	}	
	/**
	 *  清空底部已选用户Map集合
	 */
	public void cleanCheckedUserModelMaps(){
		L.d(TAG,"即将清空: "+checkedUserModelMaps.size()+" 个用户");
		// Cleared in place because the strip adapter and the fragment adapters hold this same map
		// instance.
		if(checkedUserModelMaps.size()>0){
			checkedUserModelMaps.clear();
			L.d(TAG,"清空已选用户Map集合中的数据");
		}
	}

	public ChoosePeopleHorizontalListViewAdapter getChoosePeopleCheckedAdapter() {
		return choosePeopleCheckedAdapter;
	}
	/**
	 * Returns null before the first onCreate and after the current instance is destroyed.
	 */
	public static ChoosePeopleActivity getActivityInstance() {
		return activityInstance;
	}
	// 获取顶部标题栏控件
	private void initChoosePeopleTitleView() {
		contactTitleView =(RelativeLayout) findViewById(R.id.choose_people_title);
		finish_btn 		 = (Button) findViewById(R.id.text_left_btn);
		choosePeopleNavBtView = (LinearLayout) findViewById(R.id.bt_view);
		choose_bt_all = (Button) findViewById(R.id.bt_all);
		choose_bt_group = (Button) findViewById(R.id.bt_group);
		
		finish_btn.setVisibility(View.VISIBLE);
		choosePeopleNavBtView.setVisibility(View.VISIBLE);
		
		finish_btn.setText(getResources().getString(R.string.public_back));
		
		choose_bt_all.setOnClickListener(this);
		choose_bt_group.setOnClickListener(this);
		finish_btn.setOnClickListener(this);
	}	
	private void initChoosePeopleView() {
		choose_people_view = (LinearLayout) findViewById(R.id.choose_people_view);
		choose_people_bt_ok = (Button) findViewById(R.id.choose_people_bt_ok);
		headIconHListView = (ChoosePeopleHorizontalListView) findViewById(R.id.choose_people_headicon_listview);
		choose_people_bt_ok.setOnClickListener(this);
		// The OK button starts unclickable; onResume then sets it from the map size.
		choose_people_view.setClickable(false);
		choose_people_bt_ok.setClickable(false);
		//确保已经传入
		choosePeopleCheckedAdapter = new ChoosePeopleHorizontalListViewAdapter(activityInstance.getCheckedUserModelMaps());
		choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
		headIconHListView.setAdapter(choosePeopleCheckedAdapter);
	}
	public ChoosePeopleZGroupFragment getChooseGroupFragment() {
		// If this runs before initChoosePeopleFragmentView, the instance created here is
		// overwritten there and is never added to the fragment manager.
		if(choosePeopleGroupFragment==null){
			choosePeopleGroupFragment=new ChoosePeopleZGroupFragment();
		}
		return choosePeopleGroupFragment;
	}
	public ChoosePeopleZAllFragment getChooseAllFragment() {
		if(choosePeopleAllFragment==null){
			choosePeopleAllFragment=new ChoosePeopleZAllFragment();
		}
		return choosePeopleAllFragment;
	}
	public ChoosePeopleHorizontalListView getCheckedListView() {
		if(headIconHListView==null){
			headIconHListView = (ChoosePeopleHorizontalListView) findViewById(R.id.choose_people_headicon_listview);
		}
		return headIconHListView;
	}
	/**
	 * Dereferences the fragment directly, so this is only valid after initChoosePeopleFragmentView
	 * has run.
	 */
	public ChoosePeopleGroupAdapter getChooseGroupAdapter() {
		return choosePeopleGroupFragment.getChooseGroupAdapter();
	}
	public ChoosePeopleListAdapter getChooseListAdapter() {
		return choosePeopleAllFragment.getChooseListAdapter();
	}
	/**
	 * Replaces the list reference, so later add and remove calls work on the list passed in.
	 */
	public void setCheckedUserModelIds(LinkedList<String> checkedUserModelIds) {
		this.checkedUserModelIds = checkedUserModelIds;
	}
	/**
	 *  通过传入的UserModel来修改 已选集合
	 * @param userModel  UserModel实体
	 */

	public void addCheckedUserModelIdWithUserModel(UserModel userModel) {
		if(userModel!=null){
			// A user already present is removed and appended again, so the most recent add ends up
			// last; for example, [a, b] plus a gives [b, a]. A null model is ignored.
			if(!checkedUserModelIds.contains(userModel.getUserID())){
				checkedUserModelIds.add(userModel.getUserID());
			}
			else{
				checkedUserModelIds.remove(userModel.getUserID());
				checkedUserModelIds.add(userModel.getUserID());
			}
		}
	}
	/**
	 *  通过传入的UserModel来修改 已选集合
	 * @param userModel  UserModel实体
	 */
	public void removeCheckedUserModelIdWithUserModel(UserModel userModel) {
		if(userModel!=null){
			// Since add never stores an id twice, removing the first match removes it completely;
			// ids that are absent and null models are ignored.
			if(checkedUserModelIds.contains(userModel.getUserID())){
				checkedUserModelIds.remove(userModel.getUserID());
			}
		}
	}
	/**
	 *  获取 确认按钮
	 */
	public Button getOKButton() {
		// Falls back to a view lookup if called before initChoosePeopleView has assigned the
		// field.
		if(choose_people_bt_ok==null){
			choose_people_bt_ok = (Button) findViewById(R.id.choose_people_bt_ok);
		}
		return choose_people_bt_ok;
	}
	private void initChoosePeopleFragmentView() {
		//创建两个Fragment
		choosePeopleAllFragment=new ChoosePeopleZAllFragment();
		choosePeopleGroupFragment=new ChoosePeopleZGroupFragment();
		// Both fragments go into choose_people_fl once, with the group fragment hidden; tab
		// switches only hide and show them, so each keeps its state.
		getSupportFragmentManager()
		.beginTransaction()
		.add(R.id.choose_people_fl,choosePeopleGroupFragment)
		.add(R.id.choose_people_fl,choosePeopleAllFragment)
		.hide(choosePeopleGroupFragment)
		.show(choosePeopleAllFragment)
		.commit();
		choose_bt_all.setSelected(true);
		choose_bt_group.setSelected(false);
	}
	private void initCheckedUserModelData(){
		int dataSize = activityInstance.getCheckedUserModelMaps().size();
		if(dataSize>0){
			choose_people_bt_ok.setText(getResources().getString(R.string.public_ok)+"("+dataSize+")");
			choose_people_bt_ok.setBackgroundResource(R.drawable.rightbarbuttonbkg_hl2x);
			choose_people_bt_ok.setClickable(true);
		}
		else{
			choose_people_bt_ok.setText(getResources().getString(R.string.public_ok)+" ");
			choose_people_bt_ok.setBackgroundResource(R.drawable.rightbarbuttonbkg2x);
			choose_people_bt_ok.setClickable(false);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().onActivityPause();
	}
	
	/**
	 *  系统Activity的清理回收方法
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending callbacks on the options handler and the shared LZAsyncTask queue and
		// static handler when the picker closes.
		if(LZImApplication.getInstance().getOptionsLocal() != null){
			LZImApplication.getInstance().getOptionsLocal().getHandler().removeCallbacksAndMessages(null);
		}
		LZAsyncTask.BLOCKING_QUEUE.clear();	
		if(null != LZAsyncTask.sHandler) LZAsyncTask.sHandler.removeCallbacksAndMessages(null);
		// Removes pending UPDATE_BT_TEXT messages so handleMessage does not run after the activity
		// is destroyed.
		handler.removeCallbacksAndMessages(null);	
		if(notCheckedUserModelList.size()>0){
			notCheckedUserModelList.clear();
		}
		if(notCheckedUserIdsList.size()>0){
			notCheckedUserIdsList.clear();
		}
		notCheckedUserModelList = null;
		notCheckedUserIdsList = null;
		// A newer instance may already have replaced activityInstance in its own onCreate; that
		// reference is left untouched.
		if(activityInstance == this){
			activityInstance = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back calls both fragments' onDestroy directly, empties the shared selection list and
		// map, and finishes without setResult, so the caller receives the default RESULT_CANCELED.
		case R.id.text_left_btn:
			choosePeopleGroupFragment.onDestroy();
			choosePeopleAllFragment.onDestroy();
			cleanCheckedUserModelList();
			cleanCheckedUserModelMaps();
			finish();
			break;
		case R.id.bt_group:
			// Swaps the visible fragment, calls the fragments' onPause and onResume by hand so
			// their own tab logic runs, and flips the selected state of the two buttons.
			getSupportFragmentManager()
			.beginTransaction()
			.hide(choosePeopleAllFragment)
			.show(choosePeopleGroupFragment)
			.commit();
			choosePeopleAllFragment.onPause();
			choosePeopleGroupFragment.onResume();
			
			choose_bt_all.setSelected(false);
			choose_bt_group.setSelected(true);
			break;
		case R.id.bt_all:
			getSupportFragmentManager()
			.beginTransaction()
			.hide(choosePeopleGroupFragment)
			.show(choosePeopleAllFragment)
			.commit();
			choosePeopleGroupFragment.onPause();
			choosePeopleAllFragment.onResume();
		

			choose_bt_all.setSelected(true);
			choose_bt_group.setSelected(false);
			break;
		case R.id.choose_people_bt_ok:
			resultSelectPeople();
			break;
		default:
			break;
		}
		// Requests a garbage collection after every click, whatever the button.
		System.gc();
	}
	/**
	 * 根据已选用户数据返回操作
	 */	
	public void resultSelectPeople(){
		Intent resultIntent = new Intent();
		// Only the picked list is returned, under the key "checkedUserModelList"; the map is not
		// sent back.
		resultIntent.putExtra("checkedUserModelList", activityInstance.getCheckedUserModelList());
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	/**
	 *  隐藏 标题栏
	 */	
	public void setTitleViewVisibility(){
		// onResume makes the bar visible again.
		contactTitleView.setVisibility(View.GONE);
	}
}
