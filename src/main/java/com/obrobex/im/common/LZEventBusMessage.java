/*
 * Event payload: an int code, an object, and a Bundle created on first access.
 */
package com.obrobex.im.common;

import android.os.Bundle;

public class LZEventBusMessage {
	public int what;
	public Object obj;

	private Bundle data;

	public Bundle getData() {
		if (data == null) {
			data = new Bundle();
		}
		return data;
	}
}
