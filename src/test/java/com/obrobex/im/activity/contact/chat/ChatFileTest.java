/*
 * Drives the chat screen through five transfers against the server and checks bytes at each end: a
 * picked file reaches lisi, lisi's picture downloads and opens in the image browser, and an album
 * picture and a camera picture reach lisi. The @Before hook sets the server's file protocol from
 * fileProtocol() before lisi's chat is set up, so ChatFileOverFtpTest, which overrides only that
 * method, reruns the whole flow over FTP. Media stands in the content provider registered as
 * "media": the album query and the camera file's scan both go through it. The picture it lists
 * comes from its static field, which the test fills first.
 */
package com.obrobex.im.activity.contact.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.AppHost;
import com.obrobex.im.ChatPeer;
import com.obrobex.im.R;
import com.obrobex.im.ServerAndApp;
import com.obrobex.im.activity.control.choosefile.ChooseFileActivity;
import com.obrobex.im.activity.control.choosefile.ChoosePhotoActivity;
import com.obrobex.im.activity.message.qrcode.ResultActivity;
import com.obrobex.im.bean.ChatLogModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.ChatLogDB;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.view.LZPullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public final ServerAndApp app = new ServerAndApp();
    private ChatPeer chat;

    @Before
    public void start() throws Exception {
        // Set before chatWithLisi so that the setup already carries the protocol; the test's first
        // assertion checks that the app stored the same value.
        app.server.setFileProtocol(fileProtocol());
        chat = app.chatWithLisi();
    }

    /** The file transfer that the login data names. */
    protected String fileProtocol() {
        // The default transfer; a subclass returns another name, such as "ftp", to run the same
        // test over it.
        return "http";
    }

    /**
     * A file picked in the chat uploads and reaches lisi with its bytes; lisi's picture downloads
     * into the open chat with its bytes, and tapping it opens the image browser on it; a picture
     * from the album, and one taken with the camera and previewed, reach lisi with the bytes the
     * app sent.
     */
    @Test
    public void aFileAndAPictureTravelWithTheirBytes() throws Exception {
        AppHost host = app.host;
        assertEquals(fileProtocol(), LZImApplication.getInstance().getSpUtil().getFileOfflineProtocol());
        byte[] bytes = new byte[3000];
        // A fixed seed of 7 gives the same 3000 bytes on every run, and receiveFile must return
        // them exactly.
        new Random(7).nextBytes(bytes);
        File report = tmp.newFile("report.txt");
        Files.write(report.toPath(), bytes);
        // The path is relative, so the test must run with the module directory as its working
        // directory.
        byte[] picture = Files.readAllBytes(new File("src/main/res/drawable/face0.png").toPath());
        // Filled before the provider is registered, because Media.query reads this static field
        // whenever the album is listed.
        Media.picture = tmp.newFile("album.png").getPath();
        Files.write(new File(Media.picture).toPath(), picture);
        Robolectric.setupContentProvider(Media.class, "media");

        // Opens the chat with lisi directly through its extras, not through the messages list.
        host.current().startActivity(new Intent(host.current(), ChatActivity.class).putExtra("Chat_Key", "chat")
                .putExtra("dialogID", "U002-U001").putExtra("chatTitleContent", "Li Si"));
        assertTrue(host.runUntil(() -> host.top() instanceof ChatActivity, 5000));
        ChatActivity screen = (ChatActivity) host.top();
        screen.findViewById(R.id.chat_main_more_btn).performClick();
        GridView functions = screen.findViewById(R.id.gv_show_function);
        // Grid position 2 opens the file chooser here; position 0 later opens the album and
        // position 1 the camera.
        functions.performItemClick(functions.getAdapter().getView(2, null, functions), 2, 2);
        assertTrue(host.runUntil(() -> host.top() instanceof ChooseFileActivity, 5000));
        ChooseFileActivity choose = (ChooseFileActivity) host.top();
        ListView files = choose.findViewById(R.id.listview_files);
        pick(files, choose.getString(R.string.choosefile_root_name));
        // substring(1) drops the leading slash so that split yields no empty first name; for
        // example, /tmp/x/report.txt gives tmp, x and report.txt, each tapped in turn after the
        // root row.
        for (String name : report.getAbsolutePath().substring(1).split("/")) {
            pick(files, name);
        }
        choose.findViewById(R.id.choosefile_bottom_ok).performClick();
        // The chooser closing and the chat returning to the top marks the end of the pick, before
        // the upload is awaited.
        assertTrue(host.runUntil(() -> host.top() == screen, 20000));
        assertArrayEquals(bytes, chat.receiveFile(20000));

        // a picture from lisi downloads into the open chat
        chat.sendFile("smile.png", picture, true);
        ListView rows = ((LZPullToRefreshListView) screen.findViewById(R.id.msg_listView)).getRefreshableView();
        assertTrue(host.runUntil(() -> rows.getCount() == 2, 20000));
        // Row 0 is the file just sent, so lisi's picture is row 1; a send status of 1 is taken
        // here as the finished download.
        assertTrue(host.runUntil(() -> ((ChatLogModel) rows.getItemAtPosition(1)).getSendStatus() == 1, 20000)); // downloaded
        // The database keeps the thumbnail's path; replaceToRecvOriDic maps that directory plus
        // the sent name to where the full picture is kept.
        String thumbnail = new ChatLogDB(screen).getChatLogModel(((ChatLogModel) rows.getItemAtPosition(1)).getMsgID()).getFilePath();
        File original = new File(FilePathUtil.replaceToRecvOriDic(new File(thumbnail).getParent() + "/smile.png"));
        assertArrayEquals(picture, Files.readAllBytes(original.toPath()));

        // tapping the picture opens the image browser on it
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.chatitem_image_image_left).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ChatImageBrowerPagerActivity, 5000));
        Intent shown = host.top().getIntent();
        // The browser's intent must carry the list of image paths and the index of the tapped
        // image, and that entry must be the original file.
        assertEquals(original.getPath(), shown.getStringArrayListExtra("image_urls").get(shown.getIntExtra("image_index", -1)));
        // a touched picture keeps its zoom and tap handling after the browser was in the background
        Activity browser = host.top();
        View image = browser.findViewById(R.id.image);
        // A touch at (10, 10) starts touch handling on the image before the browser is covered by
        // another screen.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // ResultActivity is started and then finished only to send the browser to the background
        // and bring it back.
        browser.startActivity(new Intent(browser, ResultActivity.class).putExtra("result", "x"));
        host.step();
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() == browser, 5000));
        assertNotNull(shadowOf(image).getOnTouchListener());
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() == screen, 5000));

        // a picture from the phone's album is sent
        functions.performItemClick(functions.getAdapter().getView(0, null, functions), 0, 0);
        assertTrue(host.runUntil(() -> host.top() instanceof ChoosePhotoActivity, 5000));
        GridView photos = host.top().findViewById(R.id.choosephoto_gridview);
        // Media.query returns one row whatever is asked, so the album shows exactly one picture.
        assertTrue(host.runUntil(() -> photos.getCount() == 1, 5000));
        photos.getAdapter().getView(0, null, photos).findViewById(R.id.choosepicture_imageview_button).performClick();
        host.top().findViewById(R.id.choosephoto_sendBt).performClick();
        assertTrue(host.runUntil(() -> host.top() == screen && rows.getCount() == 3, 20000));
        // Compared with the bytes the app kept for that row, found through sent(), rather than
        // with the source picture.
        assertArrayEquals(sent(rows, 2), chat.receiveFile(20000));

        // a picture taken with the camera is previewed and sent
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        functions.performItemClick(functions.getAdapter().getView(1, null, functions), 1, 1);
        Intent capture = shadowOf(screen.getApplication()).getNextStartedActivity();
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the picture to the EXTRA_OUTPUT path itself, in place of the camera.
        Files.write(new File(photo.getPath()).toPath(), picture);
        // The result carries no data intent, so the app must find the photo through the output
        // address it passed.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(host.runUntil(() -> host.top() instanceof ChatTakePhotoPreviewActivity, 5000));
        host.top().findViewById(R.id.chat_choose_or_camera_photo_sendBt).performClick();
        assertTrue(host.runUntil(() -> host.top() == screen && rows.getCount() == 4, 20000));
        assertArrayEquals(sent(rows, 3), chat.receiveFile(20000));
    }

    /** The bytes of the picture that the app sent in that row, as it keeps them. */
    private static byte[] sent(ListView rows, int position) throws Exception {
        ChatLogModel sent = (ChatLogModel) rows.getItemAtPosition(position);
        // The kept original is in the directory that replaceToSendOriDic derives from the row's
        // file path, under the row's content text as its name.
        return Files.readAllBytes(new File(FilePathUtil.replaceToSendOriDic(
                new File(sent.getFilePath()).getParent() + "/" + sent.getContentText())).toPath());
    }

    /**
     * The phone's media store: its picture album holds one picture, and its scanner turns the
     * camera's file into a content address (here the file's own).
     */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so the test can hand it
         * the path only through the class.
         */
        static String picture;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The columns come from the caller. addRow needs exactly one value per column, so the
            // caller must ask for three columns, in the order id, album name and path.
            MatrixCursor album = new MatrixCursor(columns);
            album.addRow(new Object[] {1, "Camera", picture});
            return album;
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            // Answers any scan with the file's own file address under EXTRA_STREAM, so the camera
            // picture keeps its path.
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Taps the row of that name. */
    private static void pick(ListView files, String name) {
        // Each row is built fresh through getView with no view to reuse. The first row whose name
        // matches is tapped and the search ends; if none matches, an AssertionError naming the
        // missing row fails the test.
        for (int i = 0; i < files.getCount(); i++) {
            View row = files.getAdapter().getView(i, null, files);
            if (((TextView) row.findViewById(R.id.choosefile_list_item_image_name)).getText().toString().equals(name)) {
                files.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError(name);
    }
}
