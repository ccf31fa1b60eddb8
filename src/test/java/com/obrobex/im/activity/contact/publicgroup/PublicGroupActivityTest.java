/*
 * Runs public-group scenarios end to end between the logged-in app and a second member, who is a
 * plain Smack connection in the same process. logIn fixes the host that every later helper uses.
 * otherLogsIn connects the second member and appends each packet it receives, as XML, to otherGot.
 * otherSends and otherSendsXml push raw stanzas as that member. otherGets and otherLists poll the
 * host until a matching packet has arrived. Screens are opened with open, which starts them from
 * the host's top activity. Picker and editor results are fed in by calling onActivityResult
 * directly. The @After method drops the second connection once each test ends.
 */
package com.obrobex.im.activity.contact.publicgroup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.AppHost;
import com.obrobex.im.R;
import com.obrobex.im.ServerAndApp;
import com.obrobex.im.activity.contact.chat.ChatActivity;
import com.obrobex.im.bean.FileModel;
import com.obrobex.im.bean.PublicGroupFileModel;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.db.ChatLogDB;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.PublicGroupFileDB;
import com.obrobex.im.db.PublicGroupFriendDB;
import com.obrobex.im.db.PublicGroupNotificationDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.view.LZPullToRefreshListView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Public groups between the app's user and another member, a plain XMPP client of the server
 * stand-in that sends the lziq requests of the protocol and keeps what the server pushes to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicGroupActivityTest {
    /**
     * Supplies the server, its XMPP port, its HTTP port and the app host used by the helpers
     * below.
     */
    @Rule
    public final ServerAndApp app = new ServerAndApp();
    /**
     * Set only by logIn, so each test must log in before it calls open, otherGets or any other
     * helper that reads host.
     */
    private AppHost host;
    /**
     * Stays null until otherLogsIn runs, which is why stop checks it first.
     */
    private XMPPConnection other;
    /**
     * Smack's reader thread appends to this list while the test thread streams over it, and
     * copy-on-write lets those two overlap without a ConcurrentModificationException.
     */
    private final List<String> otherGot = new CopyOnWriteArrayList<String>();

    @After
    public void stop() throws Exception {
        if (other != null) {
            AppHost.disconnect(other);
        }
    }

    @Test
    public void creatorCreatesRenamesSetsAdminAndDismissesWithTheOtherMember() throws Exception {
        logIn("zhangsan");
        otherLogsIn("lisi");
        PublicGroupActivity groups = open(PublicGroupActivity.class, null);

        // a name of spaces only is refused: nothing is sent, the screen stays
        groups.findViewById(R.id.add_btn).performClick();
        // Every tap or setText is followed by host.step() before host.top() or a view is read, so
        // the started screen or the changed text is in place first.
        host.step();
        Activity create = host.top();
        ((TextView) create.findViewById(R.id.et_group_name)).setText("   ");
        host.step();
        create.findViewById(R.id.text_right_btn).performClick();
        // The condition never holds, so this just runs the host for the full 500 ms. That gives a
        // refused create time to leave the screen if it were going to.
        host.runUntil(() -> false, 500);
        assertEquals(create, host.top());
        ((TextView) create.findViewById(R.id.et_group_name)).setText("Team");
        host.step();
        create.findViewById(R.id.text_right_btn).performClick();
        // Success means both that the create screen closed back to the group list and that the
        // list now shows the new group.
        assertTrue(host.runUntil(() -> host.top() == groups && listed(groups, "Team"), 10000));

        // the other is invited, accepts, and the info screen counts two members
        PublicGroupModel team = groupNamed("Team");
        PublicGroupInfoActivity info = open(PublicGroupInfoActivity.class, team);
        ArrayList<UserModel> picked = new ArrayList<UserModel>();
        picked.add(new UserDB(info).getUserModel("U002"));
        // Request code 6 with a checkedUserModelList extra is the shape of the result the member
        // picker returns; here it carries the user with id U002.
        info.onActivityResult(6, Activity.RESULT_OK, new Intent().putExtra("checkedUserModelList", picked));
        // [^>]* cannot cross a '>', so processtype and groupid must sit in the same element, in
        // this order.
        assertTrue(otherGets("processtype=\"adduser\"[^>]*groupid=\"" + team.getGroupID()));
        // The reply is built from the group id the app created, so it answers this exact
        // invitation.
        otherSends("processtype='agreeadd' groupid='" + team.getGroupID() + "' userid='U001' adduser='U002' groupname='Team'");
        TextView members = (TextView) info.findViewById(R.id.tv_group_member_num);
        assertTrue(host.runUntil(() -> members.getText().toString().startsWith("2"), 10000));

        // rename: the other is told, the info screen shows the new name
        info.findViewById(R.id.load_set_group_name).performClick();
        host.step();
        Activity setName = host.top();
        ((TextView) setName.findViewById(R.id.et_setting)).setText("Team Two");
        host.step();
        setName.findViewById(R.id.add_btn).performClick();
        assertTrue(host.runUntil(() -> host.top() == info, 10000));
        // Request code 2 with the set-name screen's recorded result intent is passed in by hand,
        // and onResume is then called so the info screen reloads.
        info.onActivityResult(2, Activity.RESULT_OK, shadowOf(setName).getResultIntent()); // the result the system hands back
        info.onResume();
        assertTrue(host.runUntil(() -> "Team Two".equals(((TextView) info.findViewById(R.id.tv_group_name)).getText().toString()), 10000));
        // The two alternatives accept the two attributes in either order within one element.
        assertTrue(otherGets("processtype=\"mod\"[^>]*groupname=\"Team Two\"|groupname=\"Team Two\"[^>]*processtype=\"mod\""));

        // a new admin: the other is told, the admin list has the creator and the admin
        info.findViewById(R.id.load_set_group_admin).performClick();
        host.step();
        PublicGroupSetAdminActivity setAdmin = (PublicGroupSetAdminActivity) host.top();
        Bundle ids = new Bundle();
        // An empty adminIds list is passed, so the U002 user is added as the only admin besides
        // the creator.
        ids.putStringArrayList("adminIds", new ArrayList<String>());
        setAdmin.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("groupAdminIds", ids)
                .putExtra("userModel", new UserDB(setAdmin).getUserModel("U002")));
        assertTrue(otherGets("processtype=\"addadmin\""));
        ListAdapter admins = ((LZPullToRefreshListView) setAdmin.findViewById(R.id.groupmodel_admin_list))
                .getRefreshableView().getAdapter();
        assertTrue(host.runUntil(() -> admins.getCount() == 2, 10000));
        setAdmin.findViewById(R.id.text_right_btn).performClick();
        host.step();

        // a group message reaches the other member
        Activity chat = host.top();
        // Chat_Key "lzpublicgroup" with the group id as dialogID opens the chat as a group chat
        // for this group.
        chat.startActivity(new Intent(chat, ChatActivity.class)
                .putExtra("Chat_Key", "lzpublicgroup").putExtra("dialogID", team.getGroupID())
                .putExtra("chatTitleContent", "Team Two"));
        host.step();
        chat = host.top();
        ((TextView) chat.findViewById(R.id.msg_et)).setText("hello team");
        chat.findViewById(R.id.bt_send_message).performClick();
        assertTrue(otherGets("<body>hello team</body>"));
        chat.finish();
        host.step();

        // dismiss by the creator: the other is told and the group leaves the list
        info.findViewById(R.id.exit_settings).performClick();
        host.step();
        // The confirmation is taken to be the most recently shown dialog, so no other dialog may
        // open between the tap and this read.
        Dialog confirm = AppHost.dialogs().get(AppHost.dialogs().size() - 1);
        confirm.findViewById(R.id.ok).performClick();
        assertTrue(otherGets("processtype=\"delete\""));
        assertTrue(host.runUntil(() -> host.top() == groups && !listed(groups, "Team Two"), 10000));
    }

    @Test
    public void memberAcceptsTheInvitationFollowsTheChangesAndQuits() throws Exception {
        logIn("lisi");
        otherLogsIn("zhangsan");
        // The prefix leaves the lziq element open, so each use appends its own processtype and
        // then closes the element, either self-closing or with child elements.
        String lziq = "<iq type='set'><lziq type='set' lztype='lzpublicgroup' groupid='PGT' ";
        // The group is announced first with processtype add, and the invitation with processtype
        // adduser follows for the same group id PGT.
        otherSendsXml(lziq + "processtype='add' groupname='Team'/></iq>");
        otherSendsXml(lziq + "processtype='adduser' userid='U001' groupname='Team'><user userid='U002'/></lziq></iq>");
        PublicGroupNotificationDB notices = new PublicGroupNotificationDB(host.top());
        // Waits until the invitation is stored as a notification nobody has acted on yet, before
        // the group screen is opened.
        assertTrue(host.runUntil(notices::checkIsExistsNoOperateNotification, 10000));

        // the invitation shows with its red dot and is accepted on the notices page
        PublicGroupActivity groups = open(PublicGroupActivity.class, null);
        assertTrue(groups.getGroupNotificationToast().isShown());
        groups.findViewById(R.id.bt_all).performClick();
        host.step();
        ListView noticeList = (ListView) groups.findViewById(R.id.public_group_notify_listview);
        // Exactly one row is expected, the invitation sent above.
        assertTrue(host.runUntil(() -> noticeList.getChildCount() == 1, 5000));
        assertEquals(groups.getString(R.string.contact_publicgroup_notification_adduser),
                ((TextView) noticeList.getChildAt(0).findViewById(R.id.tv_public_group_notify_progresstype)).getText().toString());
        noticeList.getChildAt(0).findViewById(R.id.publicgroup_notification_agree_bt).performClick();
        assertTrue(otherGets("processtype=\"agreeadd\""));
        assertTrue(host.runUntil(() -> listed(groups, "Team"), 10000));

        // a rename and a new admin from the creator show here
        otherSends("processtype='mod' groupid='PGT' groupname='Team Two'");
        assertTrue(host.runUntil(() -> listed(groups, "Team Two"), 10000));
        // For addadmin the group id moves from the lziq element onto the item, so the replace
        // removes the groupid attribute from the prefix.
        otherSendsXml(lziq.replace(" groupid='PGT' ", " ") + "processtype='addadmin'><item groupid='PGT' userid='U001' adminuser='U002'/></lziq></iq>");
        // User type "1" is what the admin change is expected to store for U002 in group PGT.
        assertTrue(host.runUntil(() -> "1".equals(new PublicGroupFriendDB(groups).getPublicGroupFriendModel("PGT", "U002").getUserType()), 10000));

        // the creator's group message is stored for this member
        otherSendsXml("<message type='normal' lzmessagetype='lzpublicgroup' id='pgm1' to='PGT' "
                + "sendtime='2024-05-06 07:08:09'><body>hello team</body></message>");
        // The message is found by its stanza id pgm1 in the chat log.
        assertTrue(host.runUntil(() -> new ChatLogDB(groups).checkChatLogIsExists("pgm1"), 10000));

        // removed by the creator, the group leaves the list
        otherSendsXml(lziq + "processtype='deluser'><user userid='U002'/></lziq></iq>");
        assertTrue(host.runUntil(() -> !listed(groups, "Team Two"), 10000));

        // quitting the other group: the creator is told and it leaves the list too
        PublicGroupInfoActivity info = open(PublicGroupInfoActivity.class, new PublicGroupDB(groups).getPublicGroupModel("P001"));
        info.findViewById(R.id.exit_settings).performClick();
        host.step();
        AppHost.dialogs().get(AppHost.dialogs().size() - 1).findViewById(R.id.ok).performClick();
        assertTrue(otherGets("processtype=\"quit\""));
        assertTrue(host.runUntil(() -> host.top() == groups && !listed(groups, "研发项目组"), 10000));
    }

    @Test
    public void groupFileIsListedDownloadedAndDeletedForBothMembers() throws Exception {
        logIn("zhangsan");
        otherLogsIn("lisi");
        // Works on the existing group P001, whose file screen starts out showing the no-file view.
        PublicGroupModel group = new PublicGroupDB(host.top()).getPublicGroupModel("P001");
        PublicGroupFileActivity files = open(PublicGroupFileActivity.class, group);
        assertTrue(host.runUntil(() -> files.findViewById(R.id.publicgroup_file_nofile).isShown(), 10000));

        // uploaded from here, listed for the other member
        File mine = new File(files.getCacheDir(), "notes.txt");
        Files.write(mine.toPath(), "minutes of the meeting".getBytes(StandardCharsets.UTF_8));
        ArrayList<FileModel> picked = new ArrayList<FileModel>();
        picked.add(new FileModel("F1", mine));
        files.onActivityResult(PublicGroupFileActivity.PUBLICGROUPFILEACTIVITY_CHOOSEFILE, Activity.RESULT_OK,
                new Intent().putExtra("commitfilemodels", picked).putExtra("loseDate", new Date(System.currentTimeMillis() + 86400000L)));
        // An upload goes through HTTP before it is listed, so this wait is allowed 20 s.
        assertTrue(host.runUntil(() -> otherLists("P001").contains("fileid=\"F1\""), 20000));

        // uploaded by the other member, downloaded here to the same bytes
        String dir = FileUtil.getCurretnServerPGShareFileDirectroy();
        byte[] plan = "plan for next week".getBytes(StandardCharsets.UTF_8);
        // The other member's file is put straight into the server's share directory over HTTP.
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:" + app.server.getHttpPort()
                + "/FileUpload.aspx?filename=" + dir + "/F2.txt").openConnection();
        put.setDoOutput(true);
        put.getOutputStream().write(plan);
        assertEquals(200, put.getResponseCode());
        // Then it is announced with an addsharefile item whose savepath is that same directory and
        // whose filesize is the byte count, 18 for "plan for next week".
        otherSendsXml("<iq type='set'><lziq type='set' lztype='lzpgsharefile' processtype='addsharefile' userid='U002' groupid='P001'>"
                + "<item fileid='F2' filename='plan.txt' filesize='" + plan.length + "' savepath='" + dir
                + "' losetime='2099-01-01 00:00:00'/></lziq></iq>");
        host.top().finish(); // the upload screen
        host.step();
        files.finish();
        host.step();
        // The screens are finished and the file screen is opened again so that its list is loaded
        // anew and includes F2.
        PublicGroupFileActivity again = open(PublicGroupFileActivity.class, group);
        ListView list = ((LZPullToRefreshListView) again.findViewById(R.id.publicgroup_file_main_listview)).getRefreshableView();
        assertTrue(host.runUntil(() -> row(list, "F2") != null, 10000));
        row(list, "F2").findViewById(R.id.publicgroup_operate_btn).performClick();
        PublicGroupFileDB fileDB = new PublicGroupFileDB(again);
        // A download status of 1 is taken as done, after which the stored client path must hold
        // exactly the uploaded bytes.
        assertTrue(host.runUntil(() -> fileDB.getPublicFileModel("F2").getDownLoadStatus() == 1, 10000));
        assertArrayEquals(plan, Files.readAllBytes(new File(fileDB.getPublicFileModel("F2").getFilePathClient()).toPath()));

        // the own file deleted here is gone for both
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, "F1"), list.getPositionForView(row(list, "F1")), 0);
        host.step();
        AppHost.dialogs().get(AppHost.dialogs().size() - 1).findViewById(R.id.ok).performClick();
        assertTrue(host.runUntil(() -> row(list, "F1") == null && fileDB.getPublicFileModel("F1") == null, 10000));
        // otherLists asks the server afresh, so this checks the server's list and not a packet
        // received earlier.
        assertFalse(otherLists("P001").contains("fileid=\"F1\""));
    }

    /** The other member asks for the group's files and gets the answer's XML. */
    private String otherLists(String groupId) {
        // Clearing the list first means only the answer to this request, and packets arriving
        // after it, are returned. Anything received earlier is lost to later otherGets calls.
        otherGot.clear();
        otherSendsXml("<iq type='get'><lziq type='get' lztype='lzpgsharefile' processtype='getpgsharefiles' groupid='" + groupId + "'/></iq>");
        // If no answer arrives within 10 s, whatever was collected is still returned, possibly an
        // empty list's "[]".
        host.runUntil(() -> otherGot.stream().anyMatch(x -> x.contains("getpgsharefiles")), 10000);
        return otherGot.toString();
    }

    /**
     * Only rows on screen are searched, so a file scrolled out of view gives null just as a
     * missing one does.
     */
    private static View row(ListView list, String fileId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child views are numbered from the first visible row, so the adapter position is that
            // offset plus the child index.
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof PublicGroupFileModel && fileId.equals(((PublicGroupFileModel) item).getFileID())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void logIn(String login) {
        host = app.host;
        app.logIn(login);
        // dismissOffers is called right after the login, before any screen is opened.
        app.dismissOffers();
    }

    private void otherLogsIn(String login) throws Exception {
        // The app registers one parser object each for lziq and lzmessage, and keeps the parsed
        // document in it: with two connections in this process their readers take turns on it.
        ProviderManager pm = ProviderManager.getInstance();
        IQProvider iq = (IQProvider) pm.getIQProvider("lziq", "jabber:client");
        // Each replacement wraps the provider that was registered before it and locks on it, so
        // the two connections' readers never parse through it at the same time.
        pm.addIQProvider("lziq", "jabber:client", (IQProvider) parser -> {
            synchronized (iq) {
                return iq.parseIQ(parser);
            }
        });
        PacketExtensionProvider message = (PacketExtensionProvider) pm.getExtensionProvider("lzmessage", "jabber:client");
        pm.addExtensionProvider("lzmessage", "jabber:client", (PacketExtensionProvider) parser -> {
            synchronized (message) {
                return message.parseExtension(parser);
            }
        });
        // A direct connection to the server's port, with TLS turned off.
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", app.port);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        other = new XMPPConnection(config);
        other.connect();
        // A null filter passes every packet, so otherGot holds everything the second member
        // receives.
        other.addPacketListener(p -> otherGot.add(p.toXML()), null);
        // The same password and resource are used for every login in this class.
        other.login(login, "123456", "android");
    }

    /**
     * Wraps the given attributes in a set iq carrying a self-closing lzpublicgroup lziq element.
     */
    private void otherSends(String lziqAttributes) {
        otherSendsXml("<iq type='set'><lziq type='set' lztype='lzpublicgroup' " + lziqAttributes + "/></iq>");
    }

    private void otherSendsXml(String xml) {
        // toXML returns the given text unchanged, so Smack writes the stanza exactly as written
        // here.
        other.sendPacket(new Packet() {
            @Override
            public String toXML() {
                return xml;
            }
        });
    }

    /**
     * otherGot is not cleared here, so a matching packet received earlier in the test also counts.
     */
    private boolean otherGets(String regex) {
        Pattern pattern = Pattern.compile(regex);
        return host.runUntil(() -> otherGot.stream().anyMatch(x -> pattern.matcher(x).find()), 10000);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Class<T> type, PublicGroupModel group) {
        Intent intent = new Intent(host.top(), type);
        if (group != null) {
            // Without a group, the intent carries no publicGroupModel extra at all.
            intent.putExtra("publicGroupModel", group);
        }
        host.top().startActivity(intent);
        host.step();
        return (T) host.top();
    }

    private PublicGroupModel groupNamed(String name) {
        for (PublicGroupModel g : new PublicGroupDB(host.top()).getPublicGroupsByType("0", null)) {
            if (name.equals(g.getGroupName())) {
                return g;
            }
        }
        return null;
    }

    private static boolean listed(PublicGroupActivity groups, String name) {
        ListAdapter list = ((LZPullToRefreshListView) groups.findViewById(R.id.public_groupmodel_list))
                .getRefreshableView().getAdapter();
        // The adapter can still be null before the list is first filled, which counts as the name
        // not being listed.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Object item = list.getItem(i);
            if (item instanceof PublicGroupModel && name.equals(((PublicGroupModel) item).getGroupName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void videoFromThePhoneIsUploadedAndTheOtherMemberDownloadsTheSameBytes() throws Exception {
        logIn("zhangsan");
        otherLogsIn("lisi");
        PublicGroupFileActivity files = open(PublicGroupFileActivity.class, new PublicGroupDB(host.top()).getPublicGroupModel("P001"));
        byte[] clip = new byte[5000];
        // A fixed seed makes the 5000 bytes the same on every run.
        new java.util.Random(5).nextBytes(clip);
        File video = new File(files.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), clip);
        // The media provider answers any query with one row that holds the video's path, so the
        // chooser sees this clip as the phone's only video.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media",
                new com.obrobex.im.activity.contact.chat.ChatFileTest.Media() { // the phone's videos: this one
                    @Override
                    public android.database.Cursor query(android.net.Uri uri, String[] columns, String s, String[] a, String o) {
                        android.database.MatrixCursor videos = new android.database.MatrixCursor(columns);
                        videos.addRow(new Object[] {video.getPath()});
                        return videos;
                    }
                });

        files.findViewById(R.id.add_btn).performClick();
        shadowOf(files.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.select_video).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof com.obrobex.im.activity.control.choosefile.ChooseVideoActivity, 5000));
        Activity choose = host.top();
        android.widget.GridView grid = choose.findViewById(R.id.choosevideo_grid);
        // The grid's first cell is built through the adapter and its select button is tapped,
        // without needing a laid-out grid.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.choosevideo_imageview_button).performClick();
        choose.findViewById(R.id.choosevideo_bottom_ok).performClick();

        // uploaded, listed for the other member, who downloads the same bytes
        Pattern item = Pattern.compile("<item [^>]*filename=\"clip.mp4\"[^>]*>");
        // A one-element array lets the lambda hand out the listing it last fetched.
        String[] listed = new String[1];
        assertTrue(host.runUntil(() -> (listed[0] = otherLists("P001")).contains("filename=\"clip.mp4\""), 20000));
        java.util.regex.Matcher m = item.matcher(listed[0]);
        assertTrue(m.find());
        // The download path is rebuilt from the listed item's savepath, fileid and fileext
        // attributes.
        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + app.server.getHttpPort()
                + "/FileDownload.aspx?filename=/" + attr(m.group(), "savepath") + "/" + attr(m.group(), "fileid")
                + attr(m.group(), "fileext")).openConnection();
        assertArrayEquals(clip, get.getInputStream().readAllBytes());
    }

    /**
     * The leading space in the pattern keeps a short name from matching the end of a longer one.
     * For example, "id" does not match inside fileid="F1". The method returns "" when the
     * attribute is absent.
     */
    private static String attr(String element, String name) {
        java.util.regex.Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(element);
        return m.find() ? m.group(1) : "";
    }
}
