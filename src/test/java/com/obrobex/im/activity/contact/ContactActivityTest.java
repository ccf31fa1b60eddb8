/*
 * Tests the contacts tab against the server data plus seventeen generated users, one for each
 * letter in "ABCDEFGHJKMNPQRST", all in zhangsan's group and in 研发部. The extra users make the
 * all-contacts list long enough that jumping by letter moves it. The tests cover letter order and
 * the index strip, online state after lisi logs in on a bare Smack connection, and the message
 * badge. They also cover a profile's fields with the chat and details screens reached from it, the
 * department page after a recreate, and PublicUserListActivity in four modes.
 */
package com.obrobex.im.activity.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.activity.contact.chat.ChatActivity;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.view.LZLetterView;
import com.obrobex.im.view.LZPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {
    @Rule
    public final ContactTestSupport app = new ContactTestSupport("ABCDEFGHJKMNPQRST");

    private static ListView allContacts(Activity contacts) {
        return ((LZPullToRefreshListView) contacts.findViewById(R.id.all_contact_show_all_contacts)).getRefreshableView();
    }

    /**
     * Looks users up by their extended display name, such as "Li Si (R&D)", and skips list items
     * that are not users. A name that is missing fails the test.
     */
    private static UserModel user(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof UserModel && ((UserModel) item).getShowUserName_Ext().equals(name)) {
                return (UserModel) item;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void allContactsInLetterOrderTheIndexJumpsAndAUserLoggingInShowsOnline() throws Exception {
        ContactActivity contacts = app.contacts();
        contacts.findViewById(R.id.bt_all).performClick();
        app.settle(500);
        ListView list = allContacts(contacts);
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof UserModel) {
                letters.add(((UserModel) list.getItemAtPosition(i)).getFirstChar());
            }
        }
        // The generated letters leave out L and W; those two entries come from the data file's own
        // users, and each letter holds one user.
        assertEquals("[A, B, C, D, E, F, G, H, J, K, L, M, N, P, Q, R, S, T, W]", letters.toString());

        LZLetterView index = (LZLetterView) contacts.findViewById(R.id.contact_right_letter);
        // Touches the middle of the sixth of 27 equal slots. With a strip 540 px high, the touch
        // lands at 540 * 5.5 / 27 = 110.
        float y = index.getHeight() * (5 + 0.5f) / 27; // F, the 6th of A..Z#
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at x = 5 with no modifier keys is all the index gets.
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        app.settle(300);
        // Fuser is the generated user for F, so the list has scrolled to put it first.
        assertEquals("Fuser", ((UserModel) list.getItemAtPosition(list.getFirstVisiblePosition())).getShowUserName_Ext());

        assertFalse(user(list, "Li Si (R&D)").getIsOnline());
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", app.port);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection lisi = new XMPPConnection(config);
        lisi.connect();
        lisi.login("lisi", "123456", "android");
        app.settle(1500);
        app.host.top().findViewById(R.id.main_tab_message).performClick(); // the user comes back to the tab
        app.settle(500);
        app.host.top().findViewById(R.id.main_tab_contact).performClick();
        app.settle(1500);
        // The same list object is read again after the round trip through the messages tab.
        assertTrue(user(list, "Li Si (R&D)").getIsOnline());
        assertFalse(user(list, "Wang Wu (Marketing)").getIsOnline());
        com.obrobex.im.AppHost.disconnect(lisi);
    }

    @Test
    public void aMessageWhileTheContactsTabShowsRaisesTheMessagesBadge() throws Exception {
        app.contacts();
        TextView badge = (TextView) app.host.top().findViewById(R.id.main_message_count_text);
        String before = badge.getText().toString();
        // An empty badge counts as zero, so the badge is expected to change from "" to "1".
        int count = before.isEmpty() ? 0 : Integer.parseInt(before);
        app.peer("lisi").send("hello");
        assertTrue(app.host.runUntil(() -> badge.getText().toString().equals(String.valueOf(count + 1)), 20000));
    }

    @Test
    public void aContactsProfileShowsTheUsersDataAndStartsAChat() {
        ContactActivity contacts = app.contacts();
        contacts.findViewById(R.id.bt_all).performClick();
        app.settle(500);
        ListView list = allContacts(contacts);
        // The last position is computed from the count, so it follows the extra users added by the
        // rule.
        int position = list.getCount() - 1; // 王五, the last
        // Scrolls the row into view, since only visible rows have child views.
        list.setSelection(position);
        app.settle(300);
        // getChildAt counts from the first visible row; position minus the first visible position
        // picks this row's view.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        app.settle(2000);

        Activity profile = app.host.top();
        assertTrue(profile instanceof ChatUserContactInfoActivity);
        assertEquals("Wang Wu (Marketing)", text(profile, R.id.tv_account));
        assertEquals("wangwu", text(profile, R.id.user_loginname));
        assertEquals("Marketing", text(profile, R.id.tv_department));
        // The phone, mobile and email values come from U003's entry in the server data.
        assertEquals("13800000003", text(profile, R.id.tv_mobile));
        assertEquals("010-88880003", text(profile, R.id.tv_phone));
        assertEquals("wangwu@obrobex.com", text(profile, R.id.tv_email));

        profile.findViewById(R.id.bt_send_msg).performClick();
        app.settle(1000);
        Activity chat = app.host.top();
        assertTrue(chat instanceof ChatActivity);

        chat.findViewById(R.id.right_btn).performClick(); // the chat partner's details
        app.settle(1000);
        Activity details = app.host.top();
        assertTrue(details instanceof ChatUserDetailInfoActivity);
        // The expected account text is read from the same UserDB row that the app shows for U003.
        assertEquals(new UserDB(details).getUserModel("U003").getShowUserName(), text(details, R.id.chat_userdetailsinfo_account));
        details.findViewById(R.id.chat_user_detailsinfo_load_userinfo).performClick();
        app.settle(1000);
        // Loading the user info opens a profile again, and its login name confirms that it belongs
        // to the chat partner.
        assertEquals("wangwu", text(app.host.top(), R.id.user_loginname));
    }

    /** The profile of a user as the app opens it (from the list or a search), with the server's reply settled. */
    private Activity profile(String userId) {
        Activity main = app.host.top();
        // Opens the profile directly with the stored UserModel as its extra, skipping the list.
        main.startActivity(new Intent(main, ChatUserContactInfoActivity.class).putExtra("userModel", new UserDB(main).getUserModel(userId)));
        app.settle(2000);
        return app.host.top();
    }

    @Test
    public void aProfilesDepartmentPageShowsItsTextAgainAfterARotation() {
        profile("U003").findViewById(R.id.contact_user_info_load_department).performClick();
        app.settle(500);
        Activity department = app.host.top();
        assertTrue(department instanceof ChatUserContactInfoContentActivity);
        department.recreate(); // a rotation
        app.settle(500);
        // recreate() puts a new instance on top, so the next check reads the text of the rebuilt
        // screen.
        assertTrue(app.host.top() != department);
        assertEquals("Marketing", text(app.host.top(), R.id.contact_userinfo_item_content));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aMemberListShowsTheGroupsMembersInEachMode() {
        Activity main = app.host.top();
        PublicGroupDB groups = new PublicGroupDB(main);
        // Modes and expected names are paired by index. The first three use public group P001 with
        // an empty admin list; the last uses mixed group M001, which has three members.
        String[] modes = { "search_troop_member", "del_troop_member", "add_group_admin", "searchTalkGroupModelUser" };
        String[] members = { "[张三, 李四]", "[张三, 李四]", "[张三, 李四]", "[张三, 李四, 王五]" };
        for (int m = 0; m < modes.length; m++) {
            Intent intent = new Intent(main, PublicUserListActivity.class).putExtra("Group_Key", modes[m]);
            if (modes[m].equals("searchTalkGroupModelUser")) {
                intent.putExtra("mixGroupModel", groups.getPublicGroupModel("M001"));
            } else {
                intent.putExtra("publicGroupModel", groups.getPublicGroupModel("P001"));
                Bundle admins = new Bundle();
                // The admin list is passed empty but present, inside its own Bundle.
                admins.putStringArrayList("adminIds", new ArrayList<String>());
                intent.putExtra("groupAdminIds", admins);
            }
            main.startActivity(intent);
            app.settle(1500);
            Activity list = app.host.top();
            ListView users = ((LZPullToRefreshListView) list.findViewById(R.id.user_model_show_all_contacts)).getRefreshableView();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < users.getCount(); i++) {
                if (users.getItemAtPosition(i) instanceof UserModel) {
                    names.add(((UserModel) users.getItemAtPosition(i)).getUserName());
                }
            }
            // The mode is the failure message, so a mismatch names the mode that produced it.
            assertEquals(modes[m], members[m], names.toString());
            // Finishing the list and settling makes the next mode's screen the one on top.
            list.finish();
            app.settle(300);
        }
    }
}
