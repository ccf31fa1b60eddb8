/*
 * Takes one of zhangsan's own groups through the edit screens. It is created as "Friends" after an
 * empty name is refused, renamed to "Best friends" across a pause and resume, and given 王五 through
 * the add-contact flow with the people chooser's answer faked; finally it is deleted. After each
 * stage the contacts tab's group view is read, and read again after logging out and back in.
 * groupsTab renders the groups as "name: ids; ", so one string comparison covers names, order and
 * members.
 */
package com.obrobex.im.activity.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.AppHost;
import com.obrobex.im.R;
import com.obrobex.im.activity.LoginActivity;
import com.obrobex.im.activity.MainActivity;
import com.obrobex.im.activity.contact.add.ContactAddSelectGroupActivity;
import com.obrobex.im.activity.contact.edit.ContactEditUserGroupActivity;
import com.obrobex.im.activity.contact.edit.ContactEditUserGroupManageActivity;
import com.obrobex.im.bean.UserGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.view.LZPullToRefreshExpandableListView;
import com.obrobex.im.view.LZPullToRefreshListView;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My groups: create, rename, add a member, delete, each kept by the server. */
@RunWith(RobolectricTestRunner.class)
public class MyGroupsTest {
    @Rule
    public final ContactTestSupport app = new ContactTestSupport("");

    /** The user's groups as the contacts tab shows them: "name: member ids". */
    private String groupsTab() {
        // Each call opens the contacts tab afresh and switches it to the group view.
        ContactActivity contacts = app.contacts();
        contacts.findViewById(R.id.bt_group).performClick();
        app.settle(500);
        ExpandableListView list = ((LZPullToRefreshExpandableListView) contacts
                .findViewById(R.id.contact_main_groupfragment_listview)).getRefreshableView();
        StringBuilder groups = new StringBuilder();
        // Reads the groups through the adapter rather than the rows, so collapsed groups and their
        // members count as well.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            UserGroupModel group = (UserGroupModel) list.getExpandableListAdapter().getGroup(g);
            groups.append(group.getGroupName()).append(':');
            for (UserModel user : group.getUserList()) {
                groups.append(' ').append(user.getUserID());
            }
            groups.append("; ");
        }
        return groups.toString();
    }

    private static void tapGroup(Activity screen, int listId, String name) {
        ListView list = ((LZPullToRefreshListView) screen.findViewById(listId)).getRefreshableView();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof UserGroupModel && ((UserGroupModel) item).getGroupName().equals(name)) {
                // The row view is found relative to the first visible position, and the id passed
                // is the position itself.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** The user logs out in the settings and logs in again. */
    private void logInAgain() {
        AppHost host = app.host;
        host.top().findViewById(R.id.main_tab_setting).performClick();
        app.settle(300);
        // Exit in the settings opens a dialog, and the item labelled with set_exit_im logs the
        // user out.
        host.current().findViewById(R.id.exit_settings).performClick();
        app.settle(300);
        assertTrue(host.tapDialogItem(host.current().getString(R.string.set_exit_im)));
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, 10000));
        Activity login = host.top();
        ((TextView) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 30000));
        app.settle(1500);
    }

    @Test
    public void aGroupCreatedRenamedGivenAMemberAndDeletedStaysSoAfterLoggingInAgain() {
        AppHost host = app.host;
        app.contacts().findViewById(R.id.text_left_btn).performClick(); // Edit: my groups
        app.settle(500);
        Activity manage = host.top();
        assertTrue(manage instanceof ContactEditUserGroupManageActivity);

        manage.findViewById(R.id.contact_adduser_newcreate_group).performClick();
        app.settle(500);
        Activity create = host.top();
        create.findViewById(R.id.text_right_btn).performClick(); // an empty name is refused
        app.settle(1500);
        // After 1.5 s the create screen is still on top, which shows the empty name was refused.
        assertSame(create, host.top());
        ((TextView) create.findViewById(R.id.contact_adduser_create_groupname_et)).setText("Friends");
        app.settle(300);
        create.findViewById(R.id.text_right_btn).performClick();
        // This wait is not asserted; the tapGroup call that follows fails if "Friends" was not
        // saved.
        host.runUntil(() -> host.top() == manage, 5000);

        tapGroup(manage, R.id.groupmodel_admin_list, "Friends");
        app.settle(500);
        Activity edit = host.top();
        assertTrue(edit instanceof ContactEditUserGroupActivity);
        ((TextView) edit.findViewById(R.id.contact_edit_usergroupname)).setText("Best friends");
        app.settle(300);
        Instrumentation instrumentation = new Instrumentation(); // the user looks at another app and comes back
        instrumentation.callActivityOnPause(edit);
        instrumentation.callActivityOnResume(edit);
        // The rename is saved after the resume, so the typed name must have survived the pause.
        edit.findViewById(R.id.text_right_btn).performClick();
        host.runUntil(() -> host.top() == manage, 5000);
        // Leaves the group manager and returns to the contacts tab.
        manage.findViewById(R.id.text_left_btn).performClick();
        app.settle(500);

        app.contacts().findViewById(R.id.add_btn).performClick(); // Add: a contact to a group
        app.settle(500);
        host.top().findViewById(R.id.add_friends).performClick();
        host.runUntil(() -> host.top() instanceof ContactAddSelectGroupActivity, 5000);
        Activity select = host.top();
        tapGroup(select, R.id.contact_adduser_for_select_mygrouplistview, "Best friends");
        select.findViewById(R.id.right_btn).performClick();
        // the people chooser answers with 王五 picked
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ArrayList<UserModel> picked = new ArrayList<>();
        picked.add(new UserDB(select).getUserModel("U003"));
        // Delivers RESULT_OK with 王五 in checkedUserModelList, as the chooser would.
        shadowOf(select).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("checkedUserModelList", picked));
        // The select screen closes itself once the result has been handled.
        host.runUntil(() -> select.isDestroyed(), 5000);
        host.top().findViewById(R.id.text_left_btn).performClick();
        app.settle(500);
        // 同事 already holds U002 and U003 from the data file, and the new group holds only U003.
        assertEquals("同事: U002 U003; Best friends: U003; ", groupsTab());

        // After logging in again the groups are read from what the server kept.
        logInAgain();
        assertEquals("同事: U002 U003; Best friends: U003; ", groupsTab());

        app.contacts().findViewById(R.id.text_left_btn).performClick();
        app.settle(500);
        Activity manageAgain = host.top();
        tapGroup(manageAgain, R.id.groupmodel_admin_list, "Best friends");
        app.settle(500);
        host.top().findViewById(R.id.contact_edit_remove_usergroup).performClick();
        app.settle(300);
        // The newest dialog is the delete confirmation, so its OK button is tapped.
        AppHost.dialogs().get(AppHost.dialogs().size() - 1).findViewById(R.id.ok).performClick();
        host.runUntil(() -> host.top() == manageAgain, 5000);
        manageAgain.findViewById(R.id.text_left_btn).performClick();
        app.settle(500);
        assertEquals("同事: U002 U003; ", groupsTab());

        logInAgain();
        // The deleted group stays gone after a fresh login.
        assertEquals("同事: U002 U003; ", groupsTab());
    }
}
