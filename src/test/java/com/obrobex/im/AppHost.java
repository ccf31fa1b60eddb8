package com.obrobex.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The device's part that Robolectric, the app's host, leaves undone: it creates the services of the
 * manifest and hands their binders to bindService, starts the activities and services that the app
 * starts, finishes what the app finishes, shows the activity of a TabActivity's current tab (Robolectric's
 * TabHost only keeps the tab's intent), and lets the main looper's clock follow the real one while the
 * app's threads talk to the server.
 */
public class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Map<String, ActivityController<? extends Activity>>> tabs = new HashMap<>();
    private final Map<Activity, String> shownTab = new HashMap<>();
    private final Map<Activity, Activity> starters = new HashMap<>();
    private long clock = System.currentTimeMillis();
    private int startId;

    public AppHost() throws Exception {
        // as on a device: unbindService does not call onServiceDisconnected (only a dying service does)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(type).create();
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.get().onBind(intent));
            services.put(info.name, service);
        }
    }

    /** Starts the manifest's launcher activity. */
    public Activity launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        step();
        return top();
    }

    /** Starts the app and logs in through the login screen; true when the main screen shows. */
    public boolean logIn(String name, String password, String server) {
        Activity login = launch();
        step();
        ((TextView) login.findViewById(R.id.et_uername)).setText(name);
        ((TextView) login.findViewById(R.id.et_password)).setText(password);
        ((TextView) login.findViewById(R.id.et_server)).setText(server);
        login.findViewById(R.id.login).performClick();
        return runUntil(() -> top() instanceof TabActivity, 30000);
    }

    /** Runs the app until the condition holds or the time is up; returns the condition. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        step();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            step();
        }
        return condition.getAsBoolean();
    }

    /** Runs the app until the top activity is of the type; it, or null when it does not come. */
    public <T extends Activity> T waitFor(Class<T> type) {
        return runUntil(() -> type.isInstance(top()), 10000) ? type.cast(top()) : null;
    }

    /** Runs the app until a list dialog (LZDialog's) shows an item with the text, and taps it; false if none came. */
    public boolean tapDialogItem(String text) {
        boolean[] tapped = new boolean[1];
        return runUntil(() -> tapped[0] || (tapped[0] = clickDialogItem(text)), 10000);
    }

    private static boolean clickDialogItem(String text) {
        for (Dialog dialog : dialogs()) {
            ViewGroup items = (ViewGroup) dialog.findViewById(R.id.dialog_exit_im);
            for (int i = 0; items != null && i < items.getChildCount(); i++) {
                View item = items.getChildAt(i);
                if (item instanceof TextView && text.equals(((TextView) item).getText().toString())) {
                    return item.performClick();
                }
            }
        }
        return false;
    }

    /** The activity the user sees: the top one, or the current tab's activity inside a TabActivity. */
    public Activity current() {
        Activity top = top();
        if (top instanceof TabActivity) {
            ActivityController<? extends Activity> tab = tabOf(top).get(shownTab.get(top));
            return tab == null ? top : tab.get();
        }
        return top;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Every dialog on the screen. */
    public static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                shown.add(d);
            }
        }
        return shown;
    }

    /** What the user sees: the activity (and its current tab) with its visible texts, then the dialogs. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        if (top == null) {
            return "(no activity)\n";
        }
        out.append("Screen: ").append(top.getClass().getSimpleName());
        if (current() != top) {
            out.append(" / tab ").append(shownTab.get(top)).append(": ").append(current().getClass().getSimpleName());
        }
        out.append('\n');
        texts(top.getWindow().getDecorView(), out);
        if (current() != top) {
            texts(current().getWindow().getDecorView(), out);
        }
        for (Dialog d : dialogs()) {
            out.append("Dialog:\n");
            texts(d.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                out.append("  ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** One turn: the main looper catches up with the real clock, then started and finished components. */
    public void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                ServiceController<? extends Service> controller = services.get(service.getComponent().getClassName());
                if (controller != null) {
                    controller.withIntent(service).startCommand(0, ++startId);
                }
            }
            Intent activity;
            while ((activity = shadowOf(app).getNextStartedActivity()) != null) {
                start(activity);
                changed = true;
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
                if (controller.get().isFinishing()) {
                    boolean wasTop = controller.get() == top();
                    for (ActivityController<? extends Activity> tab : tabOf(controller.get()).values()) {
                        tab.pause().stop().destroy();
                    }
                    controller.pause().stop().destroy();
                    stack.remove(controller);
                    Activity finished = controller.get(), starter = starters.remove(finished);
                    try { // the result goes back to the activity that started it for one, also from below the top
                        shadowOf(starter).receiveResult(finished.getIntent(),
                                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                    } catch (NullPointerException notStartedForResult) {
                    }
                    if (wasTop && !stack.isEmpty()) {
                        for (ActivityController<? extends Activity> uncovered : screen(stack.get(stack.size() - 1))) {
                            uncovered.restart().resume();
                        }
                    }
                    changed = true;
                }
            }
            Activity top = top();
            if (top instanceof TabActivity) {
                changed |= showTab((TabActivity) top);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void start(Intent intent) {
        if (intent.getComponent() == null) {
            return; // another app's screen (a viewer, the camera): not this app's to run
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty() && !top().isFinishing()) {
                for (ActivityController<? extends Activity> covered : screen(stack.get(stack.size() - 1))) {
                    covered.pause().stop();
                }
            }
            Activity starter = current();
            stack.add(Robolectric.buildActivity(type, intent).setup());
            starters.put(top(), starter);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity and the activity of its shown tab. */
    private List<ActivityController<? extends Activity>> screen(ActivityController<? extends Activity> controller) {
        List<ActivityController<? extends Activity>> screen = new ArrayList<>();
        screen.add(controller);
        ActivityController<? extends Activity> tab = tabOf(controller.get()).get(shownTab.get(controller.get()));
        if (tab != null) {
            screen.add(tab);
        }
        return screen;
    }

    private Map<String, ActivityController<? extends Activity>> tabOf(Activity activity) {
        return tabs.computeIfAbsent(activity, a -> new HashMap<>());
    }

    /** Shows the activity of the current tab, started the first time its tab is chosen. */
    private boolean showTab(TabActivity host) {
        TabHost tabHost = host.getTabHost();
        String tag = tabHost.getCurrentTabTag();
        if (tag == null || tag.equals(shownTab.get(host))) {
            return false;
        }
        Map<String, ActivityController<? extends Activity>> children = tabOf(host);
        ActivityController<? extends Activity> previous = children.get(shownTab.get(host));
        if (previous != null) {
            previous.pause();
        }
        shownTab.put(host, tag);
        ActivityController<? extends Activity> child = children.get(tag);
        if (child != null) {
            child.resume();
            return true;
        }
        Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            children.put(tag, Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /**
     * Disconnects a Smack connection. Smack 3.2.1's disconnect can wait for ever on its reader's
     * blocked read: then the socket drops, as a process end drops it.
     */
    public static void disconnect(org.jivesoftware.smack.XMPPConnection connection) throws Exception {
        Thread drop = new Thread(connection::disconnect);
        drop.setDaemon(true);
        drop.start();
        drop.join(5000);
        if (drop.isAlive()) {
            java.lang.reflect.Field socket = org.jivesoftware.smack.XMPPConnection.class.getDeclaredField("socket");
            socket.setAccessible(true);
            ((java.net.Socket) socket.get(connection)).close();
            drop.join(5000);
        }
    }
}
