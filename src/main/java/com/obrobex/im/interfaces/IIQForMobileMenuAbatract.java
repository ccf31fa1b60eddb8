/*
 * Empty default for the mobile menu callback; subclasses override receiveIQForMobileMenu.
 */
package com.obrobex.im.interfaces;

public class IIQForMobileMenuAbatract implements IIQForMobileMenuInterface{
	@Override
	public void receiveIQForMobileMenu() {
	}
}
