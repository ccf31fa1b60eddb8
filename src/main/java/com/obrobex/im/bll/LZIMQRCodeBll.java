package com.obrobex.im.bll;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.obrobex.im.R;
import com.obrobex.im.activity.message.qrcode.ResultActivity;
import com.obrobex.im.activity.oa.OAWebViewActivity;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.LZStringUtil;

public class LZIMQRCodeBll {

    private static volatile LZIMQRCodeBll instance = null;

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * second check stops two racing threads from each constructing one.
     */
    public static LZIMQRCodeBll getInstance() {
        if (instance == null) {
            synchronized (LZIMQRCodeBll.class) {
                if (instance == null) {
                    instance = new LZIMQRCodeBll();
                }
            }
        }
        return instance;
    }

    private LZIMQRCodeBll() {
    }

    /**
     * Compares hosts only, ignoring case, scheme, port and path; a missing site host, or a url
     * without a host, yields false.
     */
    public static boolean isMisSiteUrl(String url) {
        String site = LZDataManager.GetMisSiteHost();
        if (site == null) {
            return false;
        }
        String siteHost = Uri.parse(site).getHost();
        return siteHost != null && siteHost.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    /**
     * 二维码解析后处理
     *
     * @param context         调用本方法的activity
     * @param resultIsUrl     解析后是否是合法的Url
     * @param originalResultStr   解析后的文本内容
     */
    public void processQRCodeResult(Activity context, boolean resultIsUrl,
                                     String originalResultStr) {

        if (TextUtils.isEmpty(originalResultStr)) {
            return;
        }

        // The lower-cased copy only detects placeholders and markers regardless of case; the URL
        // passed on keeps its original case.
        String resultStr = originalResultStr.toLowerCase();
        String appID = context.getString(R.string.app_id);
        String appVersion = new SoftWareUpdateBll(context).getLZIMCurrentVersionCode() + "";
        String deviceType = "";
        // With deviceType empty this yields
        // "appdevicecode=Android&appdevicetype=&appid=<app_id>&appversion=<code>".
        String deviceToken = "appdevicecode=Android&" + "appdevicetype=" + deviceType + "&" + "appid="
                + appID + "&appversion=" + appVersion;

        if (true == resultIsUrl) // 判断是否是合法的URL
        {
            /** 扫描到一个URL合法的二维码 **/
            boolean trustedHost = isMisSiteUrl(originalResultStr);
            // The original-case slice at the first match goes to String.replace, so every
            // occurrence spelled exactly like it, such as "{TokenID}", is replaced, while
            // differently cased ones stay.
            if (trustedHost && resultStr.contains("{tokenid}")) {
                int startTokenID = resultStr.indexOf("{tokenid}");
                int endTokenID = startTokenID + "{tokenid}".length();
                originalResultStr = originalResultStr.replace(originalResultStr.subSequence(
                        startTokenID, endTokenID), LZImApplication.getInstance().getSpUtil()
                        .getLoginId());

            }

            if (trustedHost && resultStr.contains("{loginid}")) {
                // 上面的替换可能改变了长度，需在当前文本上重新定位
                int startLoginID = originalResultStr.toLowerCase().indexOf("{loginid}");
                int endLoginID = startLoginID + "{loginid}".length();
                originalResultStr = originalResultStr.replace(originalResultStr.subSequence(
                        startLoginID, endLoginID), LZImApplication.getInstance().getSpUtil()
                        .getLoginId());
            }

            // The marker must follow position 0; the device parameters start with "?" if the URL
            // has no query yet, otherwise with "&".
            if (trustedHost && resultStr.indexOf("commonsetsession.aspx") > 0) {
                if (originalResultStr.indexOf("?") < 0) {
                    originalResultStr += ("?" + deviceToken);
                } else {
                    originalResultStr += ("&" + deviceToken);
                }

            }

            Intent qrCodeWebViewActivityIntent = new Intent(
                    context, OAWebViewActivity.class);
            qrCodeWebViewActivityIntent.putExtra("type", "qrcode");
            qrCodeWebViewActivityIntent.putExtra("url", originalResultStr);
            // 添加二维码标题
            qrCodeWebViewActivityIntent.putExtra("title",
                    context.getString(R.string.scan_title_result));
            context.startActivity(qrCodeWebViewActivityIntent);
        } else // LZUrl定义的规则
        {
            if (resultStr.startsWith("lzurl://")) {
                String setSessionUrl = context.getString(R.string.oa_url_commonsetsession);
                String htmlUrl = LZDataManager.GetMisSiteHost() + setSessionUrl + "?UrlType=1"
                        + "&TokenID=" + LZImApplication.getInstance().getSpUtil().getLoginId()
                        + "&TargetUrl=" + LZStringUtil.escape(originalResultStr);
                // htmlUrl already holds "?UrlType=1", so the device parameters follow "&".
                if (htmlUrl.indexOf("?") < 0) {
                    htmlUrl += ("?" + deviceToken);
                } else {
                    htmlUrl += ("&" + deviceToken);
                }
                Intent qrCodeWebViewWithLZUrlIntent = new Intent(context,
                        OAWebViewActivity.class);
                qrCodeWebViewWithLZUrlIntent.putExtra("type", "qrcode");
                qrCodeWebViewWithLZUrlIntent.putExtra("url", htmlUrl);
                // 添加二维码标题
                qrCodeWebViewWithLZUrlIntent.putExtra("title",
                        context.getString(R.string.scan_title_result));
                context.startActivity(qrCodeWebViewWithLZUrlIntent);
            } else {
                Intent resultIntent = new Intent(context, ResultActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("result", originalResultStr);
                resultIntent.putExtras(bundle);
                context.startActivity(resultIntent);
            }
        }
    }
}
