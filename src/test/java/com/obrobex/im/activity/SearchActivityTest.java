/*
 * Checks the search screen reached from the all-contacts header, with zhangsan logged in and no
 * extra users on the server. A keyword is typed and the app runs 300 ms so the results follow the
 * text. "zzz" must leave the list empty and show the empty-result text; "li" must list only 李四,
 * and tapping that row opens the contact's profile.
 */
package com.obrobex.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.activity.contact.ChatUserContactInfoActivity;
import com.obrobex.im.activity.contact.ContactActivity;
import com.obrobex.im.activity.contact.ContactTestSupport;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.view.LZPullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Rule
    public final ContactTestSupport app = new ContactTestSupport("");

    @Test
    public void aSearchByPartOfANameFindsTheContactAndANameMatchingNothingShowsAnEmptyResult() {
        ContactActivity contacts = app.contacts();
        // The search button lives in the all-contacts fragment's header, so that view is switched
        // on first.
        contacts.findViewById(R.id.bt_all).performClick();
        app.settle(300);
        contacts.getContactAllFragment().getContactAllHeaderView().findViewById(R.id.search).performClick();
        app.settle(1000);
        Activity search = app.host.top();
        assertTrue(search instanceof SearchActivity);
        ListView results = ((LZPullToRefreshListView) search.findViewById(R.id.search_result_list)).getRefreshableView();
        TextView noResult = (TextView) search.findViewById(R.id.no_result);

        ((TextView) search.findViewById(R.id.et_search_keyword)).setText("zzz");
        app.settle(300);
        assertEquals(View.VISIBLE, noResult.getVisibility());
        assertEquals(search.getString(R.string.public_search_empty_result), noResult.getText().toString());
        // Counts the rows of the inner ListView, not of the pull-to-refresh wrapper.
        assertEquals(0, results.getCount());

        ((TextView) search.findViewById(R.id.et_search_keyword)).setText("li");
        app.settle(300);
        assertEquals(View.GONE, noResult.getVisibility());
        assertEquals(1, results.getCount());
        assertEquals("李四", ((UserModel) results.getItemAtPosition(0)).getUserName());

        // With a single result, child 0 is the row for position 0.
        results.performItemClick(results.getChildAt(0), 0, 0);
        app.settle(1500);
        assertTrue(app.host.top() instanceof ChatUserContactInfoActivity);
    }
}
