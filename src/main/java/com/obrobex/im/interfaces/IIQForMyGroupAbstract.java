/*
 * No-op adapter for IIQForMyGroupInterface: every body is empty, so a listener overrides only the
 * create, edit, delete or member results it handles.
 */
package com.obrobex.im.interfaces;

public class IIQForMyGroupAbstract implements IIQForMyGroupInterface{
	@Override
	public void receiveIQForAdd(boolean addGroupResult) {

	}

	@Override
	public void receiveIQForMod(boolean modGroupResult) {

	}

	@Override
	public void receiveIQForDelete(boolean deleteGroupResult,String groupid) {

	}

	@Override
	public void receiveIQForAddUser(boolean addUserResult) {

	}

	@Override
	public void receiveIQForDelUser(boolean delUserResult) {

	}

	@Override
	public void receiveIQForClearUser(boolean clearUserResult,String groupid) {

	}

	@Override
	public void receiveIQForModShowIndex() {

	}
}
