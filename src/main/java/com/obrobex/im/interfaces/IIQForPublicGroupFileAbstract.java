/*
 * Empty adapter for the share file callbacks; subclasses override only the list fetch or the file
 * removal result.
 */
package com.obrobex.im.interfaces;

public class IIQForPublicGroupFileAbstract implements IIQForPublicGroupFileInterface{
	@Override
	public void receiverIQForGetPGShareFiles(String groupid) {

	}
	@Override
	public void receiverIQForRemoveShareFile(boolean removeSharefilesResult) {
		
	}
 }
