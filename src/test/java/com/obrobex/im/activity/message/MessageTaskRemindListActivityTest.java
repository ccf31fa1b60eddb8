/*
 * Exercises the task and reminder screens end to end under Robolectric against a local ImServer,
 * driving the app through AppHost as a user would. The first test logs in, watches the task row's
 * unread count in the messages list, has the server push a task while another app is reported in
 * front, then opens, reads and deletes tasks, and finally logs out and in to check that both
 * changes persist. The second test opens the task list for a user with no tasks and waits for an
 * empty list. Setup and teardown rebuild the server, host and static state for every test so
 * sessions don't leak between them. Rows are found by matching TextView text among the list's
 * laid-out children.
 */
package com.obrobex.im.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.AppHost;
import com.obrobex.im.R;
import com.obrobex.im.activity.LoginActivity;
import com.obrobex.im.activity.MainActivity;
import com.obrobex.im.activity.oa.OAWebViewActivity;
import com.obrobex.im.common.ImSmack;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.view.LZPullToRefreshListView;
import com.obrobex.im.view.refresh.ILoadingLayout;

import imserver.ImServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

/** Tasks and reminders of a logged-in user, from the messages tab, against the IM server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageTaskRemindListActivityTest {
    private ImServer server;
    private int port;
    private AppHost host;

    @Before
    public void startServerAndApp() throws Exception {
        server = new ImServer();
        // Starting on port 0 and keeping the returned port means every address below uses whatever
        // port the server reports.
        port = server.start(0);
        ImSmack.imSmack = null; // a new process: Robolectric keeps static fields from test to test
        host = new AppHost();
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared together with ImSmack.imSmack in setup so that nothing static from one test's
        // login reaches the next.
        LZImApplication.mSpUtil = null; // the next test's app has its own preferences
    }

    @Test
    public void newTaskIsCountedAndReadOrDeletedTasksStaySoAfterLoggingInAgain() throws Exception {
        assertTrue(host.logIn("zhangsan", "123456", "127.0.0.1:" + port));
        ListView recent = list(host.current(), R.id.message_main_listview);
        // This user starts with two unread tasks on the server, so the tasks row shows "2" once
        // the list has loaded.
        assertTrue(host.runUntil(() -> "2".equals(text(tasksRow(recent), R.id.message_item_count_text)), 10000));

        // a task that the server sends now is the newest one, counted in the messages tab, and
        // notified while another app is in front
        ShadowActivityManager tasksInFront = shadowOf((ActivityManager) ReflectionHelpers.getField(
                ReflectionHelpers.getField(host.current(), "imService"), "mActivityManager"));
        // The service reads running tasks through its own ActivityManager, reached by reflection
        // through the activity's imService field; a top activity from another package makes the
        // app look as if it is in the background.
        ActivityManager.RunningTaskInfo otherApp = new ActivityManager.RunningTaskInfo();
        otherApp.topActivity = new ComponentName("com.example.other", "com.example.other.Home");
        tasksInFront.setTasks(Collections.singletonList(otherApp));
        // The task's title, description and page path are checked below in the row, the
        // notification and the task list.
        server.pushTask("U001", 0, "新任务", "请处理新任务", "/oa/notice.html");
        // Two unread tasks plus the pushed one give "3".
        assertTrue(host.runUntil(() -> "3".equals(text(tasksRow(recent), R.id.message_item_count_text)), 10000));
        // The row's description shows the newest task, so it ends with the pushed title.
        assertTrue(text(tasksRow(recent), R.id.message_item_descript_text).endsWith("新任务"));
        NotificationManager notifications = (NotificationManager) host.top().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 1 and may arrive after the count, so it is polled
        // for separately.
        assertTrue(host.runUntil(() -> shadowOf(notifications).getNotification(1) != null, 10000));
        assertEquals("新任务", shadowOf(notifications).getNotification(1).tickerText.toString());
        // With no running tasks reported, later steps no longer run as if another app were in
        // front.
        tasksInFront.setTasks(Collections.emptyList());

        ListView tasks = openTasks(recent);
        // The newest task comes first, followed by the two tasks the server held at login.
        assertTrue(host.runUntil(() -> titles(tasks).equals(Arrays.asList("新任务", "阅读通知", "审批请假申请")), 10000));
        assertEquals("请处理新任务", text(row(tasks, R.id.message_task_item_title_text, "新任务"), R.id.message_taks_item_descript_text));

        // opening a task shows it, marks it read and opens its page
        click(tasks, "审批请假申请");
        Activity show = waitFor(MessageTaskRemindShowActivity.class);
        View shown = show.getWindow().getDecorView();
        assertEquals("审批请假申请", text(shown, R.id.message_task_show_title));
        assertEquals("Li Si", text(shown, R.id.message_task_show_sendername));
        assertEquals("2015-01-07", text(shown, R.id.message_task_show_publictime));
        assertEquals("李四提交了请假申请，请审批。", text(shown, R.id.message_task_show_content));
        // The right button of the show screen opens the task's page in OAWebViewActivity.
        show.findViewById(R.id.text_right_btn).performClick();
        Intent page = waitFor(OAWebViewActivity.class).getIntent();
        // The page address is built from the server's HTTP port plus the task's path, so it must
        // match exactly.
        assertEquals("http://127.0.0.1:" + server.getHttpPort() + "/oa/leave.html", page.getStringExtra("url"));
        // Closing the web page returns to the show screen, whose left button then goes back to the
        // list.
        host.top().finish();
        waitFor(MessageTaskRemindShowActivity.class).findViewById(R.id.text_left_btn).performClick();
        waitFor(MessageTaskRemindListActivity.class);
        // The read indicator is hidden only after the list has been refreshed, hence the wait.
        assertTrue(host.runUntil(() -> !unread(tasks, "审批请假申请"), 10000));

        // a long press deletes a task
        View row = row(tasks, R.id.message_task_item_title_text, "阅读通知");
        int position = tasks.getPositionForView(row);
        // The long-click listener is called directly, passing the row's position as both position
        // and id.
        tasks.getOnItemLongClickListener().onItemLongClick(tasks, row, position, position);
        // The confirmation dialog is the last one the host recorded.
        Dialog confirm = AppHost.dialogs().get(AppHost.dialogs().size() - 1);
        confirm.findViewById(R.id.ok).performClick();
        assertTrue(host.runUntil(() -> titles(tasks).equals(Arrays.asList("新任务", "审批请假申请")), 10000));

        // log out, log in again: the deleted task is gone, the read one is still read
        host.top().finish();
        host.step();
        host.top().findViewById(R.id.main_tab_setting).performClick();
        host.step();
        host.current().findViewById(R.id.exit_settings).performClick();
        // The exit label doubles as the failure message when no dialog item with that text exists.
        assertTrue(host.current().getString(R.string.set_exit_im), host.tapDialogItem(host.current().getString(R.string.set_exit_im)));
        Activity login = waitFor(LoginActivity.class);
        ((TextView) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        waitFor(MainActivity.class).findViewById(R.id.main_tab_message).performClick();
        host.step();
        ListView recentAgain = list(host.current(), R.id.message_main_listview);
        // After logging in again only the pushed task is unread: the read one no longer counts and
        // the deleted one is gone, giving "1".
        assertTrue(host.runUntil(() -> "1".equals(text(tasksRow(recentAgain), R.id.message_item_count_text)), 10000));
        ListView tasksAgain = openTasks(recentAgain);
        assertTrue(host.runUntil(() -> titles(tasksAgain).equals(Arrays.asList("新任务", "审批请假申请")), 10000));
        assertTrue(unread(tasksAgain, "新任务"));
        // The read state outlives the logout, so it is not just kept in the list's memory.
        assertTrue(!unread(tasksAgain, "审批请假申请"));
    }

    @Test
    public void userWithNoTasksSeesAnEmptyList() {
        assertTrue(host.logIn("wangwu", "123456", "127.0.0.1:" + port));
        // The list is started directly with the same Task_Type extra it is given elsewhere,
        // without going through the messages list.
        host.current().startActivity(new Intent(host.current(), MessageTaskRemindListActivity.class).putExtra("Task_Type", "0"));
        LZPullToRefreshListView tasks = waitFor(MessageTaskRemindListActivity.class).findViewById(R.id.message_task_listview);
        // The footer's NO_MORE_DATA state marks that loading has finished; checking the count
        // before that point could see 0 while the list is still loading.
        assertTrue(host.runUntil(() -> tasks.getFooterLoadingLayout().getState() == ILoadingLayout.State.NO_MORE_DATA, 10000));
        // The list's adapter wraps the task adapter because of its header and footer views, so the
        // count is read from the wrapped one.
        assertEquals(0, ((HeaderViewListAdapter) tasks.getRefreshableView().getAdapter()).getWrappedAdapter().getCount());
    }

    /**
     * Clicks the tasks row of the messages list and returns the inner ListView of the task screen
     * that opens.
     */
    private ListView openTasks(ListView recent) {
        click(recent, tasksRow(recent));
        return list(waitFor(MessageTaskRemindListActivity.class), R.id.message_task_listview);
    }

    /**
     * The tasks row is the one whose title equals the message_item_task string, so the lookup
     * follows the app's current language.
     */
    private View tasksRow(ListView recent) {
        return row(recent, R.id.message_item_title_text, recent.getContext().getString(R.string.message_item_task));
    }

    private static ListView list(Activity activity, int id) {
        return ((LZPullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /**
     * Children are visited in screen order, so the result is the visible order of the rows;
     * children without a title view, such as header or footer, give null and are skipped.
     */
    private static List<String> titles(ListView tasks) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tasks.getChildCount(); i++) {
            String title = text(tasks.getChildAt(i), R.id.message_task_item_title_text);
            if (title != null) {
                titles.add(title);
            }
        }
        return titles;
    }

    /**
     * A task is unread while its isreaded view is VISIBLE; throws if no row with that title is
     * laid out.
     */
    private static boolean unread(ListView tasks, String title) {
        return row(tasks, R.id.message_task_item_title_text, title)
                .findViewById(R.id.message_task_item_isreaded).getVisibility() == View.VISIBLE;
    }

    private void click(ListView list, String title) {
        click(list, row(list, R.id.message_task_item_title_text, title));
    }

    private void click(ListView list, View row) {
        // The position comes from the row view itself, so it already counts any header rows.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // One host step lets the click's resulting activity start before the caller looks for it.
        host.step();
    }

    /**
     * Returns null when no laid-out child has that text, for example when the row has scrolled out
     * of view.
     */
    private static View row(ListView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(text(list.getChildAt(i), id))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Null-safe at both steps: a null view or a view without that id gives null instead of
     * throwing.
     */
    private static String text(View view, int id) {
        TextView text = view == null ? null : (TextView) view.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    private <T extends Activity> T waitFor(Class<T> type) {
        // On timeout the failure message names the expected activity and adds the host's
        // description of its current state.
        assertTrue(type.getSimpleName() + "\n" + host.describe(), host.runUntil(() -> type.isInstance(host.top()), 10000));
        return type.cast(host.top());
    }
}
