package com.obrobex.im.activity.contact.mixgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.obrobex.im.AppHost;
import com.obrobex.im.NewProcessApplication;
import com.obrobex.im.R;
import com.obrobex.im.activity.contact.chat.ChatActivity;
import com.obrobex.im.activity.control.choosepeople.ChoosePeopleActivity;
import com.obrobex.im.activity.control.choosepeople.ChoosePeopleByMixGroupActivity;
import com.obrobex.im.activity.control.choosepeople.ChoosePeopleByOrgActivity;
import com.obrobex.im.activity.control.choosepeople.ChoosePeopleByPublicGroupActivity;
import com.obrobex.im.activity.control.choosepeople.ChoosePeopleListUserModelActivity;
import com.obrobex.im.bean.OrgModel;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.UserGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.view.LZPullToRefreshExpandableListView;
import com.obrobex.im.view.LZPullToRefreshListView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Predicate;

import imserver.ImServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Discussion groups with three users against the IM server stand-in: zhangsan in the app, lisi and
 * wangwu as plain XMPP clients of the same server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class MixGroupTest {
    private ImServer server;
    private int port;
    private AppHost host;
    private Member lisi, wangwu;

    @Before
    public void logIn() throws Exception {
        server = new ImServer();
        port = server.start(0);
        host = new AppHost();
        assertTrue(host.logIn("zhangsan", "123456", "127.0.0.1:" + port));
        settle(2000); // the login data comes in
        assertEquals(3, members("M001"));
        lisi = new Member("lisi", "U002");
        wangwu = new Member("wangwu", "U003");
        // wangwu leaves the discussion group M001 that all three share: everyone else sees him go
        wangwu.send("quit", "groupid", "M001", "renamestate", "0", "groupname", "张三、李四");
        assertTrue(lisi.gets("processtype=\"quit\"", "userid=\"U003\""));
        settle(1000);
        assertEquals(2, members("M001"));
    }

    @After
    public void stop() throws IOException {
        lisi.socket.close();
        wangwu.socket.close();
        server.stop();
    }

    @Test
    public void theTwoOthersPickedThroughEveryChooserPageStartAGroupThatAllThreeSee() {
        openList();
        Activity list = host.top();

        // nobody picked: the OK button can't be tapped, and a result without people starts nothing
        openChooser();
        Button ok = (Button) host.top().findViewById(R.id.choose_people_bt_ok);
        assertFalse(ok.isClickable());
        ok.performClick();
        assertTrue(host.runUntil(() -> host.top() == list, 3000)); // the list counts no new group below

        // all users: a tap picks, a tap on the strip drops
        openChooser();
        tap(R.id.choose_people_all_listview, user("U002"));
        assertEquals("[U002]", picked());
        assertEquals(host.top().getString(R.string.public_ok) + "(1)", ok().getText().toString());
        AdapterView<?> strip = host.top().findViewById(R.id.choose_people_headicon_listview);
        host.step();
        strip.performItemClick(strip.getChildAt(0), 0, 0);
        host.step();
        assertEquals("[]", picked());
        assertEquals(0, strip.getAdapter().getCount());

        // my groups
        host.top().findViewById(R.id.bt_group).performClick();
        tap(R.id.choose_people_group_expandablelistview, item -> item instanceof UserGroupModel);
        tap(R.id.choose_people_group_expandablelistview, user("U002"));
        assertEquals("[U002]", picked());

        // the organisation: a department's row, then the list of all its users
        openPage(R.id.choose_people_by_org, ChoosePeopleByOrgActivity.class);
        tap(R.id.choose_people_show_company_organization,
                item -> item instanceof OrgModel && "市场部".equals(((OrgModel) item).getOrgName()));
        row(R.id.choose_people_show_company_organization, user("U003")).findViewById(R.id.choose_people_userlistitem).performClick();
        host.step();
        assertEquals("[U002, U003]", picked());
        host.top().findViewById(R.id.bt_all).performClick();
        tap(R.id.choose_people_org_alluser_listview, user("U003"));
        assertEquals("[U002]", picked());
        tap(R.id.choose_people_org_alluser_listview, user("U003"));
        assertEquals("[U002, U003]", picked());
        assertEquals(2, ((AdapterView<?>) host.top().findViewById(R.id.choose_people_headicon_listview)).getAdapter().getCount());
        back();

        // a public group's members
        openPage(R.id.choose_people_by_publicgroup, ChoosePeopleByPublicGroupActivity.class);
        tap(R.id.choose_people_public_group_listview, item -> item instanceof PublicGroupModel);
        assertTrue(host.top() instanceof ChoosePeopleListUserModelActivity);
        tap(R.id.choose_people_listusermodel_listview, user("U002"));
        assertEquals("[U003]", picked());
        tap(R.id.choose_people_listusermodel_listview, user("U001")); // myself: can't be picked
        assertEquals("[U003]", picked());
        back();
        back();

        // a discussion group's members, and OK there ends the choice
        openPage(R.id.choose_people_by_mixgroup, ChoosePeopleByMixGroupActivity.class);
        tap(R.id.choose_people_mix_group_listview, item -> item instanceof PublicGroupModel);
        tap(R.id.choose_people_listusermodel_listview, user("U002"));
        assertEquals("[U002, U003]", picked());
        ok().performClick();

        // the new group's chat opens, and all three have the group
        assertTrue(host.runUntil(() -> host.top() instanceof ChatActivity, 10000));
        String groupId = host.top().getIntent().getStringExtra("dialogID");
        assertEquals("groupchat", host.top().getIntent().getStringExtra("Chat_Key"));
        assertTrue(lisi.gets("processtype=\"add\"", groupId));
        assertTrue(wangwu.gets("processtype=\"add\"", groupId));
        settle(500);
        assertEquals(3, members(groupId));
        host.top().finish();
        assertTrue(host.describe(), host.runUntil(() -> host.top() == list && listed(list) == 2, 3000));
    }

    @Test
    public void anAddedMemberANewNameAndAMessageReachEveryMember() throws Exception {
        openList();
        tap(R.id.mix_groupmodel_list, item -> item instanceof PublicGroupModel && "M001".equals(((PublicGroupModel) item).getGroupID()));
        assertTrue(host.runUntil(() -> host.top() instanceof ChatActivity, 5000));
        Activity chat = host.top();
        chat.findViewById(R.id.right_btn).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof MixGroupInfoActivity, 5000));
        Activity info = host.top();
        AbsListView grid = info.findViewById(R.id.gv_groupmodel_user);
        assertEquals(3, grid.getCount()); // zhangsan, lisi and the add tile: wangwu has gone

        // the add tile opens the chooser with the members fixed; wangwu comes back for all
        host.step();
        grid.getChildAt(2).findViewById(R.id.mixgroup_user_icon).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ChoosePeopleActivity, 5000));
        tap(R.id.choose_people_all_listview, user("U002"));
        assertEquals("[]", picked());
        tap(R.id.choose_people_all_listview, user("U003"));
        ok().performClick();
        assertTrue(lisi.gets("processtype=\"adduser\"", "userid=\"U003\""));
        assertTrue(wangwu.gets("processtype=\"adduser\"", "groupid=\"M001\""));
        assertTrue(host.runUntil(() -> host.top() == info && grid.getCount() == 4, 5000));

        // a new name
        info.findViewById(R.id.talk_groupmodel_name).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof MixGroupSetNameActivity, 5000));
        ((TextView) host.top().findViewById(R.id.et_group_name)).setText("项目讨论");
        host.top().findViewById(R.id.text_right_btn).performClick();
        assertTrue(host.runUntil(() -> host.top() == info, 10000));
        assertEquals("项目讨论", ((TextView) info.findViewById(R.id.groupmodel_name)).getText().toString());
        assertTrue(lisi.gets("processtype=\"mod\"", "groupname=\"项目讨论\""));
        assertTrue(wangwu.gets("processtype=\"mod\"", "groupname=\"项目讨论\""));

        // a text in the group's chat reaches both others
        info.findViewById(R.id.text_left_btn).performClick();
        assertTrue(host.runUntil(() -> host.top() == chat, 5000));
        ((TextView) chat.findViewById(R.id.msg_et)).setText("大家好");
        chat.findViewById(R.id.bt_send_message).performClick();
        assertTrue(lisi.gets("type=\"groupchat\"", "大家好"));
        assertTrue(wangwu.gets("type=\"groupchat\"", "大家好"));
    }

    private void openList() {
        host.top().findViewById(R.id.main_tab_contact).performClick();
        host.runUntil(() -> false, 300);
        host.current().findViewById(R.id.rl_goto_mixgroup).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof MixGroupListActivity, 5000));
    }

    /**
     * Runs the app for a while. The app's database helpers close the shared database after each
     * query, so the test reads it only when the app's threads are done, never while they work.
     */
    private void settle(long millis) {
        host.runUntil(() -> false, millis);
    }

    private void openChooser() {
        host.top().findViewById(R.id.text_right_btn).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ChoosePeopleActivity, 5000));
    }

    private Button ok() {
        return (Button) host.top().findViewById(R.id.choose_people_bt_ok);
    }

    private int members(String groupId) {
        return new UserDB(host.top()).getUsersAndSortList(3, groupId, true, null).size();
    }

    private static int listed(Activity list) {
        AbsListView view = ((LZPullToRefreshListView) list.findViewById(R.id.mix_groupmodel_list)).getRefreshableView();
        return view.getAdapter().getCount() - 1; // less the search header
    }

    private static String picked() {
        return new java.util.TreeSet<>(ChoosePeopleActivity.getActivityInstance().getCheckedUserModelMaps().keySet()).toString();
    }

    private static Predicate<Object> user(String userId) {
        return item -> item instanceof UserModel && userId.equals(((UserModel) item).getUserID());
    }

    private AbsListView list(int id) {
        View view = host.top().findViewById(id);
        return view instanceof LZPullToRefreshListView ? ((LZPullToRefreshListView) view).getRefreshableView()
                : ((LZPullToRefreshExpandableListView) view).getRefreshableView();
    }

    /** A page of the chooser, opened from the header of its groups tab. */
    private void openPage(int entry, Class<? extends Activity> page) {
        list(R.id.choose_people_group_expandablelistview).getChildAt(0).findViewById(entry).performClick();
        host.step();
        assertTrue(page.isInstance(host.top()));
    }

    private void back() {
        host.top().findViewById(R.id.text_left_btn).performClick();
        host.step();
    }

    /** The row of the first item that matches, as the user sees it on the screen. */
    private View row(int listId, Predicate<Object> item) {
        host.step();
        AbsListView list = list(listId);
        for (int i = 0; i < list.getCount(); i++) {
            if (item.test(list.getItemAtPosition(i))) {
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        fail("no such row");
        return null;
    }

    /** The user taps the row of the first item that matches. */
    private void tap(int listId, Predicate<Object> item) {
        View row = row(listId, item);
        AbsListView list = list(listId);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.step();
    }

    /**
     * Another user of the same server, on a plain socket: a second Smack connection would share the
     * app's one LZIQ provider, which parses for one connection at a time, as on a phone.
     */
    private class Member {
        final Socket socket;
        final String userId;
        final StringBuffer got = new StringBuffer();
        private int seen;

        Member(String name, String userId) throws Exception {
            this.userId = userId;
            socket = new Socket("127.0.0.1", port);
            Thread reader = new Thread(() -> {
                try {
                    Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
                    char[] buffer = new char[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        got.append(buffer, 0, n);
                    }
                } catch (IOException closed) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            String open = "<stream:stream to='127.0.0.1' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
            write(open);
            await("</stream:features>");
            write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + Base64.getEncoder()
                    .encodeToString(("\u0000" + name + "\u0000123456").getBytes(StandardCharsets.UTF_8)) + "</auth>");
            await("<success");
            write(open);
            await("</stream:features>");
            write("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>android</resource></bind></iq>");
            await("</bind>");
        }

        void write(String xml) throws IOException {
            socket.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
        }

        private void await(String text) {
            assertTrue(text, host.runUntil(() -> got.indexOf(text, seen) >= 0, 5000));
            seen = got.indexOf(text, seen) + text.length();
        }

        /** Sends an lzmixgroup request of the processtype with the attributes, as the app does. */
        void send(String processType, String... attributes) throws IOException {
            StringBuilder iq = new StringBuilder("<iq type='set' id='" + processType + "'><lziq type='set' lztype='lzmixgroup' processtype='")
                    .append(processType).append("' userid='").append(userId).append("'");
            for (int i = 0; i < attributes.length; i += 2) {
                iq.append(' ').append(attributes[i]).append("='").append(attributes[i + 1]).append("'");
            }
            write(iq.append("/></iq>").toString());
        }

        /** Whether a stanza with all the parts comes within a few seconds. */
        boolean gets(String... parts) {
            return host.runUntil(() -> Arrays.stream(got.toString().split("(?=<iq |<message )"))
                    .anyMatch(stanza -> Arrays.stream(parts).allMatch(stanza::contains)), 5000);
        }
    }
}
