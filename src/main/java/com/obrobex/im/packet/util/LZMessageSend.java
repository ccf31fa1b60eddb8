/*
 * Builds outgoing XMPP packets for chat and sends them: text messages for one-to-one, public-group
 * and mixed-group chats, file notice IQs after an upload, download-complete notices, read-state
 * updates, and an IQ that asks the server to save the chat log. sendLZMessageToXmppServer is the
 * only public entry. It copies the sender JID, the receiver user ID, the chat log model and the
 * extra parameters into fields, then picks a branch from otherPara keys, msgType and chatType. The
 * private senders read those fields rather than taking parameters, so they depend on that setup
 * having run first. The text senders, and one-to-one uploads, then call sendSaveChatLogToServer,
 * which sends only when the stored upload flag is set.
 */
package com.obrobex.im.packet.util;

import android.content.Context;

import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.bean.ChatLogModel;
import com.obrobex.im.bean.FileModel;
import com.obrobex.im.bean.OnlineUserModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.common.LZMessage;
import com.obrobex.im.db.ChatRecentDB;
import com.obrobex.im.db.OnlineUserDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;

import java.util.HashMap;
import java.util.UUID;

import org.jivesoftware.smack.XMPPConnection;

/**
 * 发送各种类型的消息：单聊文字，单聊文件，公共群聊，混合群聊
 */
public class LZMessageSend extends LZBasePacket {

	private static final String TAG = "LZMessageSend";
	/**
	 * Separate log tag, so the save-chat-log IQ XML can be filtered apart from the other send
	 * logs.
	 */
	private static final String TAG_SAVACHATLOG = "LZMessageSend_SaveChatLog";

	/**
	 * This and processtype are written onto every save-chat-log IQ, so each such IQ is routed to
	 * the server's chat-log saving handler.
	 */
	private String lztype = "lzchatlog";// IQ类型
	private String processtype = "savechatlog";// 处理类型
	/**
	 * Reset from connection.getUser() on every entry call and used as the from attribute of the
	 * message senders.
	 */
	private String from;// 发送者jid
	private ChatLogModel chatLogModel;// 消息体对象
	/**
	 * Holds the branch keys, for example fileid, filemodel, filetype and getinfo, for the current
	 * call only.
	 */
	private HashMap<String, Object> otherPara;// 扩展参数，不同的情况传不同的参数
	/**
	 * Receiver user ID from the caller; it is the to of one-to-one download notices and the
	 * receiverid of sent one-to-one save IQs.
	 */
	private String userReceiveModelId;

