/*
 * Handles a version-check IQ reply when its process type matches the get-version string resource.
 * It reads the version, file name and remark attributes from the root element, stores the remark
 * and version name in shared preferences, and passes the values to the listener given with the
 * call. A NumberFormatException raised in that block is reported to the listener as an error
 * message instead.
 */
package com.obrobex.im.packet.util;

import android.text.TextUtils;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.interfaces.IIQForAndroidVersionInterface;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.util.LZStringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class LZAndroidVersionParse extends LZBasePacket {

	private IIQForAndroidVersionInterface iIQForAndroidVersionInterface;
	private static final String TAG = "LZAndroidVersionParse";

	public void parser(LZIQ lziq,
					   IIQForAndroidVersionInterface iIQForAndroidVersionInterface)
			throws XmlPullParserException, IOException {

		this.iIQForAndroidVersionInterface = iIQForAndroidVersionInterface;
		// Any other process type is ignored, but the listener has already been stored on the
		// field.
		if (lziq.getProcesstype().equals(
				getApplicationContext().getString(
						R.string.iq_lztype_androidversion_proce_getversion))) {
			getAndroidVersion(lziq);
		}
	}

	private void getAndroidVersion(LZIQ lziq) {
		// With no listener, nothing is parsed or saved.
		if (iIQForAndroidVersionInterface != null) {
			Document doc = lziq.getDocument();
			Element element = doc.getRootElement();
			final LZSharePreferenceUtil spUtil = getSpUtil();
			try {
				String android_version = element.getAttributeValue("version");
				String android_filename = element
						.getAttributeValue("filename");
				String android_remark = element.getAttributeValue("remark");
				if (TextUtils.isEmpty(android_remark)) {
					android_remark = "";
				}
				// Turns each literal two-character backslash-n sequence into a real line break
				// before the remark is saved and passed on.
				android_remark = android_remark.replace("\\n", "\n");
				spUtil.setUpdateVersionReMark(android_remark);
				spUtil.setUpdateVersionName(android_version);
				iIQForAndroidVersionInterface.receiveIQForAndroidVersion(
						LZStringUtil.getLongValue(android_version),
						android_filename, android_remark);

			} catch (NumberFormatException e) {
				L.d(TAG, "获取新版本异常");
				String resultError = getApplicationContext().getString(
						R.string.set_update_checkversion_error);
				iIQForAndroidVersionInterface
						.receiveIQForAndroidVersionError(resultError);
			}
		}
	}
}
