/*
 * Empty default implementation of IIQForLatelyuserInterface; subclasses override only the upload
 * or list result they need.
 */
package com.obrobex.im.interfaces;

/**新增更新好友列表点击次数IQ回调接口*/
public class IIQForLatelyuserAbatract implements IIQForLatelyuserInterface{

	@Override
	public void receiveIQForUpLoadLatelyuser(boolean result) {
		
	}
	@Override
	public void receiveIQForGetLatelyuserList(boolean getLatelyuserResult) {
		
	}
}