	/**
	 * 当前用户,消息对象（从其中取到聊天类型、聊天内容等），扩展参数（文件表情传的其他的参数）
	 * @param connection    	  登录成功的connection
	 * @param receiveID           接收者的userid
	 * @param chatLogModel        聊天消息详情，会话id、消息类型、聊天类型、内容、时间、发送者id等
	 * @param otherPara           扩展参数
	 */
	public void sendLZMessageToXmppServer(XMPPConnection connection,String receiveID,
			ChatLogModel chatLogModel,
			HashMap<String, Object> otherPara) {

		String msgType = null;
		String chatType = null;
		// Fields are filled before dispatch because every private sender reads chatLogModel, from,
		// userReceiveModelId or otherPara from them.
		this.from = connection.getUser();
		userReceiveModelId = receiveID;
		this.chatLogModel = chatLogModel;

		if (chatLogModel!=null) {
			msgType = chatLogModel.getMsgType();
			chatType = chatLogModel.getChatType();

		}
		this.otherPara = otherPara;

		// Set on every call, whichever branch runs below.
		LZDataManager.isNeedRefreshMsgListView = true;

		// A saverecvchatlog key takes priority: it records a received message and needs isfile as
		// a Boolean and latelycontent. isRecvFile is passed as true, so a one-to-one receiverid
		// becomes the current user.
		if (otherPara != null && otherPara.size() > 0 && otherPara.containsKey("saverecvchatlog")) {
			boolean isFile = (Boolean) otherPara.get("isfile");
			String latelycontent = otherPara.get("latelycontent").toString();
			this.sendSaveChatLogToServer(this.getApplicationContext(), connection, isFile, true,latelycontent);
		} else if (otherPara != null && otherPara.size() > 0 && otherPara.containsKey("updatemsgstate")) {
			// Read-state updates take their chat log model from otherPara, not from the field set
			// above.
			this.sendUpdateMsgStateToServer(this.getApplicationContext(), connection,otherPara);
		}else {
			// Default dispatch on msgType (chat, lzpublicgroup, groupchat) and then chatType. Any
			// other combination sends nothing.
			if (msgType.equals("chat")) {
				if (chatType.equals("txt")) {
					this.singleChatWithTxt(connection);
				} else if (chatType.equals("file") || chatType.equals("image")|| chatType.equals("folder")) {
					// A fileid key marks a finished download and triggers the download notice,
					// unless getinfo is also present, in which case nothing is sent. Without
					// fileid the call is an upload notice that needs filemodel and filetype.
					if (otherPara.size() > 0 && otherPara.containsKey("fileid")) {
						if (!otherPara.containsKey("getinfo")) {
							this.sendMessageAfterDownFile(connection);
						}
					} else {
						this.sendMessageAfterUploadFile(connection);
					}
				}
			} else if (msgType.equals("lzpublicgroup")) {
				if (chatType.equals("txt")) {
					this.publicGroupChatWithTxt(connection);
				} else if (chatType.equals("file") || chatType.equals("image")|| chatType.equals("folder")) {
					if (otherPara.size() > 0 && otherPara.containsKey("fileid")) {
						if (!otherPara.containsKey("getinfo")) {
							this.sendMessageAfterDownFile(connection);
						}
					} else {
						this.sendMessageAfterUploadFile(connection);
					}
				}
			} else if (msgType.equals("groupchat")) {
				if (chatType.equals("txt")) {
					this.mixGroupChatWithTxt(connection);
				} else if (chatType.equals("file") || chatType.equals("image")|| chatType.equals("folder")) {
					if (otherPara.size() > 0 && otherPara.containsKey("fileid")) {
						if (!otherPara.containsKey("getinfo")) {
							this.sendMessageAfterDownFile(connection);
						}
					} else {
						this.sendMessageAfterUploadFile(connection);
					}
				}
			}
			// Only this default branch clears and drops the parameters; the two branches above
			// leave otherPara as it was passed in.
			if (this.otherPara!=null) {
				this.otherPara.clear();
				this.otherPara = null;
			}
		}
	} 

	/**
	 * 发送单聊文字
	 * 
	 * @param connection
	 *            xmpp连接
	 */
	private void singleChatWithTxt(XMPPConnection connection) {
		OnlineUserDB onlineUserDB = new OnlineUserDB(getApplicationContext());
		String receiveUserID = userReceiveModelId;
		// 根据userid来获取userJid，如果接收人的信息不存在于数据库，则用userid直接作为userJid
		OnlineUserModel onlineUserModel = onlineUserDB.getOnlineUserModelByUserID(receiveUserID);
		String userJID = "";
		// A receiver missing from the online-user table is addressed by its raw user ID, used as
		// the JID.
		if (onlineUserModel == null) {
			userJID = receiveUserID;
		} else {
			userJID = onlineUserModel.getUserJID();
		}
		LZMessage message = new LZMessage();
		message.setAttribute("type", "chat");// 消息发送类型
		message.setAttribute("from", this.from);// 发送者jid
		message.setAttribute("to", userJID);// 发送给谁，对方的jid
		// Reuses the model's message ID; the save-log IQ sends the same ID as msgid, which links
		// the two packets.
		message.setAttribute("id",chatLogModel.getMsgID());// 消息的ID
		message.setAttribute("sendtime", LZDateUtil.date2Str(chatLogModel.getOriginalSendTime()));// 消息发送时间
		Element body = message.createElement("body");// 消息内容
		body.setText(chatLogModel.getContentText());// 内容是文字
		message.addChild(body);

		try {
			// A send failure is only logged, and the save-log IQ below is still attempted.
			connection.sendPacket(message);
		} catch (Exception e) {
			L.d(TAG, "singleChatWithTxt：消息发送失败");
		}

		this.sendSaveChatLogToServer(this.getApplicationContext(), connection, false, false,chatLogModel.getContentText());
	}

