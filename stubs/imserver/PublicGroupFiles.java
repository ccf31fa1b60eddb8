/*
 * Stand-in for the company's IM server: public group shared files. Keeps each group's file list
 * (the bytes travel through the file server), adds an uploaded file for every member, counts
 * downloads, and removes a file when its uploader deletes it, telling the other members.
 */
package imserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PublicGroupFiles extends Area {

	PublicGroupFiles(ImServer server) {
		super(server, "iq_lztype_lzpgsharefile");
	}

	@Override
	void handle(Session s, XmlElement iq, String pt) {
		List<XmlElement> files = data.list("pgsharefiles");
		XmlElement item = iq.kid("item");
		String groupId = iq.attr("groupid", "");
		if (is(pt, "lzpgsharefile_getpgsharefiles")) {
			XmlElement r = reply(iq, "result").set("groupid", groupId);
			for (XmlElement f : files) {
				if (f.attr("groupid").equals(groupId)) {
					r.add(f.copyAs("item", "groupid"));
				}
			}
			send(s, r);
		} else if (is(pt, "lzpgsharefile_addsharefile") && item != null) {
			String name = item.attr("filename", "");
			String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US) : "";
			files.add(item.copy().set("groupid", groupId).set("fileext", ext.isEmpty() ? "" : "." + ext).set("filetype", type(ext))
					.set("uploadtime", Data.now()).set("fileowner", s.userId()).set("downloadcount", "0"));
		} else if (is(pt, "lzpgsharefile_removesharefile") && item != null) {
			List<XmlElement> removed = new ArrayList<>();
			for (XmlElement f : files) {
				if (f.attr("fileid").equals(item.attr("fileid")) && f.attr("fileowner").equals(s.userId())) {
					removed.add(f);
				}
			}
			files.removeAll(removed);
			send(s, echo(iq, "result"));
			if (!removed.isEmpty()) {
				for (String m : Data.members(data.group("publicgroups", groupId))) {
					if (!m.equals(s.userId())) {
						sendTo(m, echo(iq, "set"));
					}
				}
			}
		} else if (is(pt, "lzpgsharefile_adddlfilerecord")) {
			for (XmlElement f : files) {
				if (f.attr("fileid").equals(iq.attr("fileid"))) {
					f.set("downloadcount", Integer.parseInt(f.attr("downloadcount")) + 1);
				}
			}
		}
	}

	/** The file kinds the app sorts by (LZDataManager.PUBLICGROUP_FILETYPE_*). */
	private static String type(String ext) {
		if (ext.matches("jpg|jpeg|png|gif|bmp")) {
			return "Image";
		} else if (ext.matches("rar|zip|7z")) {
			return "Rar";
		} else if (ext.matches("doc|docx|xls|xlsx|ppt|pptx|pdf|txt")) {
			return "DOC";
		}
		return ext.matches("mp4|3gp|avi|mov") ? "Video" : "Other";
	}
}
