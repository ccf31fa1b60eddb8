/*
 * Walks from the contacts screen into the organisation screen and checks both of its views against
 * fixed expected strings. The test taps the all tab and then the organisation entry, calling
 * app.settle after each tap before it reads anything. It then flattens the expandable list's
 * groups and their children into one string and compares it whole. Last, it switches to the
 * all-users tab and compares the user names in list order. The ContactTestSupport rule supplies
 * the contacts activity, the settle calls and the host whose top activity is the screen now shown.
 */
package com.obrobex.im.activity.contact.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.obrobex.im.R;
import com.obrobex.im.activity.contact.ContactActivity;
import com.obrobex.im.activity.contact.ContactTestSupport;
import com.obrobex.im.bean.OrgModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.view.LZPullToRefreshExpandableListView;
import com.obrobex.im.view.LZPullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrgActivityTest {
    @Rule
    public final ContactTestSupport app = new ContactTestSupport("");

    @Test
    public void theOrganisationShowsItsDepartmentsWithTheirUsersAndAllUsers() {
        ContactActivity contacts = app.contacts();
        contacts.findViewById(R.id.bt_all).performClick();
        app.settle(300);
        contacts.findViewById(R.id.rl_goto_organization).performClick();
        // The wait after opening the organisation screen is longer than the one after the tab tap,
        // so the organisation data is in place before the list adapter is read.
        app.settle(2000);
        Activity org = app.host.top();
        assertTrue(org instanceof OrgActivity);

        ExpandableListView orgs = ((LZPullToRefreshExpandableListView) org.findViewById(R.id.show_company_organization)).getRefreshableView();
        ExpandableListAdapter adapter = orgs.getExpandableListAdapter();
        // Each group is written as its name and a colon, then a space and a name for each child,
        // then "; ". A department with no users gives "name:; ", as the first group in the
        // expected value shows.
        StringBuilder tree = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            tree.append(((OrgModel) adapter.getGroup(g)).getOrgName()).append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                tree.append(' ').append(((UserModel) adapter.getChild(g, c)).getUserName());
            }
            tree.append("; ");
        }
        assertEquals("欧博科技:; 研发部: 李四 张三; 市场部: 王五; ", tree.toString());

        org.findViewById(R.id.bt_all).performClick();
        app.settle(1500);
        ListView users = ((LZPullToRefreshListView) org.findViewById(R.id.org_all_show_all_contacts)).getRefreshableView();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < users.getCount(); i++) {
            // Rows whose item is not a UserModel are skipped, so only user names go into the
            // string, each followed by one space.
            if (users.getItemAtPosition(i) instanceof UserModel) {
                all.append(((UserModel) users.getItemAtPosition(i)).getUserName()).append(' ');
            }
        }
        // The order here differs from the department order in the tree, so the all-users list is
        // not built by walking the departments.
        assertEquals("李四 王五 张三 ", all.toString());
    }
}
