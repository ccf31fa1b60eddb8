/*
 * Callbacks for a group's share file list and the file removal outcome.
 */
package com.obrobex.im.interfaces;

public interface IIQForPublicGroupFileInterface {
	/**获取群公文柜IQ回调*/
	void receiverIQForGetPGShareFiles(String groupid);
	/**删除公文柜IQ回调*/
	void receiverIQForRemoveShareFile(boolean removeSharefilesResult);
}
