/*
 * Tests the QR scanner under Robolectric, with the ServerAndApp rule supplying a running server
 * and a logged-in app. The scanner is opened from the messages screen's popup; the test then calls
 * the preview surface's callbacks itself so the activity opens its camera, and feeds it NV21
 * frames through the shadow camera's preview callback. A frame counts as delivered only while the
 * scanner has a callback registered, and each delivery clears it, so a new frame is taken only
 * once the scanner asks again. The second test calls MessageActivity.onActivityResult with a
 * scanned URL and checks the url extra of the page that opens.
 */
package com.obrobex.im.activity.message.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obrobex.im.AppHost;
import com.obrobex.im.R;
import com.obrobex.im.ServerAndApp;
import com.obrobex.im.activity.message.MessageActivity;
import com.obrobex.im.activity.oa.OAWebViewActivity;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.view.LZPullToRefreshWebView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    @Rule
    public final ServerAndApp app = new ServerAndApp();

    /** From the messages' popup: a frame with no code keeps the scanner going, a URL opens its page, text shows as it is. */
    @Test
    public void scansUrlsAndTextFromThePreview() throws Exception {
        AppHost host = app.host;
        app.logIn("zhangsan");

        Camera camera = openScanner(host);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size luma plane plus a half-size interleaved chroma plane; for a
        // 640x480 preview that is 307200 + 153600 = 460800 bytes.
        byte[] blank = new byte[size.width * size.height * 3 / 2];
        // An all-white frame has no code in it, so the decode fails.
        Arrays.fill(blank, (byte) 255);
        assertTrue(frame(camera, blank));
        // After a failed decode the scanner registers a new one-shot callback, which is how the
        // test sees it keep going.
        assertTrue(host.runUntil(() -> wantsFrame(camera), 5000));
        assertTrue(host.top() instanceof CaptureActivity);

        String url = "http://127.0.0.1:" + app.server.getHttpPort() + "/oa/notice.html";
        assertTrue(frame(camera, qrFrame(url, size)));
        assertTrue(host.runUntil(() -> host.top() instanceof OAWebViewActivity, 5000));
        WebView webView = ((LZPullToRefreshWebView) host.top().findViewById(R.id.oa_webview)).getRefreshableView();
        // The page loads exactly the scanned URL, unchanged.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        host.top().finish();
        host.step();

        // A fresh scanner is opened, because the first one was left when the URL page opened.
        assertTrue(frame(openScanner(host), qrFrame("Meeting Room 3, 二楼", size)));
        assertTrue(host.runUntil(() -> host.top() instanceof ResultActivity, 5000));
        assertEquals("Meeting Room 3, 二楼",
                ((TextView) host.top().findViewById(R.id.qrcode_result_text)).getText().toString());
    }

    /** A scan result handed to the messages screen fills in the login id only for the MIS site's pages. */
    @Test
    public void scanResultGivesTheLoginIdOnlyToTheMisSite() throws Exception {
        AppHost host = app.host;
        app.logIn("zhangsan");
        Activity messages = host.current();
        String loginId = LZImApplication.getInstance().getSpUtil().getLoginId();
        // The site is the server's own HTTP address, which the app treats as the MIS site here;
        // the trailing "t=" receives the token.
        String site = "http://127.0.0.1:" + app.server.getHttpPort() + "/oa/notice.html?t=";

        // For the app's own site "{tokenid}" is replaced with the stored login id.
        assertEquals(site + loginId, scanResult(host, messages, site + "{tokenid}"));
        // For any other host the URL comes back unchanged, placeholder included.
        assertEquals("http://outside.example/p?t={tokenid}",
                scanResult(host, messages, "http://outside.example/p?t={tokenid}"));
    }

    /** The url of the page that the messages screen opens for a scanned URL. */
    private static String scanResult(AppHost host, Activity messages, String scanned) {
        Intent data = new Intent().putExtra("resultIsUrl", true).putExtra("originalResultStr", scanned);
        // onActivityResult is protected, so it is called by reflection with the request code of a
        // scan and RESULT_OK.
        ReflectionHelpers.callInstanceMethod(messages, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, MessageActivity.SCAN_QRCODE_RESULT),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
        host.step();
        Activity page = host.top();
        assertTrue(page instanceof OAWebViewActivity);
        page.finish();
        host.step();
        // The intent stays readable after finish, so the url is taken from the page that was
        // opened.
        return page.getIntent().getStringExtra("url");
    }

    /** Taps scan in the messages' popup; the preview's surface comes up and the scanner opens the camera. */
    private static Camera openScanner(AppHost host) {
        // The right button opens the messages popup, whose scan item starts the scanner.
        host.current().findViewById(R.id.right_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.message_popupview_scan).performClick();
        host.step();
        Activity scanner = host.top();
        SurfaceView preview = scanner.findViewById(R.id.preview_view);
        // Every callback registered on the fake holder is called with the preview's holder so the
        // scanner proceeds as if its surface existed and opens the camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The scanner's camera field is read by reflection so the test can feed frames to it.
        return ReflectionHelpers.getField(scanner, "camera");
    }

    private static boolean wantsFrame(Camera camera) {
        // A non-null previewCallback on the shadow camera means the scanner is waiting for a
        // frame.
        return ReflectionHelpers.getField(shadowOf(camera), "previewCallback") != null;
    }

    /** As the device does for a one-shot preview callback: one frame, then the callback is spent. */
    private static boolean frame(Camera camera, byte[] frame) {
        if (!wantsFrame(camera)) {
            return false;
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // Clearing the callback copies one-shot behaviour: a second frame is refused until the
        // scanner registers again.
        camera.setOneShotPreviewCallback(null);
        return true;
    }

    /** A preview frame (NV21) showing the text's QR code in its middle. */
    private static byte[] qrFrame(String text, Camera.Size size) throws Exception {
        // The code takes half the shorter side, for example 240 pixels square in a 640x480
        // preview.
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Centring: for 640x480 and a 240 side, left is 200 and top is 120.
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    // Only the luma plane is written, row-major by width; dark modules become 0
                    // (black) on the 255 background and chroma stays as filled.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
