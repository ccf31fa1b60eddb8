// Stand-in for AMap's location SDK (com.amap.api.location): the outcome of a location request.
package com.amap.api.location.core;

/**
 * Error code 0 means the location was found; any other code comes with a message.
 */
public class AMapLocException extends Exception {

	private final int errorCode;

	public AMapLocException(int errorCode, String errorMessage) {
		super(errorMessage);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
