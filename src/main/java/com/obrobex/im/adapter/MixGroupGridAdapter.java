/*
 * Shows a mixed group's members in a grid and ends it with an "add" cell that opens a people
 * chooser through the owning MixGroupInfoActivity. The constructor and setUserModelList append a
 * placeholder UserModel whose user name and English name are "default". getView draws any item
 * whose shown name is "default", or any item at position 11 or later, as that add cell. Past 11
 * entries, getCount and getView both read the first 12 items, which
 * initTempUserModelListDataWith11 copies again on every call. cleanAdapterData clears the shared
 * list and drops references, so the adapter cannot be drawn afterwards.
 */
package com.obrobex.im.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.activity.contact.mixgroup.MixGroupInfoActivity;
import com.obrobex.im.activity.control.choosepeople.ChoosePeopleActivity;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.common.LZImApplication;

import java.util.ArrayList;
import java.util.LinkedList;

import org.jivesoftware.smack.packet.Presence;

/**
 * 混合群组成员GridView显示自定义Adapter
 * 
 */
public class MixGroupGridAdapter extends LZBaseAdapter {
	/**
	 * getView fills a new holder on every call and sets it as the view's tag, but never reads it
	 * back.
	 */
	private static class HoldView {
		ImageView userHeadIcon;
		ImageView userHeadIcon_top;
		ImageView userHeadIcon_mode;
		TextView userName;
	}

	/**
	 * Stored by setPublicGroupModel and nulled by cleanAdapterData.
	 */
	private PublicGroupModel mixGroupModel;
	/** 混合群组成员列表，末尾为添加按钮占位项 **/
	private ArrayList<UserModel> mixGroupUserList;
	/**
	 * Replaced with a new list by every call to initTempUserModelListDataWith11.
	 */
	private LinkedList<UserModel> tempUserModels;
	private MixGroupInfoActivity mixGroupInfoActivity;
	/**
	 * Request code the owning activity gets back with the chooser's result.
	 */
	private final static int CHOOSE_PEOPLE_RESULT = 1;

	/**
	 * The context must be a MixGroupInfoActivity, or the cast throws ClassCastException. The
	 * caller's list is kept by reference, so the placeholder is appended to the caller's own list.
	 */
	public MixGroupGridAdapter(Context context, ArrayList<UserModel> userModelList) {
		this.mixGroupInfoActivity = (MixGroupInfoActivity) context;
		this.mixGroupUserList = userModelList;
		UserModel addUserModel = new UserModel();
		addUserModel.setUserName("default");
		addUserModel.setUserNameEn("default");
		this.mixGroupUserList.add(addUserModel);
	}

	/**
	 * Drops pending messages of the inherited UserHeadIconDownLoadHandler, then empties and nulls
	 * the list. Any later getCount or getView throws NullPointerException, so call this only once
	 * the grid is no longer shown.
	 */
	public void cleanAdapterData() {
		if (UserHeadIconDownLoadHandler != null) {
			UserHeadIconDownLoadHandler.removeCallbacksAndMessages(null);
		}
		if (this.mixGroupInfoActivity != null) {
			mixGroupInfoActivity = null;
		}
		if (this.mixGroupUserList != null) {
			this.mixGroupUserList.clear();
			this.mixGroupUserList = null;
		}
		if (this.mixGroupModel != null) {
			this.mixGroupModel = null;
		}
	}

	public void setPublicGroupModel(PublicGroupModel talkPublicGroupModel) {
		this.mixGroupModel = talkPublicGroupModel;
	}

	/**
	 * Appends its own placeholder to the passed list, so passing the same list twice leaves two
	 * add entries in it.
	 */
	public void setUserModelList(ArrayList<UserModel> userModelList) {
		this.mixGroupUserList = userModelList;
		UserModel addUserModel = new UserModel();
		addUserModel.setUserName("default");
		addUserModel.setUserNameEn("default");
		mixGroupUserList.add(addUserModel);
		notifyDataSetChanged();
	}

	/**
	 * Copies the first 12 entries only when the list holds more than 11; otherwise it returns an
	 * empty list. Example: 20 members plus the placeholder make 21 entries, and the copy holds
	 * members 0–11.
	 */
	private LinkedList<UserModel> initTempUserModelListDataWith11() {
		tempUserModels = new LinkedList<UserModel>();
		if (mixGroupUserList.size() > 11) {
			for (int i = 0; i < 12; i++) {
				tempUserModels.add(this.mixGroupUserList.get(i));
			}
		}
		return tempUserModels;
	}

