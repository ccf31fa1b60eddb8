/*
 * Builds and sends the IQ requests for the data fetched after login. Every request carries the
 * same from, to, lztype, processtype and userid attributes, and processtype decides the extras.
 * System and file settings send a stored digest. Client info sends device details and is the only
 * request of type set. Org, user, org-map and group send the digest and update time of their
 * stored MD5 record plus json/gzip format flags. Online users send only the format flags.
 */
package com.obrobex.im.packet.util;

import android.content.Context;
import android.os.Build;

import com.obrobex.im.R;
import com.obrobex.im.bean.MD5Model;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.db.MD5DB;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;

/**
 * 登录数据请求包：系统设置、文件设置、安卓版设置、客户端信息、在线用户、组织机构、用户、部门人员关系、用户分组、未读消息
 */
public class LZLoginDataSend extends LZBasePacket {

	private static final String TAG = "LZLoginDataSend";

	/**
	 * 开始接收登录数据前，把组织机构、用户、部门人员关系、用户分组置为未接收
	 */
	public void changeLoginDataStata() {
		// Only these four flags are reset; the settings, client info and online-user requests have
		// no flag here.
		LZSharePreferenceUtil spUtil = getSpUtil();
		spUtil.setLogDataRecvStateForOrg(false);
		spUtil.setLogDataRecvStateForUser(false);
		spUtil.setLogDataRecvStateForUserOrgMap(false);
		spUtil.setLogDataRecvStateForGroup(false);
	}

	/**
	 * processtype 为字符串资源ID，其文字即发送的 processtype 属性。
	 * 带摘要的请求发送本地保存的 digest（组织机构、用户、部门人员关系还带其更新时间），服务器据此只发有变化的数据
	 */
	public void sendLZIQToXmppServer(XMPPConnection con, int processtype, HashMap<String, Object> otherPara) {
		Context context = getApplicationContext();
		LZSharePreferenceUtil spUtil = getSpUtil();
		LZIQ iq = new LZIQ();
		// Client info pushes data to the server, so it is a set; every other request reads data
		// and is a get.
		iq.setAttribute("type", processtype == R.string.iq_lztype_lzlogingdata_proce_clientinfo ? type_set : type_get);
		iq.setAttribute("from", con.getUser());
		iq.setAttribute("to", spUtil.getXmppServerHost());
		iq.setAttribute("lztype", context.getString(R.string.iq_lztype_lzlogingdata));
		iq.setAttribute("processtype", context.getString(processtype));
		iq.setAttribute("userid", getCurrentUserID());
		switch (processtype) {
		case R.string.iq_lztype_lzlogingdata_proce_syssetting:
			iq.setAttribute("digest", spUtil.getSysDigest());
			break;
		case R.string.iq_lztype_lzlogingdata_proce_filesetting:
			iq.setAttribute("digest", spUtil.getFileDigest());
			break;
		case R.string.iq_lztype_lzlogingdata_proce_clientinfo:
			iq.setAttribute("resource", spUtil.getXMPPResource());
			iq.setAttribute("device", Build.MODEL);
			iq.setAttribute("osversion", Build.VERSION.RELEASE);
			break;
		case R.string.iq_lztype_lzlogingdata_proce_org:
		case R.string.iq_lztype_lzlogingdata_proce_user:
		case R.string.iq_lztype_lzlogingdata_proce_userorgmap:
		case R.string.iq_lztype_lzlogingdata_proce_group:
			// Maps the request to the name of its MD5 record. Only the four cases above reach this
			// line, so whatever is not org, user or org-map is the group request.
			int md5Name = processtype == R.string.iq_lztype_lzlogingdata_proce_org ? R.string.md5_name_org
					: processtype == R.string.iq_lztype_lzlogingdata_proce_user ? R.string.md5_name_user
					: processtype == R.string.iq_lztype_lzlogingdata_proce_userorgmap ? R.string.md5_name_orgmap
					: R.string.md5_name_usergroup;
			// The digest and update time sent come from the locally stored record for that data
			// type. They let the server tell what the client already holds.
			MD5Model md5Model = new MD5DB(context).getMD5ModelWithType(context.getString(md5Name));
			iq.setAttribute("digest", md5Model.getMd5Value());
			iq.setAttribute("updatetime", LZDateUtil.date2Str(md5Model.getUpdatetime()));
			iq.setAttribute("dataformat", "json");
			// Asks the server for gzip-compressed JSON rather than the default form.
			iq.setAttribute("compress", "gzip");
			break;
		case R.string.iq_lztype_lzlogingdata_proce_onlineuser:
			iq.setAttribute("dataformat", "json");
			iq.setAttribute("compress", "gzip");
			break;
		// Unlike the location check-in request, an unknown type is still sent, with only the
		// common attributes.
		default:
			break;
		}
		// A failed send is only logged.
		try {
			con.sendPacket(iq);
		} catch (Exception e) {
			// getString is called on processtype again here, only to name the request in the log.
			L.d(TAG, "sendLZIQToXmppServer：发送登录数据请求失败 " + context.getString(processtype));
		}
	}
}
