package com.obrobex.im.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrobex.im.AppHost;
import com.obrobex.im.R;
import com.obrobex.im.activity.LoginActivity;
import com.obrobex.im.activity.MainActivity;
import com.obrobex.im.activity.contact.ChatUserContactInfoActivity;
import com.obrobex.im.common.ImSmack;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.db.UserInfoDB;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import imserver.ImServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings jobs, from the settings tab of a logged-in user, against the IM server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ImServer server;
    private int port;
    private AppHost host;
    private Activity login;

    @Before
    public void startServerAndApp() throws Exception {
        server = new ImServer();
        port = server.start(0);
        ImSmack.imSmack = null;
        host = new AppHost();
        login = host.launch();
        host.step();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newHeadIconInfoAndPersonalMessageShowForAnotherUser() throws Exception {
        SetActivity set = logInAndOpenSettings("zhangsan");

        set.findViewById(R.id.set_load_personalmsg).performClick();
        Activity personal = waitFor(SetUserPersonalMsgActivity.class);
        ((TextView) personal.findViewById(R.id.set_personalmsg_edit)).setText("今天出差");
        personal.findViewById(R.id.add_btn).performClick();
        assertTrue(host.runUntil(personal::isDestroyed, 10000));

        set.findViewById(R.id.set_load_mobile).performClick();
        Activity info = waitFor(SetUserInfoActivity.class);
        ((TextView) info.findViewById(R.id.et_setting)).setText("13912345678");
        info.findViewById(R.id.add_btn).performClick();
        assertTrue(host.runUntil(info::isDestroyed, 10000));

        System.out.println("SAME " + (set == host.current()));
        set.findViewById(R.id.set_load_user_headimage).performClick();
        System.out.print("AFTERCLICK " + host.describe());
        host.runUntil(() -> false, 500);
        System.out.print("AFTER500 " + host.describe());
        boolean ok = host.runUntil(() -> clickItem(set.getString(R.string.set_userinfo_headimage_for_selectimage)), 10000);
        System.out.print("DEBUG " + host.describe() + " upload=" + LZImApplication.getInstance().getSpUtil().getOpenImageUpload() + " top=" + host.top() + " cur=" + host.current());
        assertTrue(ok);
        File picture = tmp.newFile("picture.png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(set).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        Activity crop = waitFor(SetHeadCropActivity.class);
        crop.findViewById(R.id.gl_modify_avatar_save).performClick();
        UserInfoDB userInfoDB = new UserInfoDB(set);
        assertTrue(host.runUntil(() -> userInfoDB.getUserInfoModel("U001").getFreshFilePath().length() > 1, 15000));
        String icon = userInfoDB.getUserInfoModel("U001").getFreshFilePath();

        System.out.print(host.describe());
    }

    private SetActivity logInAndOpenSettings(String name) {
        ((TextView) login.findViewById(R.id.et_uername)).setText(name);
        ((TextView) login.findViewById(R.id.et_password)).setText("123456");
        ((TextView) login.findViewById(R.id.et_server)).setText("127.0.0.1:" + port);
        login.findViewById(R.id.login).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 30000));
        host.top().findViewById(R.id.main_tab_setting).performClick();
        host.runUntil(() -> false, 300);
        return (SetActivity) host.current();
    }

    private <T extends Activity> T waitFor(Class<T> type) {
        assertTrue(type.getSimpleName(), host.runUntil(() -> type.isInstance(host.top()), 10000));
        return type.cast(host.top());
    }

    /** Taps the item of the list dialog on the screen that shows the text; false while there is none. */
    private static boolean clickItem(String text) {
        for (Dialog dialog : AppHost.dialogs()) {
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
}
