package com.obrobex.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obrobex.im.R;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.PublicGroupNotificationModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.view.LZBaseView;
import com.obrobex.im.view.LZRecyclingTextView;

import java.util.LinkedList;

/**
 * Adapter for the public-group notification list. Each row's title, body text, result panel and
 * button bar come from the pair of progress type and progress state on the notification.
 */
public class PublicGroupNotificationAdapter extends BaseAdapter {

	private CustomOnItemClickListenerdForGroupNotification mOnItemClickListener;

	private PublicGroupDB publicGroupDB;
	private UserDB userDB;

	private CustomOnItemClickListenerForDelNotification mOnItemClickForDelNotificationListener;
	
	private LinkedList<PublicGroupNotificationModel> publicGroupNotificationList;

	/**
	 * Keeps the caller's list by reference, not a copy. Later changes to that list show up here,
	 * and cleanAdapterData empties it for the caller too.
	 */
	public PublicGroupNotificationAdapter(Context context, LinkedList<PublicGroupNotificationModel> publicGroupNotificationList) {
		publicGroupDB = new PublicGroupDB(context);
		userDB = new UserDB(context);
		this.publicGroupNotificationList = publicGroupNotificationList;
	}
	
	/**
	 * After this call the list field is null, so getCount and getItem throw until
	 * setNotificationList supplies a new list. The DB helpers are also null, so getView must not
	 * run in between.
	 */
	public void cleanAdapterData(){
		publicGroupDB = null;
		userDB = null;
		this.publicGroupNotificationList.clear();
		this.publicGroupNotificationList = null;
	}

	/**
	 * Replaces the backing list by reference. The list view only picks up the change once the
	 * data-changed notification is sent.
	 */
	public void setNotificationList(LinkedList<PublicGroupNotificationModel> publicGroupNotificationList) {
		this.publicGroupNotificationList = publicGroupNotificationList;
	}

	@Override
	public int getCount() {
		return publicGroupNotificationList.size();
	}

	@Override
	public Object getItem(int position) {
		return publicGroupNotificationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position. It is not stable across inserts or removals, so it must not
		// be used to identify a notification.
		return position;
	}

