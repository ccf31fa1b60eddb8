package com.obrobex.im.activity.contact.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.AppHost;
import com.obrobex.im.ChatPeer;
import com.obrobex.im.R;
import com.obrobex.im.activity.control.choosefile.ChooseFileActivity;
import com.obrobex.im.bean.ChatLogModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.ChatLogDB;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.view.LZPullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ChatPeer chat;

    @Before
    public void start() throws Exception {
        chat = new ChatPeer(fileProtocol());
    }

    @After
    public void stop() throws Exception {
        chat.close();
    }

    /** The file transfer that the login data names. */
    protected String fileProtocol() {
        return "http";
    }

    /**
     * A file picked in the chat uploads and reaches lisi with its bytes; lisi's picture downloads
     * into the open chat with its bytes, and tapping it opens the image browser on it.
     */
    @Test
    public void aFileAndAPictureTravelWithTheirBytes() throws Exception {
        AppHost host = chat.host;
        assertEquals(fileProtocol(), LZImApplication.getInstance().getSpUtil().getFileOfflineProtocol());
        byte[] bytes = new byte[3000];
        new Random(7).nextBytes(bytes);
        File report = tmp.newFile("report.txt");
        Files.write(report.toPath(), bytes);

        host.current().startActivity(new Intent(host.current(), ChatActivity.class).putExtra("Chat_Key", "chat")
                .putExtra("dialogID", "U002-U001").putExtra("chatTitleContent", "Li Si"));
        assertTrue(host.runUntil(() -> host.top() instanceof ChatActivity, 5000));
        ChatActivity screen = (ChatActivity) host.top();
        screen.findViewById(R.id.chat_main_more_btn).performClick();
        GridView functions = screen.findViewById(R.id.gv_show_function);
        functions.performItemClick(functions.getAdapter().getView(2, null, functions), 2, 2);
        assertTrue(host.runUntil(() -> host.top() instanceof ChooseFileActivity, 5000));
        ChooseFileActivity choose = (ChooseFileActivity) host.top();
        ListView files = choose.findViewById(R.id.listview_files);
        pick(files, choose.getString(R.string.choosefile_root_name));
        for (String name : report.getAbsolutePath().substring(1).split("/")) {
            pick(files, name);
        }
        choose.findViewById(R.id.choosefile_bottom_ok).performClick();
        assertTrue(host.runUntil(() -> host.top() == screen, 20000));
        assertArrayEquals(bytes, chat.receiveFile(20000));

        // a picture from lisi downloads into the open chat
        byte[] picture = Files.readAllBytes(new File("src/main/res/drawable/face0.png").toPath());
        chat.sendFile("smile.png", picture, true);
        ListView rows = ((LZPullToRefreshListView) screen.findViewById(R.id.msg_listView)).getRefreshableView();
        assertTrue(host.runUntil(() -> rows.getCount() == 2, 20000));
        ChatLogModel received = (ChatLogModel) rows.getItemAtPosition(1);
        assertTrue(host.describe(), host.runUntil(() -> new ChatLogDB(screen).getChatLogModel(received.getMsgID()).getSendStatus() == 1, 20000));
        String thumbnail = new ChatLogDB(screen).getChatLogModel(received.getMsgID()).getFilePath();
        File original = new File(FilePathUtil.replaceToRecvOriDic(new File(thumbnail).getParent() + "/smile.png"));
        assertArrayEquals(picture, Files.readAllBytes(original.toPath()));

        // tapping the picture opens the image browser on it
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.chatitem_image_image_left).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ChatImageBrowerPagerActivity, 5000));
        Intent shown = host.top().getIntent();
        assertEquals(original.getPath(), shown.getStringArrayListExtra("image_urls").get(shown.getIntExtra("image_index", -1)));
    }

    /** Taps the row of that name. */
    private static void pick(ListView files, String name) {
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
