/*
 * A Robolectric test that puts a pull-to-refresh list of three items into a bare activity and lays
 * it out at 480 by 800. It then sends a touch down, a drag and a release through
 * dispatchTouchEvent. It checks that the pull-down listener is handed this same view, and that the
 * view reports refreshing until onPullDownRefreshComplete is called.
 */
package com.obrobex.im.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obrobex.im.view.refresh.PullToRefreshBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LZPullToRefreshListViewTest {

    @Test
    public void pullingPastTheHeaderAndReleasingRefreshesUntilComplete() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LZPullToRefreshListView pullView = new LZPullToRefreshListView(activity);
        pullView.getRefreshableView().setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
        pullView.setPullRefreshEnabled(true);
        // A one-element array lets the anonymous listener record the view it was called with; the
        // slot stays null if the listener never fires.
        final PullToRefreshBase<?>[] refreshed = new PullToRefreshBase<?>[1];
        pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshed[0] = refreshView;
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        activity.setContentView(pullView);
        // Two measure and layout passes run before the header height is read, and that height must
        // be positive because the drag distances below are multiples of it.
        layout(pullView);
        layout(pullView);
        assertTrue(pullView.getHeaderHeight() > 0);

        // With a 100 px header, the finger goes down at y 100, moves to 140, then jumps to 440
        // (140 + 3 × 100) and lifts there, far beyond the header's height.
        touch(pullView, MotionEvent.ACTION_DOWN, 100);
        touch(pullView, MotionEvent.ACTION_MOVE, 140);
        touch(pullView, MotionEvent.ACTION_MOVE, 140 + pullView.getHeaderHeight() * 3);
        touch(pullView, MotionEvent.ACTION_UP, 140 + pullView.getHeaderHeight() * 3);

        assertSame(pullView, refreshed[0]);
        assertTrue(pullView.isPullRefreshing());
        pullView.onPullDownRefreshComplete();
        assertFalse(pullView.isPullRefreshing());
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, x stays at 100 and the meta state is 0, so only
        // the action and y vary between calls.
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        view.dispatchTouchEvent(event);
        // The event is returned to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }
}
