/*
 * Drives the settings screens of a logged-in user end to end through the ServerAndApp rule. Its
 * AppHost runs the app, lists its dialogs and waits on conditions, and its server pushes tasks.
 * Each test starts with logInAndOpenSettings, which fills the host field that the other helpers
 * read, so it must be called first. A change made on one screen is checked where it surfaces: the
 * local UserInfoDB, the shared preferences, the settings labels, what ImService plays or vibrates,
 * files on disk, or another user's view after a logout and a new login.
 */
package com.obrobex.im.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrobex.im.AppHost;
import com.obrobex.im.R;
import com.obrobex.im.ServerAndApp;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.LoginActivity;
import com.obrobex.im.activity.MainActivity;
import com.obrobex.im.activity.contact.ChatUserContactInfoActivity;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.LZIMDBHelper;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.db.UserInfoDB;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.view.LZPullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** The settings jobs, from the settings tab of a logged-in user, against the IM server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {
    /**
     * A new folder for each test, holding the picture handed to the image picker; JUnit deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Supplies the host and the server used below; its logIn signs a user in before any screen is
     * touched.
     */
    @Rule
    public final ServerAndApp app = new ServerAndApp();
    /**
     * Null until logInAndOpenSettings sets it, so waitFor and newMessage can only run after that
     * call.
     */
    private AppHost host;

    /**
     * Both fields are static, so they outlive the test; clearing them keeps this test's database
     * helper and image handler from being reused by the next test.
     */
    @After
    public void dropTheUsersDatabaseAndImages() {
        // a new process for the next test, whose application starts before @Before (see NewProcessApplication)
        LZIMDBHelper.lzimdbHelper = null;
        ImageOperateBll.imageOperateBll = null;
    }

    @Test
    public void newHeadIconInfoAndPersonalMessageShowForAnotherUserAfterLogOut() throws Exception {
        SetActivity set = logInAndOpenSettings();

        set.findViewById(R.id.set_load_personalmsg).performClick();
        Activity personal = waitFor(SetUserPersonalMsgActivity.class);
        ((TextView) personal.findViewById(R.id.set_personalmsg_edit)).setText("今天出差");
        personal.findViewById(R.id.add_btn).performClick();
        // Saving closes the editor, and waiting for it to be destroyed makes sure the save is done
        // before the next screen opens.
        assertTrue(host.runUntil(personal::isDestroyed, 10000));

        set.findViewById(R.id.set_load_mobile).performClick();
        Activity info = waitFor(SetUserInfoActivity.class);
        ((TextView) info.findViewById(R.id.et_setting)).setText("13912345678");
        info.findViewById(R.id.add_btn).performClick();
        assertTrue(host.runUntil(info::isDestroyed, 10000));

        set.findViewById(R.id.set_load_user_headimage).performClick();
        // Picks the gallery entry of the head image dialog, which must lead to a picker started
        // for a result.
        assertTrue(host.tapDialogItem(set.getString(R.string.set_userinfo_headimage_for_selectimage)));
        File picture = tmp.newFile("picture.png");
        // A real 300 by 200 PNG, so the crop screen has an image it can decode.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
        ShadowActivity.IntentForResult[] pick = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult removes what it returns, so the pick[0] check stops
        // further calls once the intent is caught; without it a later null would overwrite the
        // intent. The one-element array lets the lambda assign it.
        assertTrue(host.runUntil(() -> pick[0] != null || (pick[0] = shadowOf(set).getNextStartedActivityForResult()) != null, 10000));
        assertEquals(Intent.ACTION_PICK, pick[0].intent.getAction());
        // Returns the picker's answer as if the user had chosen the temporary file, which opens
        // the crop screen.
        shadowOf(set).receiveResult(pick[0].intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        Activity crop = waitFor(SetHeadCropActivity.class);
        crop.findViewById(R.id.gl_modify_avatar_save).performClick();
        UserInfoDB userInfoDB = new UserInfoDB(set);
        // The crop save records the new icon's path for U001. It is kept in icon and compared with
        // the application's cache after the second user's login.
        assertTrue(host.runUntil(() -> userInfoDB.getUserInfoModel("U001").getFreshFilePath().length() > 1, 15000));
        String icon = userInfoDB.getUserInfoModel("U001").getFreshFilePath();

        set.findViewById(R.id.exit_settings).performClick();
        // Confirms the exit entry. The asserts that follow check its effects: the login screen
        // with an empty password, ImService stopped and the settings screen destroyed.
        assertTrue(host.tapDialogItem(set.getString(R.string.set_exit_im)));
        Activity login = waitFor(LoginActivity.class);
        assertEquals("", ((TextView) login.findViewById(R.id.et_password)).getText().toString());
        assertEquals(ImService.class.getName(), shadowOf(login.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(set.isDestroyed());

        ((TextView) login.findViewById(R.id.et_uername)).setText("lisi");
        ((TextView) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        // Login plus its data sync take longer, hence the larger budget.
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 30000));
        // U001's record is read from the local UserDB after the second login, so the profile shows
        // U001 as that login received it.
        host.top().startActivity(new Intent(login, ChatUserContactInfoActivity.class)
                .putExtra("userModel", new UserDB(login).getUserModel("U001")));
        Activity profile = waitFor(ChatUserContactInfoActivity.class);
        TextView mobile = (TextView) profile.findViewById(R.id.tv_mobile);
        assertTrue(host.runUntil(() -> "13912345678".equals(mobile.getText().toString()), 10000));
        assertEquals("今天出差", ((TextView) profile.findViewById(R.id.tv_signature)).getText().toString());
        ImageView head = (ImageView) profile.findViewById(R.id.iv_user_head_icon);
        // Passes once the head image no longer comes from the online drawable resource, that is,
        // once another image has been set.
        assertTrue(host.runUntil(() -> shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.online, 10000));
        // The application's cached path for U001 must equal the one recorded right after the
        // upload.
        assertEquals(icon, LZImApplication.getInstance().getUserFreshFilePathForCache("U001"));
    }

    @Test
    public void anEmptyPersonalMessageCanBeSaved() {
        SetActivity set = logInAndOpenSettings();
        // The message the user starts with, before it is cleared.
        assertEquals("专注研发", ((TextView) set.findViewById(R.id.tv_personalmsg)).getText().toString());

        set.findViewById(R.id.set_load_personalmsg).performClick();
        Activity personal = waitFor(SetUserPersonalMsgActivity.class);
        ((TextView) personal.findViewById(R.id.set_personalmsg_edit)).setText("");
        // One step lets the character counter react to the emptied text, so it reads 0.
        host.step();
        assertEquals("0", ((TextView) personal.findViewById(R.id.set_personalmsg_text_number)).getText().toString());
        personal.findViewById(R.id.add_btn).performClick();
        assertTrue(host.runUntil(personal::isDestroyed, 10000));
        // An empty message is saved as an empty string, not refused, and the settings label
        // follows it.
        assertEquals("", new UserInfoDB(set).getUserInfoModel("U001").getPersonalMsg());
        assertEquals("", ((TextView) set.findViewById(R.id.tv_personalmsg)).getText().toString());
    }

    @Test
    public void soundAndVibrationSwitchesDecideWhatImServiceDoesOnANewMessage() {
        SetActivity set = logInAndOpenSettings();
        set.findViewById(R.id.set_load_msg_notifation).performClick();
        waitFor(SetMsgNotificationActivity.class).findViewById(R.id.load_set_msg_sound).performClick();
        Activity sound = waitFor(SetMsgNotificationSoundActivity.class);
        LZSharePreferenceUtil sp = LZImApplication.getInstance().getSpUtil();
        // Both switches start on, so each click below turns one of them off.
        assertTrue(sp.getMsgNotificationIsOpenSound() && sp.getMsgNotificationIsOpenShake());

        sound.findViewById(R.id.set_msg_notification_isopensound).performClick();
        assertTrue(host.runUntil(() -> !sp.getMsgNotificationIsOpenSound(), 10000));
        // The service is read from the settings activity's imService field. Its activity manager,
        // sound pool and vibrator are then reached through their private fields.
        Object service = ReflectionHelpers.getField(set, "imService");
        ActivityManager.RunningTaskInfo otherApp = new ActivityManager.RunningTaskInfo();
        otherApp.topActivity = new ComponentName("com.example.other", "com.example.other.Home");
        // With another package's activity as the only task, the message arrives while none of the
        // app's screens is on top.
        shadowOf((ActivityManager) ReflectionHelpers.getField(service, "mActivityManager"))
                .setTasks(Collections.singletonList(otherApp));
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(service, "mMsgSoundPool"));
        ShadowVibrator vibrator = shadowOf((Vibrator) ReflectionHelpers.getField(service, "mMsgVibrator"));
        newMessage();
        // Sound off, shake on: the first message must vibrate and play none of the three sounds.
        assertTrue(host.runUntil(() -> vibrator.getPattern() != null, 10000));
        assertFalse(pool.wasResourcePlayed(R.raw.dingdong) || pool.wasResourcePlayed(R.raw.jingdian)
                || pool.wasResourcePlayed(R.raw.sanquanyin));

        sound.findViewById(R.id.set_msg_notification_isopensound).performClick();
        assertTrue(host.runUntil(sp::getMsgNotificationIsOpenSound, 10000));
        host.runUntil(() -> false, 300); // the answer's other settings are stored too
        sound.findViewById(R.id.set_msg_notification_isopenshake).performClick();
        assertTrue(host.runUntil(() -> !sp.getMsgNotificationIsOpenShake(), 10000));
        host.runUntil(() -> false, 300);
        ((LZPullToRefreshListView) sound.findViewById(R.id.set_msg_notification_sound_listview)).getRefreshableView()
                .performItemClick(null, 2, 2); // the second sound, under the switches' header
        // The stored sound number becomes 2. The next message must play jingdian, which ties that
        // number to that sound.
        assertTrue(host.runUntil(() -> sp.getMsgNotificationSoundName() == 2, 10000));
        // Clears the first message's vibration, so any pattern seen later comes from the second
        // message.
        ShadowVibrator.reset();
        newMessage();
        assertTrue(host.runUntil(() -> pool.wasResourcePlayed(R.raw.jingdian), 10000));
        // The pool showed no sound after the first message, so jingdian alone and no vibration
        // mean sound on, shake off, with the chosen sound.
        assertFalse(pool.wasResourcePlayed(R.raw.dingdong) || vibrator.getPattern() != null);
    }

    @Test
    public void languageSwitchChangesTheScreensStrings() {
        SetActivity set = logInAndOpenSettings();
        // The English label, before the switch.
        assertEquals("Name", ((TextView) set.findViewById(R.id.set_name)).getText().toString());

        set.findViewById(R.id.set_load_im_language).performClick();
        Activity language = waitFor(SetLanguageActivity.class);
        ((LZPullToRefreshListView) language.findViewById(R.id.set_language_listview)).getRefreshableView()
                .performItemClick(null, 1, 1); // 简体中文, under the list's header
        assertTrue(host.runUntil(language::isDestroyed, 15000));
        // Choosing the Simplified Chinese row stores language 2 and closes the list. The settings
        // screen, already open, then shows the Chinese label, and so does a screen opened
        // afterwards.
        assertEquals(2, LZImApplication.getInstance().getSpUtil().getLZIMLanguage());
        assertEquals("姓名", ((TextView) set.findViewById(R.id.set_name)).getText().toString());
        set.findViewById(R.id.set_load_about).performClick();
        assertEquals("关于", ((TextView) waitFor(SetAboutActivity.class).findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void cleaningTheDataCacheEmptiesTheFoldersItNames() throws Exception {
        SetActivity set = logInAndOpenSettings();
        // One file in each of four app folders, among them the head icon folder, all of which the
        // clean-up must empty.
        File[] cached = { new File(FilePathUtil.getAppSoftDir(set), "old.apk"),
                new File(FilePathUtil.getLogFilePath(set), "crash.txt"),
                new File(FilePathUtil.getFileScreenShotCacheDic(set), "shot.jpg"),
                new File(FilePathUtil.getFileHeadIconDir(set), "unused.png") };
        for (File file : cached) {
            // createNewFile returns false when the file already exists, so each of these files is
            // new.
            assertTrue(file.createNewFile());
        }

        set.findViewById(R.id.set_clean_data_cache).performClick();
        // Presses OK on the most recently added dialog, the confirmation that just opened.
        AppHost.dialogs().get(AppHost.dialogs().size() - 1).findViewById(R.id.ok).performClick();
        String done = set.getString(R.string.public_dialog_file_delete_success);
        // The clean-up counts as done once the success text appears anywhere in the host's
        // description of the screen.
        assertTrue(host.runUntil(() -> host.describe().contains(done), 15000));
        for (File file : cached) {
            assertFalse(file.getPath(), file.exists());
        }
    }

    @Test
    public void aboutShowsTheVersionAndANewerServerVersionIsOfferedAndDownloaded() throws Exception {
        SetActivity set = logInAndOpenSettings();
        set.findViewById(R.id.set_load_about).performClick();
        Activity about = waitFor(SetAboutActivity.class);
        // The version line is the label text followed by 1.0.
        assertEquals(set.getString(R.string.set_about_version) + "1.0",
                ((TextView) about.findViewById(R.id.set_about_im_version)).getText().toString());
        about.findViewById(R.id.text_left_btn).performClick();
        assertTrue(host.runUntil(about::isDestroyed, 5000));

        // Dismissed so that the download text awaited below can only come from this check's offer.
        for (Dialog dialog : AppHost.dialogs()) {
            dialog.dismiss(); // the offers made at the login
        }
        set.findViewById(R.id.set_load_check_version).performClick();
        String download = set.getString(R.string.contact_chatinfo_publicgroup_files_download);
        assertTrue(host.runUntil(() -> host.describe().contains(download), 10000));
        AppHost.dialogs().get(0).findViewById(R.id.ok).performClick();
        // The newer package is saved in the app software folder under this name. The wait ends
        // once the file has bytes, and its content must then equal the package text the server
        // sends.
        File apk = new File(FilePathUtil.getAppSoftDir(set), "lzim-2.0.0.apk");
        assertTrue(host.runUntil(() -> apk.length() > 0, 15000));
        assertEquals("LZIM Android package, version 200\n", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    /**
     * Logs in, opens the settings tab and pauses 300 so the tab can show; the cast throws
     * ClassCastException if the current screen is not a SetActivity.
     */
    private SetActivity logInAndOpenSettings() {
        host = app.host;
        app.logIn("zhangsan");
        host.top().findViewById(R.id.main_tab_setting).performClick();
        host.runUntil(() -> false, 300);
        return (SetActivity) host.current();
    }

    /** The server gives the user a new task, which reaches the app as a message. */
    private void newMessage() {
        assertTrue(host.runUntil(() -> LZDataManager.isUseSound, 10000)); // after the quiet time of an earlier alert
        // U001 is the user signed in by logInAndOpenSettings, as the head icon test also relies
        // on.
        app.server.pushTask("U001", 0, "周报", "请提交周报", "");
    }

    private <T extends Activity> T waitFor(Class<T> type) {
        T activity = host.waitFor(type);
        // On failure, the message carries the host's description of the screen.
        assertNotNull(type.getSimpleName() + "\n" + host.describe(), activity);
        return activity;
    }
}
