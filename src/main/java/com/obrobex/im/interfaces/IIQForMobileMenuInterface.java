/*
 * One callback with no parameters, so the call itself is the whole notification.
 */
package com.obrobex.im.interfaces;

public interface IIQForMobileMenuInterface {
	/**获取MobileMenu数据*/
	void receiveIQForMobileMenu();
}
