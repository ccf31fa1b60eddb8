/*
 * Lists the stored group invitations and join requests and lets the user accept or refuse each
 * one. onCreateView loads the list from PublicGroupNotificationDB into an adapter, and the adapter
 * sends item clicks back to onItemClick. That method sends a group IQ through ImService.imSmack,
 * saves the chosen state locally, sends a second IQ that marks the message as processed, and then
 * refreshes. refreshGroupNotificationView rereads the database on the UI thread and asks the host
 * PublicGroupActivity to update its empty-state display; it also runs whenever the fragment
 * becomes visible.
 */
package com.obrobex.im.activity.contact.publicgroup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.adapter.PublicGroupNotificationAdapter;
import com.obrobex.im.bean.PublicGroupNotificationModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.PublicGroupNotificationDB;

import java.util.HashMap;

/**
 * 群组系统消息界面：入群邀请和入群申请，同意或拒绝
 */
public class PublicGroupZFragmentNotify extends Fragment implements PublicGroupNotificationAdapter.CustomOnItemClickListenerdForGroupNotification {

	private ListView notifyListView;
	private PublicGroupNotificationAdapter notificationAdapter;
	private PublicGroupNotificationDB notificationDB;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_group_notify_fragment, container, false);
		notifyListView = (ListView) view.findViewById(R.id.public_group_notify_listview);
		// The adapter starts with the list as it is stored now; later changes arrive through
		// refreshGroupNotificationView.
		notificationDB = new PublicGroupNotificationDB(getActivity());
		notificationAdapter = new PublicGroupNotificationAdapter(getActivity(), notificationDB.getPublicGroupNotifications());
		notificationAdapter.setCustomOnItemClickListenerdForGroupNotification(this);
		notifyListView.setAdapter(notificationAdapter);
		return view;
	}

	//切换到群通知页时重新读取通知
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			refreshGroupNotificationView();
		}
	}

	//刷新群通知列表和小红点，可在任意线程调用
	public void refreshGroupNotificationView() {
		// Returns without doing anything when the fragment is detached or before onCreateView has
		// built the adapter.
		if (getActivity() == null || notificationAdapter == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked again inside the Runnable because the fragment may detach between
				// posting and running.
				if (getActivity() == null) {
					return;
				}
				// Reloads the whole list from the database instead of updating the changed row.
				// The host activity must be a PublicGroupActivity, because it is cast to that type
				// just after this.
				notificationAdapter.setNotificationList(notificationDB.getPublicGroupNotifications());
				notificationAdapter.notifyDataSetChanged();
				((PublicGroupActivity) getActivity()).checkIsExistsNoNotification();
			}
		});
	}

	//同意(1)或拒绝(0)入群邀请、入群申请
	@Override
	public void onItemClick(View view, PublicGroupNotificationModel notificationModel, int isAgree) {
		// With no XMPP connection the click is ignored: nothing is sent and the stored state stays
		// unchanged.
		if (ImService.imSmack == null) {
			return;
		}
		String currentUserID = LZImApplication.getInstance().getSpUtil().getCurrentUserID();
		HashMap<String, Object> otherPara = new HashMap<String, Object>();
		otherPara.put("groupid", notificationModel.getGroupID());
		int processType;
		// An invitation is recognised when its progress type equals the add-user string; every
		// other type is handled as a join request. Example: isAgree 1 on an invitation sends
		// agreeadd, with userid taken from the notification and adduser set to the current user.
		if (notificationModel.getProgressType().equals(getString(R.string.iq_lztype_lzpublicgroup_proce_adduser))) {
			//别人邀请我入群
			otherPara.put("userid", notificationModel.getUserID());
			otherPara.put("adduser", currentUserID);
			otherPara.put("groupname", notificationModel.getGroupName());
			processType = isAgree == 1 ? R.string.iq_lztype_lzpublicgroup_proce_agreeadd : R.string.iq_lztype_lzpublicgroup_proce_refuseadd;
		} else {
			//别人申请加入我管理的群
			otherPara.put("userid", notificationModel.getAddUserID());
			otherPara.put("adminuser", currentUserID);
			otherPara.put("joinmsgid", notificationModel.getMsgID());
			processType = isAgree == 1 ? R.string.iq_lztype_lzpublicgroup_proce_agreejoin : R.string.iq_lztype_lzpublicgroup_proce_refusejoin;
		}
		// Sends one group IQ with the chosen process type and the parameters built above.
		ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzpublicgroup, processType, otherPara);

		//保存处理结果，并告知服务器该通知已处理
		String progressState = isAgree == 1 ? "1" : "0";
		// Any isAgree value other than 1 is stored and reported as a refusal, "0".
		notificationDB.updataPublicGroupNotificationWithPkid(notificationModel.getPKID(), progressState);
		HashMap<String, Object> msgStatePara = new HashMap<String, Object>();
		msgStatePara.put("msgid", notificationModel.getPKID());
		msgStatePara.put("processstate", progressState);
		// The notification's PKID is the msgid sent to the server, the same key used for the local
		// update above.
		ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzpgmessage, R.string.iq_lztype_lzpgmessage_proce_updatemsgstate, msgStatePara);
		// The refresh is posted to the UI thread, so calling it here from the click is fine.
		refreshGroupNotificationView();
	}
}
