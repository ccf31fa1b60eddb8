/*
 * Location callbacks: a save outcome, and a fetch result with a string count plus the location
 * list.
 */
package com.obrobex.im.interfaces;

import com.obrobex.im.bean.LocationInfoModel;

import java.util.List;

public interface IIQForGetLocaitonInterface {
	/**位置信息存储到SqlLite*/
	void receiveIQForSaveLocation(boolean isSuccess);
	/**获取位置信息*/
	void receiveIQForGetLocation(String datacount,List<LocationInfoModel> locationList);
}