	@Override
	public int getCount() {
		// Caps the grid at 12 cells; the placeholder falls outside this range and is not shown,
		// but position 11 is drawn as the add cell anyway.
		if (mixGroupUserList.size() > 11) {
			return initTempUserModelListDataWith11().size();
		}
		return mixGroupUserList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mixGroupUserList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HoldView holdView;
		View view;
		UserModel userModel;
		// The capped list is a prefix of the full list, so both branches pick the same entry for a
		// given position.
		if (mixGroupUserList.size() > 11) {
			userModel = initTempUserModelListDataWith11().get(position);
		} else {
			userModel = mixGroupUserList.get(position);
		}
		view = LZImApplication.getLayoutInflater().inflate(R.layout.chat_mixgroup_info, null);
		holdView = new HoldView();
		holdView.userHeadIcon = (ImageView) view.findViewById(R.id.mixgroup_user_icon);
		holdView.userHeadIcon_top = (ImageView) view.findViewById(R.id.mixgroup_user_icon_top);
		holdView.userHeadIcon_mode = (ImageView) view.findViewById(R.id.mixgroup_user_icon_mode);
		holdView.userName = (TextView) view.findViewById(R.id.mixgroup_user_name);
		view.setTag(holdView);
		// Both overlays start hidden because each branch below only ever shows them.
		holdView.userHeadIcon_top.setVisibility(View.GONE);
		holdView.userHeadIcon_mode.setVisibility(View.GONE);
		// The check position < 11 turns position 11 into the add cell even when it holds a member.
		// The grid therefore shows at most 11 members plus one add cell.
		if (!userModel.getShowUserName().equals("default") && position < 11) {
			boolean userModelIsOnLine = userModel.getIsOnline();
			String userid = userModel.getUserID();
			String userShowName = userModel.getShowUserName();
			String onLineMode = userModel.getOnlineMode();
			// Online users get a badge only for away or dnd; other modes show none. Offline users
			// get the top overlay instead.
			if (userModelIsOnLine) {
				if (!TextUtils.isEmpty(onLineMode) && onLineMode.equals(Presence.Mode.away.toString())) {
					holdView.userHeadIcon_mode.setBackgroundResource(R.drawable.headicon_away);
					holdView.userHeadIcon_mode.setVisibility(View.VISIBLE);
				} else if (!TextUtils.isEmpty(onLineMode) && onLineMode.equals(Presence.Mode.dnd.toString())) {
					holdView.userHeadIcon_mode.setBackgroundResource(R.drawable.headicon_dnd);
					holdView.userHeadIcon_mode.setVisibility(View.VISIBLE);
				}
			} else {
				holdView.userHeadIcon_top.setVisibility(View.VISIBLE);
			}
			ImageOperateBll.getInstance().loadUserHeadIcon(userid, holdView.userHeadIcon, 100, 100);
			// Ems follows the name's character count, so the label's width follows the name's
			// length.
			holdView.userName.setEms(userShowName.length());
			holdView.userName.setText(userShowName);
		} else {
			holdView.userHeadIcon.setImageResource(R.drawable.chatgroup_user_add);
			holdView.userName.setVisibility(View.GONE);
			holdView.userHeadIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Collects the current members, skipping any entry with a "default" name
					// field, and passes them to the chooser as already selected.
					ArrayList<UserModel> mixGroupDatas = mixGroupUserList;
					ArrayList<UserModel> notCheckedUserModels = new ArrayList<UserModel>();
					for (int i = 0; i < mixGroupDatas.size(); i++) {
						UserModel userModel = mixGroupDatas.get(i);
						if (userModel.getUserName().equals("default") || userModel.getShowUserName().equals("default") || userModel.getUserNameEn().equals("default")) {
							continue;
						} else {
							notCheckedUserModels.add(userModel);
						}
					}

					Intent choosePeopleIntent = new Intent(mixGroupInfoActivity, ChoosePeopleActivity.class);
					choosePeopleIntent.putExtra("selectedpeople", notCheckedUserModels);
					mixGroupInfoActivity.startActivityForResult(choosePeopleIntent, CHOOSE_PEOPLE_RESULT);
				}
			});
		}
		return view;
	}
}
