/*
 * No-op adapter for the discussion group notification callbacks: every override has an empty body,
 * so a screen subclasses it and overrides only the invitation, join request, admin change or UI
 * refresh events it handles.
 */
package com.obrobex.im.interfaces;

import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.PublicGroupNotificationModel;

public class IIQForPublicGroupNotificationAbatract implements IIQForPublicGroupNotificationInterface{
	@Override
	public void receiverIQForAddUser(PublicGroupNotificationModel notificationModel) {
	}
	/**
	 * Accepting an invitation delivers both the notification and the resulting group model.
	 */
	@Override
	public void receiverIQForAgreeAdd(PublicGroupNotificationModel notificationModel, PublicGroupModel publicGroupModel) {
	}
	@Override
	public void receiverIQForRefuseAdd(PublicGroupNotificationModel notificationModel) {
	}
	@Override
	public void receiverIQForJoin(PublicGroupNotificationModel notificationModel) {
	}
	/**
	 * An approved join request delivers only the group model, while a refusal gets the
	 * notification.
	 */
	@Override
	public void receiverIQForAgreeJoin(PublicGroupModel publicGroupModel) {
	}
	@Override
	public void receiverIQForRefuseJoin(PublicGroupNotificationModel notificationModel) {
	}
	@Override
	public void receiverIQForAddAdmin(PublicGroupNotificationModel notificationModel) {
	}
	@Override
	public void receiverIQForRemoveAdmin(PublicGroupNotificationModel notificationModel) {
	}
	/**
	 * The Success variants carry a boolean outcome rather than a notification model.
	 */
	@Override
	public void receiverIQForAddAdminSuccess(boolean addAdminResult) {
	}
	@Override
	public void receiverIQForRemoveAdminSuccess(boolean removeAdminResult) {
	}
	@Override
	public void receiverShowGroupNotificationToast(boolean isShowNotificationToast) {
	}
	@Override
	public void receiverDelGroupNotification(boolean delNotificationResult) {
	}
	@Override
	public void receiverUpdateContactUI(boolean isNeedUpdateUI) {
	}
	/**
	 * No parameters; the call alone asks the listener to redraw its group view.
	 */
	@Override
	public void refreshPublicGroupView() {
	}
	@Override
	public void receiverIQForRemoveAdminWithContactActivity(PublicGroupNotificationModel notificationModel) {
	}
	@Override
	public void receiverIQForAddAdminWithContactActivity(PublicGroupNotificationModel notificationModel) {
	}
	/**
	 * Admin changes on the info screen pass the group id and the affected user id as strings.
	 */
	@Override
	public void receiverIQForAddAdminWithPublicGroupInfoActivity(String groupid, String adminuser) {
	}
	@Override
	public void receiverIQForRemoveAdminWithPublicGroupInfoActivity(String groupid, String removeuser) {
	}
	@Override
	public void receiverIQForAgreeJoinWithPublicGroupInfoView(String groupid) {
	}
	@Override
	public void receiverIQForAgreeJoinWithRefreshPublicGroupUserListView(String groupid) {
	}
}