	/**
	 * 发送公共群聊文字
	 * 
	 * @param connection
	 *            xmpp连接
	 */
	private void publicGroupChatWithTxt(XMPPConnection connection) {
		LZMessage message = new LZMessage();
		// Public-group text uses type normal plus an lzmessagetype marker, and is addressed to the
		// dialog ID rather than to a user JID.
		message.setAttribute("type", "normal");
		message.setAttribute("lzmessagetype", "lzpublicgroup");
		message.setAttribute("from", this.from);// 发送者
		message.setAttribute("to", chatLogModel.getDialogID());// 发送给谁
		message.setAttribute("id", chatLogModel.getMsgID());// 消息id
		message.setAttribute("sendtime", LZDateUtil.date2Str(chatLogModel.getOriginalSendTime()));// 消息发送时间
		Element body = message.createElement("body");
		body.setText(chatLogModel.getContentText());// 内容是文字
		message.addChild(body);
		try {
			connection.sendPacket(message);
		} catch (Exception e) {
			L.d(TAG, "publicGroupChatWithTxt：消息发送失败");
		}

		this.sendSaveChatLogToServer(this.getApplicationContext(), connection,false, false,chatLogModel.getContentText());
	}

	/**
	 * 发送混合群聊文字
	 * 
	 * @param connection
	 *            xmpp连接
	 */
	private void mixGroupChatWithTxt(XMPPConnection connection) {
		LZMessage message = new LZMessage();
		// Mixed-group text uses the standard groupchat type, addressed to the dialog ID.
		message.setAttribute("type", "groupchat");
		message.setAttribute("from", this.from);
		message.setAttribute("to", chatLogModel.getDialogID());
		message.setAttribute("id", chatLogModel.getMsgID());
		message.setAttribute("sendtime", LZDateUtil.date2Str(chatLogModel.getOriginalSendTime()));
		Element body = message.createElement("body");
		body.setText(chatLogModel.getContentText());// 内容是文字
		message.addChild(body);
		try {
			connection.sendPacket(message);
		} catch (Exception e) {
			L.d(TAG, "publicGroupChatWithTxt：消息发送失败");
		}

		this.sendSaveChatLogToServer(this.getApplicationContext(), connection,false, false,chatLogModel.getContentText());
	}

	/**
	 * 发送文件
	 * 当文件上传成功，并获得id后，在这里发送文件的IQ，单聊时再发送保存聊天记录的IQ
	 * @param connection
	 *            xmpp连接
	 */
	private void sendMessageAfterUploadFile(XMPPConnection connection) {
		// The file notice is an IQ to the server's service name, not to the peer, and refers to
		// the uploaded file by its ID.
		L.d(TAG, "to:"+connection.getServiceName());
		FileModel fileModel = (FileModel) this.otherPara.get("filemodel");
		String filetype = (String) this.otherPara.get("filetype");

		LZIQ iq = new LZIQ();
		iq.setAttribute("type", "set");
		iq.setAttribute("from", this.from);
		iq.setAttribute("to", connection.getServiceName());
		iq.setAttribute("lztype", "lzfile");
		iq.setAttribute("processtype", "sendfile");
		Element item = iq.createElement("item");
		item.setAttribute("fileid", fileModel.getFileID());
		item.setAttribute("groupid", chatLogModel.getDialogID());
		// grouptype mirrors msgType; any other value leaves the attribute unset.
		if (chatLogModel.getMsgType().equals("chat")) {
			item.setAttribute("grouptype", "chat");
		} else if (chatLogModel.getMsgType().equals("lzpublicgroup")) {
			item.setAttribute("grouptype", "lzpublicgroup");
		} else if (chatLogModel.getMsgType().equals("groupchat")) {
			item.setAttribute("grouptype", "groupchat");
		}
		item.setAttribute("senderid", chatLogModel.getSenderID());
		item.setAttribute("filename", fileModel.getFile().getName());
		item.setAttribute("filesize", fileModel.getFile().length() + "");
		// 最近联系人会话表存储消息类型
		String latelyCotent = "";
		// The recent-conversation preview is a bracketed localized label followed by the file
		// name; an image named a.png gives the image label in brackets, then a.png.
		String image = "[" + this.getApplicationContext().getString(R.string.public_image) + "]";
		String file = "[" + this.getApplicationContext().getString(R.string.public_file) + "]";
		// Only images get iscutscreen; file and folder both use the file label.
		if (filetype.equals("image")) {
			item.setAttribute("iscutscreen", "true");
			latelyCotent = image + fileModel.getFile().getName();
		} else {
			latelyCotent = file + fileModel.getFile().getName();
		}
		iq.addChild(item);

		try {
			connection.sendPacket(iq);
		} catch (Exception e) {
			L.d(TAG, "singleChatWithFile：消息发送失败");
		}
		// Only one-to-one uploads also request a chat-log save; group uploads stop after the file
		// IQ.
		if (chatLogModel.getMsgType().equals("chat")) {
			this.sendSaveChatLogToServer(this.getApplicationContext(), connection, true,false, latelyCotent);
		}
	}

