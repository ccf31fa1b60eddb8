/*
 * Checks location check-in from the OA tab against a fresh IM server on a free port. The location
 * used comes from the amap system properties set before login, as the assertions compare the shown
 * text with them. Check-ins are made at the location itself and at a chosen nearby place, then
 * read back from history and its details. The other tests cover a failed location and a place
 * search with no results. openCheckIn opens the screen through the OA menu, submit taps submit and
 * waits for the screen to close, and waitFor polls until a given screen class is on top.
 */
package com.obrobex.im.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.AppHost;
import com.obrobex.im.R;
import com.obrobex.im.common.ImSmack;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.view.LZPullToRefreshListView;

import imserver.ImServer;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Location check-in from the OA tab, with the AMap stand-in's location and places, against the IM server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocationCheckInActivityTest {
    private ImServer server;
    private AppHost host;

    @Before
    public void startServerAndApp() throws Exception {
        server = new ImServer();
        // Port 0 lets the system choose a free port, which start returns for the login below.
        int port = server.start(0);
        ImSmack.imSmack = null; // a new process: Robolectric keeps static fields from test to test
        System.setProperty("amap.latitude", "39.915");
        System.setProperty("amap.longitude", "116.404");
        System.setProperty("amap.address", "北京市东城区示例路1号");
        host = new AppHost();
        // Logs in as zhangsan against the server just started.
        assertTrue(host.logIn("zhangsan", "123456", "127.0.0.1:" + port));
    }

    @After
    public void stopServer() {
        server.stop();
        LZImApplication.mSpUtil = null; // the next test's app has its own preferences
        // The amap properties are cleared after each test, so a value changed inside one test does
        // not reach the next.
        System.clearProperty("amap.latitude");
        System.clearProperty("amap.longitude");
        System.clearProperty("amap.address");
    }

    @Test
    public void checkInsAtTheLocationAndAtANearbyPlaceListInHistory() {
        // at the location, with a remark
        Activity checkIn = openCheckIn();
        assertTrue(host.runUntil(() -> "北京市东城区示例路1号".equals(text(checkIn, R.id.location_edit_remark_position)), 10000));
        // The coordinate is shown longitude first, then latitude, inside parentheses.
        assertEquals("(116.404,39.915)", text(checkIn, R.id.location_edit_remark_position_coordinate));
        ((TextView) checkIn.findViewById(R.id.location_edit_remark_info)).setText("拜访客户");
        // The history shows times only to the minute, so the lower bound is rounded down the same
        // way. A current time of 10:15:42 is formatted as "…10:15" and parsed back with ":00" as
        // 10:15:00.
        Date before = LZDateUtil.str2Date(LZDateUtil.date2Str(LZDataManager.GetCurrentDateTime(), "yyyy-MM-dd HH:mm") + ":00");
        submit(checkIn);

        // at the second nearest place that the map offers
        Activity again = openCheckIn();
        // The submit button becomes visible only once a location is in, so waiting for it waits
        // for the fix.
        assertTrue(host.runUntil(() -> again.findViewById(R.id.location_edit_remark_submit).getVisibility() == View.VISIBLE, 10000));
        again.findViewById(R.id.location_position_adjustment).performClick();
        Activity map = waitFor(LocationAdjustmentActivity.class);
        ListView places = ((LZPullToRefreshListView) map.findViewById(R.id.location_check_in_pois)).getRefreshableView();
        assertTrue(host.runUntil(() -> places.getChildCount() > 2, 10000));
        assertEquals("示例大厦", text(places.getChildAt(0), R.id.location_check_in_poi_items_title));
        assertEquals("示例饭店", text(places.getChildAt(1), R.id.location_check_in_poi_items_title));
        // Picks the second place in the list.
        places.getChildAt(1).performClick();
        map.findViewById(R.id.text_right_btn).performClick();
        assertTrue(host.runUntil(() -> host.top() == again, 10000));
        // A chosen place is shown as its address followed by the place name in 『』.
        assertEquals("北京市东城区示例路5号『示例饭店』", text(again, R.id.location_edit_remark_position));
        assertEquals("(116.404515,39.915368)", text(again, R.id.location_edit_remark_position_coordinate));
        submit(again);
        // Not rounded: a history time rounded down to the minute can never be later than this.
        Date after = LZDataManager.GetCurrentDateTime();

        // the history, newest first, with place, time and remark; a check-in opens its details
        Activity last = openCheckIn();
        last.findViewById(R.id.text_right_btn).performClick();
        Activity history = waitFor(HistoryLocationsActivity.class);
        ListView list = ((LZPullToRefreshListView) history.findViewById(R.id.locations_history)).getRefreshableView();
        assertTrue(host.runUntil(() -> list.getChildCount() >= 2, 10000));
        // Newest first, so the second check-in is at index 0 and the first one at index 1.
        assertEquals("北京市东城区示例路5号『示例饭店』", text(list.getChildAt(0), R.id.item_location_history_position));
        View first = list.getChildAt(1);
        assertEquals("北京市东城区示例路1号", text(first, R.id.item_location_history_position));
        assertEquals("拜访客户", text(first, R.id.item_location_history_remark));
        // The time shown has minute resolution, so ":00" is appended to parse it.
        Date time = LZDateUtil.str2Date(text(first, R.id.item_location_history_time) + ":00");
        // The first check-in must lie between the two bounds, endpoints included.
        assertTrue(!time.before(before) && !time.after(after));
        first.performClick();
        Activity details = waitFor(HistoryLocationsShowActivity.class);
        assertEquals("北京市东城区示例路1号", text(details, R.id.location_history_item_show_position));
        assertEquals(text(first, R.id.item_location_history_time) + ":00", text(details, R.id.location_history_item_show_time));
        assertEquals("拜访客户", text(details, R.id.location_history_item_show_remark));
    }

    @Test
    public void withNoLocationTheScreenOffersToTryAgainAndNoCheckIn() {
        // An empty latitude makes locating fail.
        System.setProperty("amap.latitude", "");
        Activity checkIn = openCheckIn();
        View error = checkIn.findViewById(R.id.locaiton_check_in_error);
        assertTrue(host.runUntil(() -> error.getVisibility() == View.VISIBLE, 10000));
        assertEquals(checkIn.getString(R.string.location_Positioning_error_msg), text(checkIn, R.id.locaiton_check_in_error));
        assertEquals(View.GONE, checkIn.findViewById(R.id.location_edit_remark_submit).getVisibility());
        // After a failure, neither the submit button nor the location details are shown.
        assertEquals(View.GONE, checkIn.findViewById(R.id.linearlayout_location_info).getVisibility());

        // tapping the message locates again: with a location now, the check-in can go ahead
        System.setProperty("amap.latitude", "39.915");
        // Latitude is set back before the tap, so the second attempt succeeds.
        error.performClick();
        assertTrue(host.runUntil(() -> checkIn.findViewById(R.id.location_edit_remark_submit).getVisibility() == View.VISIBLE, 10000));
        assertEquals("北京市东城区示例路1号", text(checkIn, R.id.location_edit_remark_position));
    }

    @Test
    public void withNoPlaceNearTheAdjustmentOffersToTryAgainAndDropsAnAnswerAfterClosing() {
        System.setProperty("amap.latitude", "40.1"); // kilometres from every place that the map knows
        try {
            Activity checkIn = openCheckIn();
            assertTrue(host.runUntil(() -> checkIn.findViewById(R.id.location_edit_remark_submit).getVisibility() == View.VISIBLE, 10000));
            checkIn.findViewById(R.id.location_position_adjustment).performClick();
            Activity map = waitFor(LocationAdjustmentActivity.class);
            View error = map.findViewById(R.id.sign_map_error_image_show);
            View loading = map.findViewById(R.id.location_check_in_pois_loading);
            // host.describe() is the failure message, so a timeout reports the host's state.
            assertTrue(host.describe(), host.runUntil(() -> error.getVisibility() == View.VISIBLE, 10000));
            assertEquals(map.getString(R.string.location_Adjustment_error_msg), text(map, R.id.sign_map_error_image_show));
            assertEquals(View.GONE, loading.getVisibility());

            // trying again, then going back before the search answers: the late answer is dropped
            error.performClick();
            // The tap shows the loading view right away, before the search has answered.
            assertEquals(View.VISIBLE, loading.getVisibility());
            map.findViewById(R.id.text_left_btn).performClick();
            Instrumentation device = new Instrumentation(); // closes the screen without running the main looper
            device.callActivityOnPause(map);
            device.callActivityOnStop(map);
            device.callActivityOnDestroy(map);
            // Queued main-thread work runs only after the screen is destroyed, so a late search
            // answer reaches a destroyed screen. The test passes when nothing throws and the
            // screen stays destroyed.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(map.isDestroyed());
        } finally {
            // Restored even when an assertion above fails.
            System.setProperty("amap.latitude", "39.915");
        }
    }

    /** Taps the OA tab's check-in entry. */
    private Activity openCheckIn() {
        host.top().findViewById(R.id.main_tab_oa).performClick();
        host.step();
        ListView menus = ((LZPullToRefreshListView) host.current().findViewById(R.id.oa_main_listview)).getRefreshableView();
        String name = menus.getContext().getString(R.string.location_check_in);
        View[] entry = new View[1];
        // The menu rows are searched until one shows the check-in name. The array lets the lambda
        // hand the row out, and when several rows match the last one is kept.
        assertTrue(host.runUntil(() -> {
            for (int i = 0; i < menus.getChildCount(); i++) {
                TextView menu = menus.getChildAt(i).findViewById(R.id.oa_item_menuname);
                if (menu != null && name.equals(menu.getText().toString())) {
                    entry[0] = menus.getChildAt(i);
                }
            }
            return entry[0] != null;
        }, 10000));
        entry[0].findViewById(R.id.oa_item_layout).performClick();
        return waitFor(LocationCheckInActivity.class);
    }

    /** Checks in; the screen closes when the server has stored it. */
    private void submit(Activity checkIn) {
        checkIn.findViewById(R.id.location_edit_remark_submit).performClick();
        assertTrue(host.runUntil(checkIn::isDestroyed, 10000));
    }

    private <T extends Activity> T waitFor(Class<T> type) {
        // On timeout the message names the expected screen class, followed by the host's state.
        assertTrue(type.getSimpleName() + "\n" + host.describe(), host.runUntil(() -> type.isInstance(host.top()), 10000));
        return type.cast(host.top());
    }

    private static String text(Activity activity, int id) {
        // Searches the activity's whole window, so any view in its layout can be read.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        // Throws if the id is absent or the view is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
