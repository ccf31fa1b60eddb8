/*
 * No-op adapter for the location callbacks; both bodies are empty, so a listener overrides only
 * the save or fetch result.
 */
package com.obrobex.im.interfaces;

import com.obrobex.im.bean.LocationInfoModel;

import java.util.List;

public class IIQForGetLocaitonAbatract implements IIQForGetLocaitonInterface{

	@Override
	public void receiveIQForSaveLocation(boolean isSuccess) {
		
	}

	@Override
	public void receiveIQForGetLocation(String datacount,
			List<LocationInfoModel> locationList) {
		
	}

}