	/**
	 * 文件下载完成后，发送下载完成的消息和IQ
	 * 
	 * @param connection
	 *            xmpp连接
	 */
	private void sendMessageAfterDownFile(XMPPConnection connection) {
		// The fileid value is taken with toString, so it may be any non-null object.
		String fileId = this.otherPara.get("fileid").toString();

		String iqLzType = "";
		String messageItemAttribute = "";
		LZMessage message = new LZMessage();
		message.setAttribute("from", this.from);
		// One-to-one notices go to the stored receiver user ID as given, with no JID lookup,
		// unlike the text path.
		if (chatLogModel.getMsgType().equals("chat")) {
			message.setAttribute("to", userReceiveModelId);
		} else if (chatLogModel.getMsgType().equals("lzpublicgroup") || chatLogModel.getMsgType().equals("groupchat")) {
			message.setAttribute("to", chatLogModel.getDialogID());
		}

		// Image and file map to lzfile and the filename attribute, folder maps to lzfolder and
		// foldername; any other chatType leaves both empty.
		if (this.chatLogModel.getChatType().equals("image")) {
			iqLzType = "lzfile";
			messageItemAttribute = "filename";
		} else if (this.chatLogModel.getChatType().equals("file")) {
			iqLzType = "lzfile";
			messageItemAttribute = "filename";
		} else if (this.chatLogModel.getChatType().equals("folder")) {
			iqLzType = "lzfolder";
			messageItemAttribute = "foldername";
		}
		message.setAttribute("lzmessagetype",iqLzType);
		message.setAttribute("expandtype", "downloadover");
		// A fresh random ID is used because this notice is a separate message from the chat entry
		// it reports on.
		message.setAttribute("id", UUID.randomUUID().toString());// 消息id
		message.setAttribute("sendtime",LZDateUtil.date2Str(chatLogModel.getOriginalSendTime()));// 消息发送时间
		Element item = message.createElement("item");
		item.setAttribute("groupid", chatLogModel.getDialogID());
		item.setAttribute("fileid", fileId);
		if (chatLogModel.getMsgType().equals("chat")) {
			item.setAttribute("grouptype", "chat");
		} else if (chatLogModel.getMsgType().equals("lzpublicgroup")) {
			item.setAttribute("grouptype", "lzpublicgroup");
		} else if (chatLogModel.getMsgType().equals("groupchat")) {
			item.setAttribute("grouptype", "groupchat");
		}
		// The model's content text is taken as the file or folder name here.
		item.setAttribute(messageItemAttribute, chatLogModel.getContentText());
		// receiveuser carries the model's sender ID, which is the user who sent the file now
		// downloaded.
		item.setAttribute("receiveuser", chatLogModel.getSenderID());
		message.addChild(item);

		try {
			connection.sendPacket(message);
		} catch (Exception e) {
			L.d(TAG, "sendMessageAfterDownFile：消息发送失败，保存");
		}

		// Second packet: the server-side download record. It is sent even when the notice above
		// failed.
		LZIQ iq = new LZIQ();
		iq.setAttribute("type", "set");
		iq.setAttribute("from", this.from);
		iq.setAttribute("to", connection.getServiceName());
		iq.setAttribute("lztype", iqLzType);
		iq.setAttribute("processtype", "downloadfile");
		Element itemIQ = iq.createElement("item");
		itemIQ.setAttribute("fileid", fileId);
		// Records which local user downloaded the file and the link URL it came from.
		itemIQ.setAttribute("userid",this.getSpUtil().getCurrentUserID());
		itemIQ.setAttribute("filepath", this.chatLogModel.getLinkUrl());
		iq.addChild(itemIQ);

		try {
			connection.sendPacket(iq);
		} catch (Exception e) {
			L.d(TAG, "singleChatAfterDownFile：IQ发送失败");
		}
	}

