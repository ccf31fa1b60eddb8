/*
 * Tests the OA tab and OAWebViewActivity against an ImServer built from the stub data, resource
 * values and a server file store inside a TemporaryFolder. The rule chain puts the folder outside
 * the server rule, so the folder exists when the server supplier creates the store and is still
 * there while the server runs. The first test goes from the menu list through icon download, a
 * pull-to-refresh, a file download and an upload picked through ChooseFileActivity; the others
 * open pages the way the scanner does and check where the AndroidOpe bridge is installed, which
 * thread the go-back call works on, and which activity owns the static upload dialog. Page links
 * are simulated by reading the served HTML and calling the matching bridge methods by reflection.
 */
package com.obrobex.im.activity.oa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obrobex.im.AppHost;
import com.obrobex.im.R;
import com.obrobex.im.ServerAndApp;
import com.obrobex.im.activity.control.choosefile.ChooseFileActivity;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.view.LZPullToRefreshListView;
import com.obrobex.im.view.LZPullToRefreshWebView;

import imserver.ImServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OAActivityTest {
    public final TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Assigned inside the server supplier, so it is set only once that supplier has run.
     */
    private File store;
    private final ServerAndApp app = new ServerAndApp(
            () -> new ImServer(new File("stubs/imserver/data.xml"), new File("src/main/res/values"), store = tmp.newFolder()));
    /**
     * RuleChain applies the outer rule first and tears it down last, so the temporary folder both
     * predates and outlives the server.
     */
    @Rule
    public final RuleChain rules = RuleChain.outerRule(tmp).around(app);
    /**
     * The stub web files the server serves; downloads are compared byte by byte against them.
     */
    private final File web = new File("stubs/imserver/web");

    /** The OA tab lists the server's menus with their icons; a menu's page downloads and uploads files. */
    @Test
    public void menusOpenTheirPagesWhichDownloadAndUpload() throws Exception {
        AppHost host = app.host;
        app.logIn("zhangsan");
        host.top().findViewById(R.id.main_tab_oa).performClick();
        host.step();
        LZPullToRefreshListView pull = host.current().findViewById(R.id.oa_main_listview);
        ListView list = pull.getRefreshableView();
        // Menus load asynchronously, so the test waits for a known row before going on.
        assertTrue(host.runUntil(() -> row(list, "请假申请") != null, 10000));

        // each server menu shows the icon downloaded from the server (a picture, no longer the default resource)
        File iconDir = new File(FilePathUtil.getFileSiteIconDic(host.current()));
        for (String[] menu : new String[][] {{"通知公告", "notice.png"}, {"请假申请", "leave.png"}}) {
            File icon = new File(iconDir, menu[1]);
            // A drawable not created from a resource reports -1, so the wait ends only once the
            // icon file exists and the row shows it instead of the default resource.
            assertTrue(host.runUntil(() -> icon.isFile() && shadowOf(((ImageView) row(list, menu[0])
                    .findViewById(R.id.oa_item_icon)).getDrawable()).getCreatedFromResId() == -1, 10000));
            // The saved icon must be byte-identical to the file the server serves.
            assertArrayEquals(Files.readAllBytes(new File(web, "oa/icons/" + menu[1]).toPath()), Files.readAllBytes(icon.toPath()));
        }

        // pulled down, the list asks the server again and the refresh ends with the same menus
        int y = 100;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
            y += action == MotionEvent.ACTION_DOWN ? 40 : pull.getHeaderHeight() * 3;
        }
        // The list is refreshing right after release and has to finish by itself.
        assertTrue(pull.isPullRefreshing());
        assertTrue(host.runUntil(() -> !pull.isPullRefreshing(), 10000));
        assertTrue(row(list, "通知公告") != null);

        // the notice's page, and the file its link downloads
        WebView notice = open(host, list, "通知公告");
        // The page is fetched again from the server at the web view's last URL, as its HTML is not
        // read from the web view.
        String page = page(notice);
        assertTrue(page, page.contains("本周五下午三点"));
        tapLink(notice, page);
        // The download is saved under the app's OA download folder with the link's file name
        // instead of the server path.
        File saved = new File(FilePathUtil.getFileOADownloadDic(host.top()), "员工手册.txt");
        byte[] manual = Files.readAllBytes(new File(web, "oa/docs/manual.txt").toPath());
        // Waiting for the full length first avoids comparing a file that is still being written.
        assertTrue(host.runUntil(() -> saved.length() == manual.length, 10000));
        assertArrayEquals(manual, Files.readAllBytes(saved.toPath()));
        host.top().finish();
        host.step();

        // the leave request's page asks for a file: the popup offers files, the chosen one is uploaded
        WebView leave = open(host, list, "请假申请");
        OAWebViewActivity activity = (OAWebViewActivity) host.top();
        // The leave page's link asks the bridge for a file, which shows the upload popup.
        tapLink(leave, page(leave));
        host.step();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.popupwindow_upload_file).performClick();
        ChooseFileActivity chooser = host.waitFor(ChooseFileActivity.class);
        // the chooser answers with the file the user picked; the page gets it, then resumes
        File attachment = tmp.newFile("病假条.txt");
        Files.write(attachment.toPath(), "请假三天".getBytes(StandardCharsets.UTF_8));
        ArrayList<File> chosen = new ArrayList<>();
        chosen.add(attachment);
        // The chooser answers with the selected files as an ArrayList<File> in the mSelectedFiles
        // extra, as ChooseFileActivity would.
        chooser.setResult(Activity.RESULT_OK, new Intent().putExtra("mSelectedFiles", chosen));
        chooser.finish();
        host.step();
        Dialog uploading = ShadowDialog.getLatestDialog();
        // The upload dialog must belong to the page that asked for the file.
        assertSame(activity, uploading.getOwnerActivity());
        // The page learns of the finished upload through a loaded URL containing
        // UploadFileCallBack.
        assertTrue(host.runUntil(() -> shadowOf(leave).getLastLoadedUrl().contains("UploadFileCallBack"), 10000));
        assertTrue(host.runUntil(() -> !uploading.isShowing(), 2000));
        // The server keeps uploads from this page in the store's oafile/leave folder; exactly one
        // file must be there.
        File[] uploaded = new File(store, "oafile/leave").listFiles();
        assertEquals(1, uploaded.length);
        assertArrayEquals(Files.readAllBytes(attachment.toPath()), Files.readAllBytes(uploaded[0].toPath()));
    }

    /** A scanned code's page gets the AndroidOpe bridge on the MIS site, not on another site. */
    @Test
    public void scannedPagesGetTheBridgeOnlyOnTheMisSite() throws Exception {
        AppHost host = app.host;
        app.logIn("zhangsan");
        // The address starts with the MIS site host the app is configured with, so this page
        // counts as on the site.
        OAWebViewActivity mis = scan(host, LZDataManager.GetMisSiteHost() + "/oa/notice.html");
        assertNotNull(shadowOf(webView(mis)).getJavascriptInterface("AndroidOpe"));
        mis.finish();
        host.step();
        OAWebViewActivity outside = scan(host, "http://outside.example/oa/notice.html");
        assertNull(shadowOf(webView(outside)).getJavascriptInterface("AndroidOpe"));
    }

    /** The page's "can go back", called on the bridge's thread, goes back and hides the download bar on the UI thread. */
    @Test
    public void goingBackFromTheBridgeThreadHidesTheDownloadBar() throws Exception {
        AppHost host = app.host;
        app.logIn("zhangsan");
        OAWebViewActivity page = scan(host, LZDataManager.GetMisSiteHost() + "/oa/notice.html");
        View bar = page.findViewById(R.id.oa_webview_linerDownLoadProgressBar);
        bar.setVisibility(View.VISIBLE);
        // Waiting until the layout is done makes the later GONE check test the bridge call, not a
        // pending layout.
        assertTrue(host.runUntil(() -> !bar.isLayoutRequested(), 5000));
        OAWebViewActivity.JavaContactPlugin plugin =
                (OAWebViewActivity.JavaContactPlugin) shadowOf(webView(page)).getJavascriptInterface("AndroidOpe");
        // An array holds any failure because the thread's lambda can only capture effectively
        // final locals.
        Throwable[] failure = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                plugin.CheckIsCanGoBackForAndroid(true);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        bridge.start();
        // join makes sure the bridge call has returned before the main looper runs what it posted.
        bridge.join();
        // Running the main looper's queue carries out the UI work the bridge posted from its
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(failure[0]);
        assertEquals(View.GONE, bar.getVisibility());
        // Going back is asked of the page itself by loading backForAndroid.
        assertEquals("javascript:backForAndroid()", shadowOf(webView(page)).getLastLoadedUrl());
    }

    /** With a page opened over another, each shows its own upload dialog, also the first one back on top. */
    @Test
    public void pagesOverOneAnotherShowTheirOwnUploadDialog() throws Exception {
        AppHost host = app.host;
        app.logIn("zhangsan");
        String url = LZDataManager.GetMisSiteHost() + "/oa/notice.html";
        OAWebViewActivity first = scan(host, url);
        OAWebViewActivity second = scan(host, url);
        second.showUploadDialog("正在上传(1/1)");
        assertUploadDialog(second, "正在上传(1/1)");
        // The dialog is held in a static field, so the second page's dialog is dismissed before
        // that page closes.
        OAWebViewActivity.uploadDialog.dismiss();
        second.finish();
        host.step();
        assertSame(first, host.top());
        // Once the first page is back on top, its new dialog must be owned by it and not by the
        // closed page.
        first.showUploadDialog("正在上传(1/2)");
        assertUploadDialog(first, "正在上传(1/2)");
    }

    private static void assertUploadDialog(OAWebViewActivity owner, String title) {
        // Reads the static field, which holds the dialog that was shown last.
        assertTrue("upload dialog shown", OAWebViewActivity.uploadDialog != null && OAWebViewActivity.uploadDialog.isShowing());
        assertEquals(title, ((TextView) OAWebViewActivity.uploadDialog.findViewById(R.id.dialogText)).getText().toString());
        assertSame(owner, OAWebViewActivity.uploadDialog.getOwnerActivity());
    }

    /** Opens a scanned code's page, as the scanner does, over the top activity. */
    private static OAWebViewActivity scan(AppHost host, String url) {
        // The activity below is kept so the wait can tell a new page apart from one already on
        // top, as when a second page opens over the first.
        Activity below = host.top();
        below.startActivity(new Intent(below, OAWebViewActivity.class)
                .putExtra("type", "qrcode").putExtra("url", url).putExtra("title", "扫描结果"));
        assertTrue(host.runUntil(() -> host.top() != below && host.top() instanceof OAWebViewActivity, 10000));
        return (OAWebViewActivity) host.top();
    }

    private static WebView webView(Activity page) {
        return ((LZPullToRefreshWebView) page.findViewById(R.id.oa_webview)).getRefreshableView();
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a name view, such as header or footer, are skipped.
            TextView text = list.getChildAt(i).findViewById(R.id.oa_item_menuname);
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static WebView open(AppHost host, ListView list, String menu) {
        // The row's inner layout carries the click handler, so it is clicked directly instead of
        // the list item.
        row(list, menu).findViewById(R.id.oa_item_layout).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof OAWebViewActivity, 10000));
        return ((LZPullToRefreshWebView) host.top().findViewById(R.id.oa_webview)).getRefreshableView();
    }

    /** The page at the web view's address, as the server gives it. */
    private static String page(WebView webView) throws Exception {
        // Fetches the page over HTTP from the running server and decodes it as UTF-8.
        return new String(new URL(shadowOf(webView).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** What the web view does for the page's javascript: link: calls AndroidOpe with the link's arguments. */
    private static void tapLink(WebView webView, String page) throws Exception {
        // Finds the first AndroidOpe call in the page: group 1 is the method name and group 2 the
        // text up to the first closing parenthesis; for "AndroidOpe.f('a','b')" that is f and
        // 'a','b'.
        Matcher link = Pattern.compile("AndroidOpe\\.(\\w+)\\(([^)]*)\\)").matcher(page);
        assertTrue(link.find());
        // Quotes are dropped and the limit of -1 keeps trailing empty arguments, so 'a','' gives
        // the two strings "a" and "".
        Object[] args = link.group(2).replace("'", "").split(",", -1);
        Object plugin = shadowOf(webView).getJavascriptInterface("AndroidOpe");
        // Every public method with that name and argument count is called, each argument passed as
        // a String.
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(link.group(1)) && method.getParameterCount() == args.length) {
                method.invoke(plugin, args);
            }
        }
    }
}
