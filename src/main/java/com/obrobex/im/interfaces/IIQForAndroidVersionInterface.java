/*
 * Callbacks for an Android version query: details on success, a result string on failure.
 */
package com.obrobex.im.interfaces;

public interface IIQForAndroidVersionInterface {
	/**获取Android版本信息*/
	void receiveIQForAndroidVersion(long size, String dateTime, String Url);

	void receiveIQForAndroidVersionError(String result);
}
