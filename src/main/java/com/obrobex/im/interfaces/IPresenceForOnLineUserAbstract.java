/*
 * No-op adapter for the presence callbacks: every body is empty, so a listener overrides only the
 * user status, update or list refresh events it handles.
 */
package com.obrobex.im.interfaces;

public class IPresenceForOnLineUserAbstract implements IPresenceForOnLineUserInterface{

	@Override
	public void receivePresenceForOnLineUser(String userid, String status) {
		
	}
	@Override
	public void receivePresenceIsUpdate(boolean userPresenceIsUpdate,String userid, String status) {
		
	}
	@Override
	public void receiveIQForRefreshListView(boolean isRefresh) {
		
	}
	@Override
	public void receiveIQForPullDownRefreshListView(boolean isRefresh) {
		
	}

}
