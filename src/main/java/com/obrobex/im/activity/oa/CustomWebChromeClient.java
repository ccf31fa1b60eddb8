/*
 * Passes progress, title, alert and confirm callbacks on to a wrapped WebChromeClient and returns
 * its results; every other callback keeps WebChromeClient's default behaviour.
 */
package com.obrobex.im.activity.oa;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 包装另一个WebChromeClient：页面的加载进度、标题和对话框交给被包装的对象处理，
 * 子类再加上页面选择文件时的 openFileChooser
 */
public class CustomWebChromeClient extends WebChromeClient {

	private final WebChromeClient client;

	/**
	 * The wrapped client must not be null, because each forwarded callback calls it directly.
	 */
	public CustomWebChromeClient(WebChromeClient client) {
		this.client = client;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		client.onProgressChanged(view, newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		client.onReceivedTitle(view, title);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		return client.onJsAlert(view, url, message, result);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		return client.onJsConfirm(view, url, message, result);
	}
}