	/**
	 * 发送消息状态改变，并清除该会话的未读消息数量
	 * 
	 * @param context
	 * @param connection
	 * @param otherPara
	 */
	private void sendUpdateMsgStateToServer(Context context,
			XMPPConnection connection, HashMap<String, Object> otherPara) {
		// Needs chat_Key and chatLogModel entries. When the model is null nothing is sent and the
		// badge is left unchanged.
		String chat_Key = otherPara.get("chat_Key").toString();
		ChatLogModel chatLogModel = (ChatLogModel) otherPara.get("chatLogModel");
		if (chatLogModel != null) {
			LZMessage message = new LZMessage();
			if (chat_Key.equals("groupchat")) {
				message.setAttribute("to", chatLogModel.getDialogID());
			} else if (chat_Key.equals("lzpublicgroup")) {
				message.setAttribute("to", chatLogModel.getDialogID());
			} else if (chat_Key.equals("chat")) {
				OnlineUserDB onlineUserDB = new OnlineUserDB(
						this.getApplicationContext());
				// For one-to-one chats, the peer is derived from the dialog ID and the current
				// user, then resolved to a JID with the same raw-ID fallback as text sends.
				String receiveUserID = LZDataManager
						.GetReceiveUserIDByDialogID(
								chatLogModel.getDialogID(),
								this.getCurrentUserID());
				OnlineUserModel onlineUserModel = onlineUserDB
						.getOnlineUserModelByUserID(receiveUserID);
				String userJID = "";
				if (onlineUserModel == null) {
					userJID = receiveUserID;
				} else {
					userJID = onlineUserModel.getUserJID();
				}
				message.setAttribute("to", userJID);// 发送给谁
			}
			message.setAttribute("from", this.from);
			message.setAttribute("id", UUID.randomUUID().toString());// 消息的id
			message.setAttribute("sendtime",LZDateUtil.date2Str(LZDataManager.GetCurrentDateTime()));// 消息发送时间
			message.setAttribute("lzmessagetype", "updatemsgstate");
			
			// updatetime is the message's original send time when set, otherwise now.
			if (chatLogModel.originalSendTime!=null) {
				message.setAttribute("updatetime",LZDateUtil.date2Str(chatLogModel.originalSendTime));// 更新时间
			}else {
				message.setAttribute("updatetime",LZDateUtil.date2Str(LZDataManager.GetCurrentDateTime()));// 更新时间
			}
			

			// xml body 是会话id
			Element item = message.createElement("body");
			item.setText(chatLogModel.getDialogID());
			message.addChild(item);
			// There is no try here, so if sending throws, the unread badge reset below is skipped.
			connection.sendPacket(message);
			// 发送完消息，需要清除未读消息数量
			ChatRecentDB chatRecentDb = new ChatRecentDB(this.getApplicationContext());
			chatRecentDb.updateBadgeCountTo0ByDialogID(chatLogModel.getDialogID());
			L.d(TAG, "发送updatemsgstate，更新消息状态");
		}
	}

