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
import com.obrobex.im.ChatPeer;
import com.obrobex.im.R;
import com.obrobex.im.ServerAndApp;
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

import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Discussion groups with three users against the IM server stand-in: zhangsan in the app, lisi and
 * wangwu as plain XMPP clients of the same server.
 */
@RunWith(RobolectricTestRunner.class)
public class MixGroupTest {
    @Rule
    public final ServerAndApp app = new ServerAndApp();
    private AppHost host;
    private ChatPeer lisi, wangwu;

    @Before
    public void logIn() throws Exception {
        host = app.host;
        app.logIn("zhangsan");
        app.settle(2000); // the login data comes in
        assertEquals(3, members("M001"));
        lisi = app.peer("lisi");
        wangwu = app.peer("wangwu");
        // wangwu leaves the discussion group M001 that all three share: everyone else sees him go
        wangwu.write("<iq type='set' id='quit'><lziq type='set' lztype='lzmixgroup' processtype='quit' userid='U003'"
                + " groupid='M001' renamestate='0' groupname='张三、李四'/></iq>");
        assertTrue(gets(lisi, "processtype=\"quit\"", "userid=\"U003\""));
        app.settle(1000);
        assertEquals(2, members("M001"));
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
        host.top().findViewById(R.id.search_view).performClick(); // the group's search lists the matching members
        host.step();
        ((TextView) host.top().findViewById(R.id.et_search_keyword)).setText("li");
        app.settle(300);
        assertEquals(1, list(R.id.search_result_list).getCount());
        host.top().finish();
        host.step();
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
        assertTrue(gets(lisi, "processtype=\"add\"", groupId));
        assertTrue(gets(wangwu, "processtype=\"add\"", groupId));
        app.settle(500);
        assertEquals(3, members(groupId));
        host.top().finish();
        assertTrue(host.describe(), host.runUntil(() -> host.top() == list && listed(list) == 2, 10000));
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
        assertTrue(gets(lisi, "processtype=\"adduser\"", "userid=\"U003\""));
        assertTrue(gets(wangwu, "processtype=\"adduser\"", "groupid=\"M001\""));
        assertTrue(host.runUntil(() -> host.top() == info && grid.getCount() == 4, 15000));

        // a new name
        info.findViewById(R.id.talk_groupmodel_name).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof MixGroupSetNameActivity, 5000));
        ((TextView) host.top().findViewById(R.id.et_group_name)).setText("项目讨论");
        host.top().findViewById(R.id.text_right_btn).performClick();
        assertTrue(host.runUntil(() -> host.top() == info, 10000));
        assertEquals("项目讨论", ((TextView) info.findViewById(R.id.groupmodel_name)).getText().toString());
        assertTrue(gets(lisi, "processtype=\"mod\"", "groupname=\"项目讨论\""));
        assertTrue(gets(wangwu, "processtype=\"mod\"", "groupname=\"项目讨论\""));

        // a text in the group's chat reaches both others
        info.findViewById(R.id.text_left_btn).performClick();
        assertTrue(host.runUntil(() -> host.top() == chat, 5000));
        ((TextView) chat.findViewById(R.id.msg_et)).setText("大家好");
        chat.findViewById(R.id.bt_send_message).performClick();
        assertTrue(gets(lisi, "type=\"groupchat\"", "大家好"));
        assertTrue(gets(wangwu, "type=\"groupchat\"", "大家好"));
    }

    private void openList() {
        host.top().findViewById(R.id.main_tab_contact).performClick();
        host.runUntil(() -> false, 300);
        host.current().findViewById(R.id.rl_goto_mixgroup).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof MixGroupListActivity, 5000));
    }

    /** Whether a stanza with all the parts reaches the other user within a few seconds, while the app runs. */
    private boolean gets(ChatPeer member, String... parts) {
        return host.runUntil(() -> member.got(parts), 5000);
    }

    private void openChooser() {
        host.top().findViewById(R.id.text_right_btn).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ChoosePeopleActivity, 5000));
    }

    private Button ok() {
        return (Button) host.top().findViewById(R.id.choose_people_bt_ok);
    }

    /**
     * The group's members in the app's database. The app's database helpers close the shared database
     * after each query, so the test reads it only when the app's threads are done (app.settle), never
     * while they work.
     */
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
}
