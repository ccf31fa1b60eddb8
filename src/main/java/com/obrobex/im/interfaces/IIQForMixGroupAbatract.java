/*
 * No-op adapter for the mixed group callbacks: every override is empty, so a screen subclasses it
 * and overrides only the creation, edit, membership, quit or multi-device events it reacts to.
 */
package com.obrobex.im.interfaces;

import com.obrobex.im.bean.PublicGroupModel;

public class IIQForMixGroupAbatract implements IIQForMixGroupInterface{

	/**
	 * Add results arrive as the created group model rather than a boolean, unlike modification and
	 * quit.
	 */
	@Override
	public void receiveIQForAdd(PublicGroupModel mixGroupModel) {

	}

	@Override
	public void receiveIQForMod(boolean modResult, String groupid) {

	}

	@Override
	public void receiveIQForAddUser(PublicGroupModel mixGroupModel) {

	}

	@Override
	public void receiveIQForQuit(boolean quitResult, String groupid, String userid) {

	}

	@Override
	public void receiveIQForSetQuit(boolean quitResult, String userid, String username, String groupid) {

	}

	@Override
	public void receiveIQForGetMixGroup(boolean getResult) {

	}

	@Override
	public void receiveIQForUpdateMixGroupUserList(boolean isNeedUpdate, PublicGroupModel mixGroupModel) {

	}

	@Override
	public void receiveIQForGetMixGroups(boolean getMixGroupsResult) {
		
	}
	@Override
	public void receiveIQForSetQuitPCAndAndroidOnLine() {
		
	}
	@Override
	public void receiveIQForGetMixGroupPCAndAndroidOnLine() {
		
	}
	@Override
	public void receiveIQForSetModMixGroupPCAndAndroidOnLine(String groupid,
			String groupname) {
		
	}

}