	/**
	 * 发送保存聊天记录的IQ
	 * 
	 * @param isFile
	 *            是否是文件消息
	 * @param isRecvFile
	 *            是否是接收到的消息
	 * @param latelyContent
	 *            聊天内容
	 */
	private void sendSaveChatLogToServer(Context context,XMPPConnection connection, boolean isFile,
			boolean isRecvFile,String latelyContent) {
		// Saving is gated by a stored setting; when it is off, the method sends nothing at all.
		if (getSpUtil().getIsNeedUpload()) {

			LZIQ iq = new LZIQ();	
			iq.setAttribute("type", "set");// 消息发送类型
			iq.setAttribute("lztype", lztype);
			iq.setAttribute("processtype", processtype);
			iq.setAttribute("from", connection.getUser());// 发送者
			iq.setAttribute("to",connection.getServiceName());// 发送给谁
			
			Element ele = iq.createElement("item");

			// msgid ties the saved record to the message ID already sent for this chat entry.
			String chatLogID = this.chatLogModel.getMsgID();
			ele.setAttribute("msgid", chatLogID);// 消息id，该消息是那个聊天内容的消息id
			// File entries are saved as msgtype info, text entries as message.
			if (isFile) {
				ele.setAttribute("msgtype", "info");
			} else {
				ele.setAttribute("msgtype", "message");
			}
			ele.setAttribute("latelycontent", latelyContent);
			ele.setAttribute("userid", this.getCurrentUserID());// 保存到哪个用户的聊天记录

			String receiverID = "";
			if (this.chatLogModel.getMsgType().equals(
					"chat")) {
				// For one-to-one chats, a received entry is saved against the current user and a
				// sent one against the stored receiver. Groups send an empty receiverid.
				if (isRecvFile) {
					receiverID = this.getCurrentUserID();
				} else {
					receiverID = userReceiveModelId;
				}
				ele.setAttribute("receiverid", receiverID);
				ele.setAttribute("grouptype", "chat");
			} else if (this.chatLogModel.getMsgType().equals(
					"lzpublicgroup")) {
				ele.setAttribute("receiverid", "");
				ele.setAttribute("grouptype", "lzpublicgroup");
			} else if (this.chatLogModel.getMsgType().equals(
					"groupchat")) {
				ele.setAttribute("receiverid", "");
				ele.setAttribute("grouptype", "groupchat");
			}

			ele.setAttribute("senderid", chatLogModel.getSenderID());
			
			// 当前用户聊天
			if (getCurrentUserID().equals(this.chatLogModel.getSenderID())) {
				ele.setAttribute("sendername", getSpUtil().getShowUserName());
			} else {
				UserDB userDB = new UserDB(context);
				ele.setAttribute("sendername",userDB.getUserModel(this.chatLogModel.getSenderID()).getShowUserName());
			}

			ele.setAttribute("sendtime",LZDateUtil.date2Str(this.chatLogModel.getOriginalSendTime()));

			// File entries store a localized sent or received success text as content and build
			// linkurl as slash, directory, slash, name; directory d and name a.txt give /d/a.txt.
			if (isFile) {
				if (isRecvFile) {
					ele.setAttribute("content", context.getString(R.string.chat_file_recvsuccess));
				} else {
					ele.setAttribute("content", context.getString(R.string.chat_file_sendsuccess));
				}
				// /目录/fileName
				String linkuUrl = "";
				String paraDirectory = FileUtil.getCurretnServerMsgFileDirectroy();
				linkuUrl = "/"+ paraDirectory + "/" + this.chatLogModel.getContentText();
				ele.setAttribute("linkurl", linkuUrl);
			} else {
				ele.setAttribute("content", this.chatLogModel.getContentText());
				ele.setAttribute("linkurl", "");
			}
			ele.setAttribute("groupid", this.chatLogModel.getDialogID());
			iq.addChild(ele);
			try {
				connection.sendPacket(iq);
				// The full IQ XML is logged only after sendPacket returns without throwing.
				L.d(TAG_SAVACHATLOG, iq.toXML());
				L.d(TAG_SAVACHATLOG, "savechatlog：发送保存聊天记录的IQ");
			} catch (Exception e) {
				L.d(TAG, "sendSaveChatLogToServer：消息发送失败 "
						+ e.getMessage());
			}
		}
	}
	
}
