package com.obrobex.im.activity.contact.mixgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;

import com.obrobex.im.AppHost;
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
import com.obrobex.im.common.ImSmack;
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

/**
 * Discussion groups with three users against the IM server stand-in: zhangsan in the app, lisi and
 * wangwu as plain XMPP clients of the same server.
 */
@RunWith(RobolectricTestRunner.class)
public class MixGroupTest {
    private ImServer server;
    private int port;
    private AppHost host;
    private Member lisi, wangwu;

    @Before
    public void logIn() throws Exception {
        server = new ImServer();
        port = server.start(0);
        ImSmack.imSmack = null; // a new process: Robolectric keeps static fields from test to test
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
        host.top().findViewById(R.id.main_tab_contact).performClick();
        host.runUntil(() -> false, 300);
        host.current().findViewById(R.id.rl_goto_mixgroup).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof MixGroupListActivity, 5000));
        Activity list = host.top();

        // nobody picked: the OK button can't be tapped, and a result without people starts nothing
        openChooser();
        Button ok = (Button) host.top().findViewById(R.id.choose_people_bt_ok);
        assertFalse(ok.isClickable());
        ok.performClick();
        host.runUntil(() -> false, 500);
        assertSame(list, host.top());
        assertFalse(lisi.gets("processtype=\"add\""));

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

        // the organisation: a department, then all its users
        headerOf(R.id.choose_people_group_expandablelistview).findViewById(R.id.choose_people_by_org).performClick();
        host.step();
        assertTrue(host.top() instanceof ChoosePeopleByOrgActivity);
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
        host.top().findViewById(R.id.text_left_btn).performClick();
        host.step();

        // a public group's members
        headerOf(R.id.choose_people_group_expandablelistview).findViewById(R.id.choose_people_by_publicgroup).performClick();
        host.step();
        assertTrue(host.top() instanceof ChoosePeopleByPublicGroupActivity);
        tap(R.id.choose_people_public_group_listview, item -> item instanceof PublicGroupModel);
        assertTrue(host.top() instanceof ChoosePeopleListUserModelActivity);
        tap(R.id.choose_people_listusermodel_listview, user("U002"));
        assertEquals("[U003]", picked());
        tap(R.id.choose_people_listusermodel_listview, user("U001")); // myself: can't be picked
        assertEquals("[U003]", picked());
        host.top().findViewById(R.id.text_left_btn).performClick();
        host.step();
        host.top().findViewById(R.id.text_left_btn).performClick();
        host.step();

        // a discussion group's members, and OK there ends the choice
        headerOf(R.id.choose_people_group_expandablelistview).findViewById(R.id.choose_people_by_mixgroup).performClick();
        host.step();
        assertTrue(host.top() instanceof ChoosePeopleByMixGroupActivity);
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
        assertTrue(host.runUntil(() -> host.top() == list && listed(list) == 2, 3000));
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

    private View headerOf(int listId) {
        return list(listId).getChildAt(0);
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
