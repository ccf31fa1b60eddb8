/*
 * Callbacks for discussion group notifications: invitations, join requests and their approval or
 * refusal, admin assignment and removal, and requests to refresh the UI or show a toast. Most
 * deliver a PublicGroupNotificationModel; approvals deliver the PublicGroupModel, together with
 * the notification or on its own; the Success, toast, delete and update variants deliver a
 * boolean; the info-view variants deliver string ids. IIQForPublicGroupNotificationAbatract gives
 * every method an empty body, so listeners can override selectively.
 */
package com.obrobex.im.interfaces;

import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.PublicGroupNotificationModel;

/**
 * The ContactActivity variants take the same notification model as the plain admin callbacks, so
 * their handlers receive identical data.
 */
public interface IIQForPublicGroupNotificationInterface {
	/**新增讨论组新增讨论组用户IQ回调*/
	void receiverIQForAddUser(PublicGroupNotificationModel notificationModel);
	/**讨论组,新增讨论组用户，同意IQ回调*/
	void receiverIQForAgreeAdd(PublicGroupNotificationModel notificationModel,PublicGroupModel publicGroupModel);
	/**讨论组,新增讨论组用户，拒绝IQ回调*/
	void receiverIQForRefuseAdd(PublicGroupNotificationModel notificationModel);
	/**讨论组,群成员主动申请入群IQ回调*/
	void receiverIQForJoin(PublicGroupNotificationModel notificationModel);
	/**讨论组,群成员主动申请入群，群管理员同意IQ回调*/
	void receiverIQForAgreeJoin(PublicGroupModel publicGroupModel);
	/**讨论组,群成员主动申请入群，群管理员拒绝IQ回调*/
	void receiverIQForRefuseJoin(PublicGroupNotificationModel notificationModel);
	/**讨论组,指定群管理员IQ回调*/
	void receiverIQForAddAdmin(PublicGroupNotificationModel notificationModel);
	/**讨论组,取消群管理员IQ回调*/
	void receiverIQForRemoveAdmin(PublicGroupNotificationModel notificationModel);
	/**讨论组群成员指定群管理员IQ回调*/
	void receiverIQForAddAdminSuccess(boolean addAdminResult);
	/**讨论组群成员取消群管理员IQ回调*/
	void receiverIQForRemoveAdminSuccess(boolean removeAdminResult);
	/**是否显示群通知Toast*/
	void receiverShowGroupNotificationToast(boolean isShowNotificationToast);
	/**删除群通知*/
	void receiverDelGroupNotification(boolean delNotificationResult);
	/*更新群通知UI*/
	void receiverUpdateContactUI(boolean isNeedUpdateUI);
	/**刷新讨论组UI*/
	void refreshPublicGroupView();
	/**ContactActivity取消群管理员IQ回调*/
	void receiverIQForRemoveAdminWithContactActivity(PublicGroupNotificationModel notificationModel);
	/**ContactActivity指定群管理员IQ回调*/
	void receiverIQForAddAdminWithContactActivity(PublicGroupNotificationModel notificationModel);
	/**讨论组管理图像添加删除*/
	void receiverIQForAddAdminWithPublicGroupInfoActivity(String groupid, String adminuser);
	/**讨论组管理图像添加删除*/
	void receiverIQForRemoveAdminWithPublicGroupInfoActivity(String groupid, String removeuser);
	/**讨论组同意加入群按钮*/
	void receiverIQForAgreeJoinWithPublicGroupInfoView(String groupid);
	/**讨论组同意加入群按钮*/
	void receiverIQForAgreeJoinWithRefreshPublicGroupUserListView(String groupid);
	
}
