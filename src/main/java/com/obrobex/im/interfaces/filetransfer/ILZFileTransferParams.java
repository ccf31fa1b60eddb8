/*
 * Supplies a string-keyed map of transfer parameters through a single getter.
 */
package com.obrobex.im.interfaces.filetransfer;

import java.util.HashMap;

public interface ILZFileTransferParams {
	
	public HashMap<String, Object> GetParam();

}