	/**
	 * Called on every bind because row views are recycled. Rebinding makes each button report the
	 * notification now shown, not the one the view was first made for.
	 */
	private void setForButtonOnClickListener(final int position, final View convertView, PublicGroupNotifyView holdView, final PublicGroupNotificationModel notificationModel) {
		holdView.agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isAgree is 1 for agree and 0 for refuse. The listener is read at click time, so
				// it must be set before any row can be clicked, or the click throws.
				mOnItemClickListener.onItemClick(convertView, notificationModel, 1);
			}
		});
		holdView.refuse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnItemClickListener.onItemClick(convertView, notificationModel,0);
			}
		});
	}

	/**
	 * Receives the row view, its notification and an isAgree flag (1 agree, 0 refuse).
	 */
	public interface CustomOnItemClickListenerdForGroupNotification {
		void onItemClick(View view, PublicGroupNotificationModel notificationModel, int isAgree);
	}

	public void setCustomOnItemClickListenerdForGroupNotification(CustomOnItemClickListenerdForGroupNotification listener) {
		mOnItemClickListener = listener;
	}

	/** 删除通知时回调删除监听 */
	protected void customItemDelete(View customView, final Object object) {
		// The object must be a PublicGroupNotificationModel, or the cast throws. The delete
		// listener must already be set. isDel is always 1 here.
		PublicGroupNotificationModel notification = (PublicGroupNotificationModel) object;
		mOnItemClickForDelNotificationListener.onItemClick(customView, notification, 1);
	}

	/**
	 * Receives the row view, its notification and an isDel flag; this adapter only passes 1.
	 */
	public interface CustomOnItemClickListenerForDelNotification {
		void onItemClick(View view, PublicGroupNotificationModel notificationModel, int isDel);
	}

	public void setCustomOnItemClickListenerForDelNotification(CustomOnItemClickListenerForDelNotification listener) {
		mOnItemClickForDelNotificationListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PublicGroupNotifyView publicGroupNotifyView;

		// Holder pattern: the child views are looked up once per inflated row and reused through
		// the tag.
		if (convertView == null) {
			convertView = LZImApplication.getLayoutInflater().inflate(R.layout.publicgroup_notification_item, null);
			publicGroupNotifyView = new PublicGroupNotifyView();

			publicGroupNotifyView.notifyProgressType = (LZRecyclingTextView) convertView
					.findViewById(R.id.tv_public_group_notify_progresstype);
			publicGroupNotifyView.notifyDateTime = (LZRecyclingTextView) convertView
					.findViewById(R.id.tv_public_group_notify_datetime);
			publicGroupNotifyView.notifyGroupName = (LZRecyclingTextView) convertView
					.findViewById(R.id.tv_public_group_name);

			publicGroupNotifyView.notifyText = (LZRecyclingTextView) convertView
					.findViewById(R.id.tv_public_group_notify_text);
			
			publicGroupNotifyView.notifyBtView = (LinearLayout) convertView
					.findViewById(R.id.public_group_notify_btview);
			publicGroupNotifyView.notificationView = (LinearLayout) convertView
					.findViewById(R.id.notification_view);
			publicGroupNotifyView.agree = (Button) convertView
					.findViewById(R.id.publicgroup_notification_agree_bt);
			publicGroupNotifyView.refuse = (Button) convertView
					.findViewById(R.id.publicgroup_notification_refuse_bt);

			publicGroupNotifyView.public_group_notify_result = (LinearLayout) convertView
					.findViewById(R.id.public_group_notify_result);
			
			publicGroupNotifyView.delNotificationBt = (Button) convertView.findViewById(R.id.groupNotification_item_del);

			publicGroupNotifyView.tv_public_group_notify_result = (LZRecyclingTextView) convertView.findViewById(R.id.tv_public_group_notify_result);
			
			// The tag must be a PublicGroupNotifyView, because the else branch casts it back
			// without a check.
			convertView.setTag(publicGroupNotifyView);
		} else {
			publicGroupNotifyView = (PublicGroupNotifyView) convertView.getTag();
		}
		
		// A recycled row still holds the previous item's text. Most branches set the body text and
		// group name only when a lookup succeeds, so without these resets a missing user or group
		// name would show stale text.
		publicGroupNotifyView.notifyDateTime.setText("");
		publicGroupNotifyView.notifyProgressType.setText("");
		publicGroupNotifyView.notifyGroupName.setText("");
		publicGroupNotifyView.notifyText.setText("");

		// LinkedList.get walks the list, so each bind costs time in proportion to the position.
		final PublicGroupNotificationModel notification = (PublicGroupNotificationModel) getItem(position);
		publicGroupNotifyView.notifyDateTime.setText(LZDateUtil.date2Str(notification.getDateTime()));

		// progressType and progressState must not be null, because equals is called on them. A
		// pair that no branch matches leaves the row with only the date filled in. The result
		// panel shows do_agree for state "1", do_refuse for "0" and do_other for "2". In the
		// adduser and join branches, state "-1" shows the agree/refuse buttons instead.
		final String progressType = notification.getProgressType();
		final String progressState = notification.getProgressState();
		// The listeners are bound before the branches run, so the buttons are wired even for rows
		// that hide them.
		setForButtonOnClickListener(position, convertView, publicGroupNotifyView, notification);

		// 是否有人加建议群
		if (progressType.equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.iq_lztype_lzpublicgroup_proce_adduser))
				&& progressState.equals("-1")) {
			// getHeight is the size from the row's last layout pass. A row not yet laid out
			// reports 0, and the delete button height is derived from that value.
			int lastItemHeight = publicGroupNotifyView.notificationView.getHeight();
			publicGroupNotifyView.delNotificationBt.setHeight(lastItemHeight);
			publicGroupNotifyView.notifyBtView.setVisibility(View.VISIBLE);
			publicGroupNotifyView.public_group_notify_result.setVisibility(View.GONE);

			publicGroupNotifyView.notifyProgressType.setText(publicGroupNotifyView.notifyProgressType.getContext().getString(
					R.string.contact_publicgroup_notification_adduser));// 【群通知】：入群邀请

			String groupName = notification.getGroupName();
			publicGroupNotifyView.notifyGroupName.setText(groupName);

			// The inviter comes from getUserID. If the user is not in the local DB or has no
			// display name, the body text stays empty from the reset above.
			UserModel userModel = userDB.getUserModel(notification.getUserID());
			if (userModel != null && !TextUtils.isEmpty(userModel.getShowUserName())) {
				publicGroupNotifyView.notifyText.setText(userModel.getShowUserName() + " " + " "
						+ publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_addToYouForPublicGroup));// 将你添加至群聊中
			}
		}
		// 是否有人加建议群
		else if (progressType.equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.iq_lztype_lzpublicgroup_proce_adduser))
				&& progressState.equals("1")) {
			publicGroupNotifyView.notifyProgressType.setText(publicGroupNotifyView.notifyProgressType.getContext().getString(
					R.string.contact_publicgroup_notification_adduser));// 【群通知】：入群邀请

			// Names over 14 characters get 60 px of right padding; a 15-character name gets it, a
			// 14-character one does not. Padding is not cleared on other paths, so a recycled row
			// keeps it.
			if (notification.getGroupName().length() > 14) {
				publicGroupNotifyView.notifyGroupName.setPadding(0, 0, 60, 0);
			}
			publicGroupNotifyView.notifyGroupName.setText(notification.getGroupName());
			UserModel userModel = userDB.getUserModel(notification.getUserID());
			if (userModel != null && !TextUtils.isEmpty(userModel.getShowUserName())) {
				publicGroupNotifyView.notifyText.setText(userModel.getShowUserName()
						+ publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_addToYouForPublicGroup));// 将你添加至群聊中
			}

			// Handled invitations hide the buttons and show the result text instead.
			publicGroupNotifyView.notifyBtView.setVisibility(View.GONE);
			publicGroupNotifyView.public_group_notify_result.setVisibility(View.VISIBLE);
			publicGroupNotifyView.tv_public_group_notify_result.setText(publicGroupNotifyView.tv_public_group_notify_result.getContext().getString(
					R.string.contact_publicgroup_notification_do_agree));
		}
		// 是否有人加建议群
		else if (progressType.equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.iq_lztype_lzpublicgroup_proce_adduser))
				&& progressState.equals("0")) {
			publicGroupNotifyView.notifyProgressType.setText(publicGroupNotifyView.notifyProgressType.getContext().getString(
					R.string.contact_publicgroup_notification_adduser));// 【群通知】：入群邀请

			if (notification.getGroupName().length() > 14) {
				publicGroupNotifyView.notifyGroupName.setPadding(0, 0, 60, 0);
			}
			publicGroupNotifyView.notifyGroupName.setText(notification.getGroupName());
			UserModel userModel = userDB.getUserModel(notification.getUserID());
			if (userModel != null && !TextUtils.isEmpty(userModel.getShowUserName())) {
				publicGroupNotifyView.notifyText.setText(userModel.getShowUserName() + " " + " "
						+ publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_addToYouForPublicGroup));// 将你添加至群聊中
			}

			publicGroupNotifyView.notifyBtView.setVisibility(View.GONE);
			publicGroupNotifyView.public_group_notify_result.setVisibility(View.VISIBLE);
			publicGroupNotifyView.tv_public_group_notify_result.setText(publicGroupNotifyView.tv_public_group_notify_result.getContext().getString(
					R.string.contact_publicgroup_notification_do_refuse));
		}
		// 是否同意你加入群
		else if (progressType.equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.iq_lztype_lzpublicgroup_proce_agreeadd))) {

			publicGroupNotifyView.notifyProgressType.setText(publicGroupNotifyView.notifyProgressType.getContext().getString(
					R.string.contact_publicgroup_notification_authentication));// 验证信息
			publicGroupNotifyView.notifyBtView.setVisibility(View.GONE);
			publicGroupNotifyView.public_group_notify_result.setVisibility(View.GONE);

			String groupName = notification.getGroupName();
			publicGroupNotifyView.notifyGroupName.setText(groupName);

			// For agreeadd and refuseadd the named user comes from getAddUserID, not getUserID as
			// in the adduser branches.
			UserModel userModel = userDB.getUserModel(notification.getAddUserID());
			if (userModel != null && !TextUtils.isEmpty(userModel.getShowUserName())) {
				publicGroupNotifyView.notifyText.setText(userModel.getShowUserName() + publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_agreeadd));// 同意你加入：公开群
			}
		}
		// 是否拒绝你加入群
		else if (progressType.equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.iq_lztype_lzpublicgroup_proce_refuseadd))) {
			publicGroupNotifyView.notifyProgressType.setText(publicGroupNotifyView.notifyProgressType.getContext().getString(
					R.string.contact_publicgroup_notification_authentication));// 验证信息
			publicGroupNotifyView.notifyBtView.setVisibility(View.GONE);
			publicGroupNotifyView.public_group_notify_result.setVisibility(View.GONE);

			String groupName = notification.getGroupName();
			publicGroupNotifyView.notifyGroupName.setText(groupName);

			UserModel userModel = userDB.getUserModel(notification.getAddUserID());
			if (userModel != null && !TextUtils.isEmpty(userModel.getShowUserName())) {
				publicGroupNotifyView.notifyText.setText(userModel.getShowUserName() + publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_refuseadd));// ：拒绝你加入：公开群
			}
		}
		// 是否拒绝加群
		else if (progressType.equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.iq_lztype_lzpublicgroup_proce_refusejoin))
				&& progressState.equals("0")) {
			publicGroupNotifyView.notifyProgressType.setText(publicGroupNotifyView.notifyProgressType.getContext().getString(
					R.string.contact_publicgroup_notification_authentication));// 验证信息
			publicGroupNotifyView.notifyBtView.setVisibility(View.GONE);
			publicGroupNotifyView.public_group_notify_result.setVisibility(View.GONE);

			String groupName = notification.getGroupName();
			publicGroupNotifyView.notifyGroupName.setText(groupName);

			// The refusejoin branches for states "0", "-1" and "1" all name the admin from
			// getAdminUserID and hide the result panel.
			UserModel userModel = userDB.getUserModel(notification.getAdminUserID());
			if (userModel != null && !TextUtils.isEmpty(userModel.getShowUserName())) {
				publicGroupNotifyView.notifyText.setText(userModel.getShowUserName() + publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_refusejoinToYouForPublicGroup));//拒绝你加入：群xxx
			}
		}
		else if (progressType.equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.iq_lztype_lzpublicgroup_proce_refusejoin))
				&& progressState.equals("-1")) {
			publicGroupNotifyView.notifyProgressType.setText(publicGroupNotifyView.notifyProgressType.getContext().getString(
					R.string.contact_publicgroup_notification_authentication));// 验证信息
			publicGroupNotifyView.notifyBtView.setVisibility(View.GONE);
			publicGroupNotifyView.public_group_notify_result.setVisibility(View.GONE);

			String groupName = notification.getGroupName();
			publicGroupNotifyView.notifyGroupName.setText(groupName);

			UserModel userModel = userDB.getUserModel(notification.getAdminUserID());
			if (userModel != null && !TextUtils.isEmpty(userModel.getShowUserName())) {
				publicGroupNotifyView.notifyText.setText(userModel.getShowUserName() + publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_refusejoinToYouForPublicGroup));//拒绝你加入：群xxx
			}
		}
		else if (progressType.equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.iq_lztype_lzpublicgroup_proce_refusejoin))
				&& progressState.equals("1")) {
			publicGroupNotifyView.notifyProgressType.setText(publicGroupNotifyView.notifyProgressType.getContext().getString(
					R.string.contact_publicgroup_notification_authentication));// 验证信息
			publicGroupNotifyView.notifyBtView.setVisibility(View.GONE);
			publicGroupNotifyView.public_group_notify_result.setVisibility(View.GONE);

			String groupName = notification.getGroupName();
			publicGroupNotifyView.notifyGroupName.setText(groupName);

			UserModel userModel = userDB.getUserModel(notification.getAdminUserID());
			if (userModel != null && !TextUtils.isEmpty(userModel.getShowUserName())) {
				publicGroupNotifyView.notifyText.setText(userModel.getShowUserName() + publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_refusejoinToYouForPublicGroup));//拒绝你加入：群xxx
			}
		}
		else if (progressType.equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.iq_lztype_lzpublicgroup_proce_refusejoin))
				&& progressState.equals("2")) {
			publicGroupNotifyView.notifyProgressType.setText(publicGroupNotifyView.notifyProgressType.getContext().getString(
					R.string.contact_publicgroup_notification_authentication));// 验证信息
			publicGroupNotifyView.notifyBtView.setVisibility(View.GONE);
			
			// State "2" shows the do_other result. It is hidden again below when the refused user
			// is the current user.
			publicGroupNotifyView.public_group_notify_result.setVisibility(View.VISIBLE);
			publicGroupNotifyView.tv_public_group_notify_result.setText(publicGroupNotifyView.tv_public_group_notify_result.getContext().getString(
					R.string.contact_publicgroup_notification_do_other));

			String groupName = notification.getGroupName();
			publicGroupNotifyView.notifyGroupName.setText(groupName);

			// getAddUserID must not be null. When someone else was refused, the text needs both
			// the admin and that user in the local DB, or it stays empty. When the current user
			// was refused, only the admin is needed.
			if (!notification.getAddUserID().equals(LZImApplication.getInstance().getSpUtil().getCurrentUserID())) {
				if ((userDB.getUserModel(notification.getAdminUserID())) != null) {
					if (userDB.getUserModel(notification.getAddUserID()) != null) {
						publicGroupNotifyView.notifyText.setText(publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_chatinfo_publicgroup_admin)
								+ userDB.getUserModel(notification.getAdminUserID()).getShowUserName()
								+ publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_refusejoinuser)
								+ userDB.getUserModel(notification.getAddUserID()).getShowUserName()
								+ publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_joinpublicgroup));
					}
				}
			}
			else {
				// The current user is the one refused, so no handled-by result is shown.
				publicGroupNotifyView.public_group_notify_result.setVisibility(View.GONE);
				if ((userDB.getUserModel(notification.getAdminUserID())) != null) {
					publicGroupNotifyView.notifyText.setText(publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_chatinfo_publicgroup_admin)
							+ userDB.getUserModel(notification.getAdminUserID()).getShowUserName()
							+ publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_refusejoinToYouForPublicGroup));
				}
			}
		}

		// 是否同意加群
		else if (progressType.equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.iq_lztype_lzpublicgroup_proce_join))
				&& progressState.equals("-1")) {
			int lastItemHeight = publicGroupNotifyView.notificationView.getHeight();
			publicGroupNotifyView.delNotificationBt.setHeight(lastItemHeight);

			publicGroupNotifyView.notifyBtView.setVisibility(View.VISIBLE);
			publicGroupNotifyView.public_group_notify_result.setVisibility(View.GONE);

			publicGroupNotifyView.notifyProgressType.setText(publicGroupNotifyView.notifyProgressType.getContext().getString(
					R.string.contact_publicgroup_notification_join));// 【群通知】:入群申请

			String groupName = notification.getGroupName();
			if (!TextUtils.isEmpty(groupName)) {
				// The width is set in ems equal to the name length, so a 6-character name gets a
				// 6-em-wide field. An empty or null name skips both the width and the text.
				publicGroupNotifyView.notifyGroupName.setEms(groupName.length());
				publicGroupNotifyView.notifyGroupName.setText(groupName);
			}

			UserModel userModel = userDB.getUserModel(notification.getAddUserID());
			if (userModel != null && !TextUtils.isEmpty(userModel.getShowUserName())) {
				publicGroupNotifyView.notifyText.setText(userModel.getShowUserName() + " "
						+ publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_joinToPublicGroup));// 申请加入该群
			}
		}
		// 是否同意加群
		else if (progressType.equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.iq_lztype_lzpublicgroup_proce_join))
				&& progressState.equals("1")) {
			publicGroupNotifyView.notifyProgressType.setText(publicGroupNotifyView.notifyProgressType.getContext().getString(
					R.string.contact_publicgroup_notification_join));// 【群通知】:入群申请
			publicGroupNotifyView.notifyBtView.setVisibility(View.GONE);

			// 群名取本地群信息
			PublicGroupModel myPublicGroupModel = publicGroupDB.getPublicGroupModel(notification.getGroupID());
			// States "1" and "2" of join take the group name from the local group record by group
			// ID, not from the notification. With no local record, or an empty name there, the
			// group name stays blank.
			String groupName = "";
			if (myPublicGroupModel != null) {
				groupName = myPublicGroupModel.getGroupName();
			}
			if (!TextUtils.isEmpty(groupName)) {
				publicGroupNotifyView.notifyGroupName.setEms(groupName.length());
				publicGroupNotifyView.notifyGroupName.setText(groupName);
			}

			UserModel userModel = userDB.getUserModel(notification.getAddUserID());
			if (userModel != null && !TextUtils.isEmpty(userModel.getShowUserName())) {
				publicGroupNotifyView.notifyText.setText(userModel.getShowUserName() + " "
						+ publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_joinToPublicGroup));
			}

			publicGroupNotifyView.public_group_notify_result.setVisibility(View.VISIBLE);
			publicGroupNotifyView.tv_public_group_notify_result.setText(publicGroupNotifyView.tv_public_group_notify_result.getContext().getString(
					R.string.contact_publicgroup_notification_do_agree));
		}
		// 是否同意加群
		else if (progressType.equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.iq_lztype_lzpublicgroup_proce_join))
				&& progressState.equals("0")) {
			publicGroupNotifyView.notifyProgressType.setText(publicGroupNotifyView.notifyProgressType.getContext().getString(
					R.string.contact_publicgroup_notification_join));// 【群通知】:入群申请
			publicGroupNotifyView.notifyBtView.setVisibility(View.GONE);

			String groupName = notification.getGroupName();
			if (!TextUtils.isEmpty(groupName)) {
				publicGroupNotifyView.notifyGroupName.setEms(groupName.length());
				publicGroupNotifyView.notifyGroupName.setText(groupName);
			}

			UserModel userModel = userDB.getUserModel(notification.getAddUserID());
			if (userModel != null && !TextUtils.isEmpty(userModel.getShowUserName())) {
				publicGroupNotifyView.notifyText.setText(userModel.getShowUserName() + " "
						+ publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_joinToPublicGroup));
			}

			publicGroupNotifyView.public_group_notify_result.setVisibility(View.VISIBLE);
			publicGroupNotifyView.tv_public_group_notify_result.setText(publicGroupNotifyView.tv_public_group_notify_result.getContext().getString(
					R.string.contact_publicgroup_notification_do_refuse));
		}
		// 是否同意加群
		else if (progressType.equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.iq_lztype_lzpublicgroup_proce_join))
				&& progressState.equals("2")) {
			publicGroupNotifyView.notifyProgressType.setText(publicGroupNotifyView.notifyProgressType.getContext().getString(
					R.string.contact_publicgroup_notification_join));// 【群通知】:入群申请
			publicGroupNotifyView.notifyBtView.setVisibility(View.GONE);

			// 群名取本地群信息
			PublicGroupModel publicGroupModel = publicGroupDB.getPublicGroupModel(notification.getGroupID());
			// Same local lookup as the join "1" branch. An empty name leaves the field blank
			// rather than showing the notification's name.
			String groupName = "";
			if (publicGroupModel != null) {
				groupName = publicGroupModel.getGroupName();
			}
			if (!TextUtils.isEmpty(groupName)) {
				publicGroupNotifyView.notifyGroupName.setEms(groupName.length());
				publicGroupNotifyView.notifyGroupName.setText(groupName);
			}

			UserModel userModel = userDB.getUserModel(notification.getAddUserID());
			if (userModel != null && !TextUtils.isEmpty(userModel.getShowUserName())) {
				publicGroupNotifyView.notifyText.setText(userModel.getShowUserName() + " "
						+ publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_joinToPublicGroup));
			}

			publicGroupNotifyView.public_group_notify_result.setVisibility(View.VISIBLE);
			publicGroupNotifyView.tv_public_group_notify_result.setText(publicGroupNotifyView.tv_public_group_notify_result.getContext().getString(
					R.string.contact_publicgroup_notification_do_other));
		}

		// 被其他管理者同意加入群的通知
		else if (progressType.equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.iq_lztype_lzpublicgroup_proce_agreejoin))
				&& progressState.equals("1")
				&& !LZImApplication.getInstance().getSpUtil().getCurrentUserID().equals(notification.getAdminUserID())) {
			// Both agreejoin branches apply only when the admin is not the current user. If the
			// current user approved the join, or the state is neither "1" nor "2", no branch
			// matches and only the date is shown.
			publicGroupNotifyView.notifyProgressType.setText(publicGroupNotifyView.notifyProgressType.getContext().getString(
					R.string.contact_publicgroup_notification_authentication));// 验证信息
			publicGroupNotifyView.notifyBtView.setVisibility(View.GONE);
			publicGroupNotifyView.public_group_notify_result.setVisibility(View.GONE);
			String groupName = notification.getGroupName();
			publicGroupNotifyView.notifyGroupName.setText(groupName);

			UserModel userModel = userDB.getUserModel(notification.getAdminUserID());
			if (userModel != null && !TextUtils.isEmpty(userModel.getShowUserName())) {
				publicGroupNotifyView.notifyText.setText(userModel.getShowUserName()
						+ publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_acceptedjoinToYouForPublicGroup));
			}
		}
		// 被其他管理者同意加入群的通知
		else if (progressType.equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.iq_lztype_lzpublicgroup_proce_agreejoin))
				&& progressState.equals("2")
				&& !LZImApplication.getInstance().getSpUtil().getCurrentUserID().equals(notification.getAdminUserID())) {
			publicGroupNotifyView.notifyProgressType.setText(publicGroupNotifyView.notifyProgressType.getContext().getString(
					R.string.contact_publicgroup_notification_authentication));// 验证信息
			publicGroupNotifyView.notifyBtView.setVisibility(View.GONE);
			publicGroupNotifyView.public_group_notify_result.setVisibility(View.GONE);
			String groupName = notification.getGroupName();
			publicGroupNotifyView.notifyGroupName.setText(groupName);

			UserModel userModel = userDB.getUserModel(notification.getAdminUserID());
			if (userModel != null && !TextUtils.isEmpty(userModel.getShowUserName())) {
				publicGroupNotifyView.notifyText.setText(publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_chatinfo_publicgroup_admin)
						+ userModel.getShowUserName()
						+ publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_acceptedjoinToYouForPublicGroup));
			}
		}
		// 设置管理员
		else if (progressType.equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.iq_lztype_lzpublicgroup_proce_addadmin))) {
			publicGroupNotifyView.notifyBtView.setVisibility(View.GONE);
			publicGroupNotifyView.public_group_notify_result.setVisibility(View.GONE);
			publicGroupNotifyView.notifyProgressType.setText(publicGroupNotifyView.notifyProgressType.getContext().getString(
					R.string.contact_publicgroup_notification_setadmin));// 设置管理员
			String groupName = notification.getGroupName();
			publicGroupNotifyView.notifyGroupName.setText(groupName);

			// addadmin and removeadmin use fixed text with no user lookup. Both share the setadmin
			// title.
			publicGroupNotifyView.notifyText.setText(publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_addAdminToYou));
		}
		// 有人管理员被撤销
		else if (progressType.equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.iq_lztype_lzpublicgroup_proce_removeadmin))) {
			publicGroupNotifyView.notifyBtView.setVisibility(View.GONE);
			publicGroupNotifyView.public_group_notify_result.setVisibility(View.GONE);
			publicGroupNotifyView.notifyProgressType.setText(publicGroupNotifyView.notifyProgressType.getContext().getString(
					R.string.contact_publicgroup_notification_setadmin));// 设置管理员
			String groupName = notification.getGroupName();
			publicGroupNotifyView.notifyGroupName.setText(groupName);

			publicGroupNotifyView.notifyText.setText(publicGroupNotifyView.notifyText.getContext().getString(R.string.contact_publicgroup_notification_removeAdminToYou));
		}
		else {
			publicGroupNotifyView.notifyBtView.setVisibility(View.GONE);
			publicGroupNotifyView.public_group_notify_result.setVisibility(View.GONE);
		}

		// A row that matches no branch hides the buttons and the result panel, so a recycled
		// view does not keep its previous visibility.
		return convertView;
	}

	/**
	 * Holds a row's child views so findViewById runs only when a row is inflated.
	 */
	public static class PublicGroupNotifyView {
		public LZRecyclingTextView notifyProgressType;
		public LZRecyclingTextView notifyDateTime;
		public LZRecyclingTextView notifyGroupName;// 群聊名称
		public LZRecyclingTextView notifyText;// 通知内容

		public Button agree;// 同意
		public Button refuse;// 拒绝
		public LinearLayout public_group_notify_result; // 处理结果
		private LZBaseView line2;

		public LinearLayout notifyBtView;

		public LZRecyclingTextView tv_public_group_notify_result;

		/** 当前通知对应的布局对象 */
		public LinearLayout notificationView;

		/** 删除通知的button */
		public Button delNotificationBt;
	}
}
