package com.obrobex.im.activity.contact.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.AppHost;
import com.obrobex.im.ChatPeer;
import com.obrobex.im.R;
import com.obrobex.im.ServerAndApp;
import com.obrobex.im.activity.control.choosepeople.ChoosePeopleActivity;
import com.obrobex.im.activity.message.MessageActivity;
import com.obrobex.im.bean.ChatRecentModel;
import com.obrobex.im.db.ChatRecentDB;
import com.obrobex.im.view.LZPullToRefreshListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    @Rule
    public final ServerAndApp app = new ServerAndApp();
    private ChatPeer chat;

    @Before
    public void start() throws Exception {
        chat = app.chatWithLisi();
    }

    /**
     * The messages tab's popup opens the people chooser; lisi's text counts as unread there while the
     * chat is closed; the chat opened from there shows it with its face, refuses an empty text, and
     * sends and receives texts with faces.
     */
    @Test
    public void aTextWithAFaceGoesBothWaysAndCountsAsUnreadWhileTheChatIsClosed() throws Exception {
        AppHost host = app.host;
        // the popup of the messages tab opens the people chooser for a group chat
        host.current().findViewById(R.id.right_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.message_popupview_chatroom).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ChoosePeopleActivity, 5000));
        host.top().finish();
        assertTrue(host.runUntil(() -> host.current() instanceof MessageActivity, 5000));

        chat.send("hi[/笑]");
        ListView messages = ((LZPullToRefreshListView) host.current().findViewById(R.id.message_main_listview))
                .getRefreshableView();
        assertTrue(host.describe(), host.runUntil(() -> ChatPeer.positionOf(messages) > 0, 20000));
        int position = ChatPeer.positionOf(messages);
        View item = row(messages, position);
        assertEquals("1", ((TextView) item.findViewById(R.id.message_item_count_text)).getText().toString());

        messages.performItemClick(item, position, position);
        assertTrue(host.runUntil(() -> host.top() instanceof ChatActivity, 5000));
        ChatActivity screen = (ChatActivity) host.top();
        ListView rows = ((LZPullToRefreshListView) screen.findViewById(R.id.msg_listView)).getRefreshableView();
        assertTrue(host.runUntil(() -> rows.getCount() == 1, 5000));
        CharSequence shown = ((TextView) row(rows, 0).findViewById(R.id.chatitem_txt_left)).getText();
        assertEquals("hi[/笑]", shown.toString());
        assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
        host.runUntil(() -> false, 1500); // the chat syncs its history with the server on opening

        // an empty text is not sent
        ((TextView) screen.findViewById(R.id.msg_et)).setText("  ");
        screen.findViewById(R.id.bt_send_message).performClick();
        host.step();
        assertTrue(host.describe().contains(screen.getString(R.string.chat_dialog_not_send_null_message)));
        AppHost.dialogs().forEach(Dialog::dismiss);

        ((TextView) screen.findViewById(R.id.msg_et)).setText("back[/笑]");
        screen.findViewById(R.id.bt_send_message).performClick();
        assertEquals("back[/笑]", chat.receive(20000)); // the first that lisi gets
        assertEquals(2, rows.getCount());

        chat.send("ok[/笑]");
        assertTrue(host.describe(), host.runUntil(() -> rows.getCount() == 3, 20000));
        assertEquals("ok[/笑]", ((TextView) row(rows, 2).findViewById(R.id.chatitem_txt_left)).getText().toString());

        // the auto-download's marker reads back as stored
        ChatRecentDB recent = new ChatRecentDB(screen);
        ChatRecentModel marker = new ChatRecentModel();
        marker.dialogid = ReflectionHelpers.getField(screen, "dialogID");
        marker.lastDownTime = "2026-12-17 10:05:00";
        marker.lastDownMsgID = "m1";
        recent.updateLastDownModel(marker);
        assertEquals("2026-12-17 10:05:00", recent.getLastDownloadModel(marker.dialogid).lastDownTime);
    }

    /** The row as the list shows it at that position. */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
