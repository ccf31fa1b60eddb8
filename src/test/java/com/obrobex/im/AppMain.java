package com.obrobex.im;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as a user would: LZImApplication and the launcher activity, the
 * login name, password and server typed into the login screen, login tapped; then runs the app until
 * the main screen shows (or an answer stops the login) and prints what the user sees.
 *
 * mvn -q test -Dtest=AppMain -Dlogin=NAME -Dpassword=PASSWORD -Dserver=127.0.0.1:PORT
 */
@RunWith(RobolectricTestRunner.class)
public class AppMain {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Activity login = host.launch();
        if (login.findViewById(R.id.login) != null && !login.isFinishing()) {
            host.step(); // the login screen is bound to its service
            ((TextView) login.findViewById(R.id.et_uername)).setText(System.getProperty("login", ""));
            ((TextView) login.findViewById(R.id.et_password)).setText(System.getProperty("password", ""));
            ((TextView) login.findViewById(R.id.et_server)).setText(System.getProperty("server", ""));
            System.out.print(host.describe());
            login.findViewById(R.id.login).performClick();
        }
        host.runUntil(() -> host.top() != login || !AppHost.dialogs().stream()
                .allMatch(d -> d.findViewById(R.id.dialogText) != null), 30000);
        host.runUntil(() -> false, 1000); // the first screen settles
        System.out.print(host.describe());
    }
}
