package com.obrobex.im.activity.contact;

import android.app.Activity;

import com.obrobex.im.AppHost;
import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;

import imserver.ImServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The IM server stand-in with the data file's users (and more, for a long list), and a login through the login screen. */
public class ContactTestSupport {
    public final ImServer server;
    public final int port;
    public final AppHost host;

    /** One more user for each of extraLetters, with that first letter, in zhangsan's group 同事 and department 研发部. */
    public ContactTestSupport(String extraLetters) throws Exception {
        String data = new String(Files.readAllBytes(new File("stubs/imserver/data.xml").toPath()), StandardCharsets.UTF_8);
        StringBuilder users = new StringBuilder(), members = new StringBuilder(), orgs = new StringBuilder();
        for (char c : extraLetters.toCharArray()) {
            String id = "X" + c, name = c + "user";
            users.append("<user userid=\"" + id + "\" loginname=\"" + name.toLowerCase() + "\" password=\"123456\" username=\"" + name
                    + "\" username_ext=\"" + name + "\" usershowindex=\"9\" simplespell=\"" + c + "\" fullspell=\"" + name
                    + "\" firstchar=\"" + c + "\" orgname=\"研发部\" queryfield=\"" + name + "\"/>\n");
            members.append("<user userid=\"" + id + "\"/>\n");
            orgs.append("<user userid=\"" + id + "\" orgid=\"O002\" postname=\"\" postlevel=\"2\"/>\n");
        }
        data = data.replace("</users>", users + "</users>").replace("<userorgmap>", "<userorgmap>\n" + orgs)
                .replace("groupname=\"同事\" showindex=\"1\">", "groupname=\"同事\" showindex=\"1\">\n" + members);
        File file = File.createTempFile("imserver-data", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        server = new ImServer(file, new File("src/main/res/values"), Files.createTempDirectory("imserver-files").toFile());
        port = server.start(0);
        host = new AppHost();
    }

    /** Logs the user in through the login screen and runs the app until the main screen has settled. */
    public Activity login(String loginName) {
        if (!host.logIn(loginName, "123456", "127.0.0.1:" + port)) {
            throw new AssertionError("not logged in:\n" + host.describe());
        }
        settle(1500);
        return host.top();
    }

    /** The contacts tab of the main screen. */
    public ContactActivity contacts() {
        host.top().findViewById(R.id.main_tab_contact).performClick();
        host.runUntil(() -> ContactActivity.contactActivityInstance != null, 5000);
        host.runUntil(() -> false, 1000);
        return ContactActivity.contactActivityInstance;
    }

    /** Logs the app out, so that no thread of it outlives the test, and stops the server. */
    public void stop() {
        if (ImService.imSmack != null) {
            ImService.imSmack.logout(false);
        }
        server.stop();
    }

    /** Runs the app a while. */
    public void settle(long millis) {
        host.runUntil(() -> false, millis);
    }
}
