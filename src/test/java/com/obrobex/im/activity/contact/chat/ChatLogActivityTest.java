/*
 * Tests the server-side history of a chat, shown 15 messages to a page. Lisi sends 17 texts, the
 * chat opens from the messages list, and its detail screen's download entry opens ChatLogActivity.
 * The first page must hold 15 messages ending with m17 and show "/2"; the previous-page button
 * then shows the other 2, starting with m1. A history opened for a user with no messages must show
 * no rows and "/0".
 */
package com.obrobex.im.activity.contact.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.AppHost;
import com.obrobex.im.ChatPeer;
import com.obrobex.im.R;
import com.obrobex.im.ServerAndApp;
import com.obrobex.im.activity.contact.ChatUserDetailInfoActivity;
import com.obrobex.im.adapter.ChatListAdapter;
import com.obrobex.im.bean.ChatLogModel;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.view.LZPullToRefreshListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatLogActivityTest {
    @Rule
    public final ServerAndApp app = new ServerAndApp();
    private ChatPeer chat;

    @Before
    public void start() throws Exception {
        chat = app.chatWithLisi();
    }

    @Test
    public void theHistoryFromTheServerPagesFifteenMessagesAtATime() throws Exception {
        AppHost host = app.host;
        // 17 texts are one full page of 15 and a second page of 2.
        for (int i = 1; i <= 17; i++) {
            chat.send("m" + i);
        }
        ListView messages = list(host.current().findViewById(R.id.message_main_listview));
        assertTrue(host.runUntil(() -> ChatPeer.positionOf(messages) > 0, 20000));
        int item = ChatPeer.positionOf(messages);
        messages.performItemClick(messages.getAdapter().getView(item, null, messages), item, item);
        assertTrue(host.runUntil(() -> host.top() instanceof ChatActivity, 5000));
        // Lets the app run for a second after the chat opens, before the detail screen is used.
        host.runUntil(() -> false, 1000);
        host.top().findViewById(R.id.right_btn).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ChatUserDetailInfoActivity, 5000));
        ListView rows = list(host.top().findViewById(R.id.chat_user_detailsinfo_listview));
        String download = host.top().getString(R.string.contact_chatinfo_download_chatlog);
        int position = 1;
        // Walks the detail rows from position 1 until one reads as the download entry's label.
        while (!download.equals(rows.getItemAtPosition(position).toString())) {
            position++;
        }
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        assertTrue(host.describe(), host.runUntil(() -> host.top() instanceof ChatLogActivity, 20000));

        ChatLogActivity log = (ChatLogActivity) host.top();
        ChatListAdapter page = (ChatListAdapter) list(log.findViewById(R.id.msg_listView)).getAdapter();
        assertTrue(host.runUntil(() -> page.getCount() == 15, 5000));
        // The record text ends with the page count: 17 messages make 2 pages.
        assertEquals("/2", ((TextView) log.findViewById(R.id.chatlog_record_text)).getText().toString());
        // The first page shown holds the newest messages, oldest first, so its last row (index 14)
        // is m17.
        assertEquals("m17", ((ChatLogModel) page.getItem(14)).getContentText());
        log.findViewById(R.id.history_prex).performClick();
        // The previous page holds the remaining m1 and m2.
        assertTrue(host.runUntil(() -> page.getCount() == 2, 5000));
        assertEquals("m1", ((ChatLogModel) page.getItem(0)).getContentText());

        // wangwu and zhangsan never talked
        log.startActivity(new Intent(log, ChatLogActivity.class).putExtra("chatLog_Key", "search_usermodel_chatLog")
                .putExtra("userModel", new UserDB(log).getUserModel("U003")));
        // Any new activity on top is the second history screen.
        assertTrue(host.runUntil(() -> host.top() != log, 5000));
        assertEquals(0, list(host.top().findViewById(R.id.msg_listView)).getCount());
        assertEquals("/0", ((TextView) host.top().findViewById(R.id.chatlog_record_text)).getText().toString());
    }

    /**
     * The list inside the pull-to-refresh wrapper, which owns the adapter and rows.
     */
    private static ListView list(LZPullToRefreshListView view) {
        return view.getRefreshableView();
    }
}
