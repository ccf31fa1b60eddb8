/*
 * Single callback that receives the new connection state as an int, together with a reason.
 */
package com.obrobex.im.interfaces;

/**连接状态回调*/
public interface IMConnectionStatusCallback {
	void connectionStatusChanged(int connectedState, String reason);
}
