package com.obrobex.im.activity.contact;

import com.obrobex.im.R;
import com.obrobex.im.ServerAndApp;

import imserver.ImServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * For the contacts' tests, a rule: the IM server stand-in with the data file's users (and more, for a
 * long list), and zhangsan logged in through the login screen with the main screen settled.
 */
public class ContactTestSupport extends ServerAndApp {

    /** One more user for each of extraLetters, with that first letter, in zhangsan's group 同事 and department 研发部. */
    public ContactTestSupport(String extraLetters) {
        super(() -> server(extraLetters));
    }

    private static ImServer server(String extraLetters) throws Exception {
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
        return new ImServer(file, new File("src/main/res/values"), Files.createTempDirectory("imserver-files").toFile());
    }

    @Override
    protected void before() throws Throwable {
        super.before();
        logIn("zhangsan");
        settle(1500);
    }

    /** The contacts tab of the main screen. */
    public ContactActivity contacts() {
        host.top().findViewById(R.id.main_tab_contact).performClick();
        host.runUntil(() -> ContactActivity.contactActivityInstance != null, 5000);
        settle(1000);
        return ContactActivity.contactActivityInstance;
    }
}
