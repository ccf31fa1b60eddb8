/*
 * No-op adapter for the discussion group callbacks: every override has an empty body, so a screen
 * subclasses it and overrides only the events it shows, such as creation, edits, member removal,
 * quits or group deletion.
 */
package com.obrobex.im.interfaces;

import com.obrobex.im.bean.PublicGroupModel;

public class IIQForPublicGroupAbstract implements IIQForPublicGroupInterface{

	@Override
	public void receiveIQForGetPublicGroup(boolean result) {

	}

	@Override
	public void receiveIQForQueryAllPublicGroup() {

	}

	@Override
	public void receiveIQForAdd(PublicGroupModel publicGroupModel) {

	}

	/**
	 * Modification results come as a group id string, not a boolean; receiveIQForSetMod below also
	 * gets the old and new names.
	 */
	@Override
	public void receiveIQForGetMod(String groupidResult) {

	}

	@Override
	public void receiveIQForDelete(boolean deleteResult) {

	}

	/**
	 * Member removal passes the group id, the removed user id and the group model.
	 */
	@Override
	public void receiverIQForGetDelUser(String groupid,String userid,PublicGroupModel publicGroupModel) {

	}

	@Override
	public void receiverIQForClearUser(boolean clearUserResult,String groupid) {

	}

	@Override
	public void receiverIQForQuit(boolean quitResult,String userid) {

	}

	@Override
	public void receiveIQForSetDelete(boolean deleteResult,String groupid,String userid) {

	}

	@Override
	public void receiveIQForSetMod(String groupidResult,String oldGroupName, String newGroupName) {
		
	}

	@Override
	public void receiverIQForSetDelUser(boolean delUserResult,String userid,String groupid) {

	}

	@Override
	public void receiverIQForMemberAgreeAdd(boolean agreeAddResult) {
		
	}
	@Override
	public void receiverIQForSetQuit(boolean quitResult,String groupid,String userid) {
		
	}

	@Override
	public void receiveIQForGetPublicGroups(boolean getPublicGroupsResult) {

	}

	/**
	 * From here on, the deletion variants take only the group id; they differ only in which view
	 * their name points to.
	 */
	@Override
	public void receiveIQForSetDeletePCAndAndroidOnline(String groupid) {

	}

	@Override
	public void receiveIQForSetDeletePCAndAndroidOnlineWithSetNameView(String groupid) {
		
	}

	@Override
	public void receiveIQForSetDeletePCAndAndroidOnlineWithPublicGroupInfoView(String groupid) {
		
	}

	@Override
	public void receiveIQForSetDeletePCAndAndroidOnlineWithPublicGroupUserListView(String groupid) {
		
	}

	@Override
	public void receiveIQForSetDeletePCAndAndroidOnlineWithSetGroupAdminView(String groupid) {
		
	}
}
