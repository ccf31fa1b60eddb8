/*
 * Two callbacks, each reporting a boolean outcome: upload and list retrieval.
 */
package com.obrobex.im.interfaces;

/**新增更新好友列表点击次数IQ回调接口*/
public interface IIQForLatelyuserInterface {
	void receiveIQForUpLoadLatelyuser(boolean result);
	void receiveIQForGetLatelyuserList(boolean getLatelyuserResult);
}
