/*
 * Single no-argument callback for the server connection ping check.
 */
package com.obrobex.im.interfaces;

public interface IIQForPingInterface {
	//检测与服务器连接的Ping回调
	void receiveIQForCheckConnectServerPing();

}
