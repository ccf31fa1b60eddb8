/*
 * Handles task and reminder IQ packets. parser records the packet's process type and the current
 * activity name from shared preferences, then routes to one of five handlers by comparing the type
 * with string resources. The handlers read the kdom document and update the task table, shared
 * preferences or recent-chat counters. They then report back through the task callback, the
 * message callback or the IM service passed into parser. Those three references stay in fields
 * between calls, so the handlers rely on parser having stored them first.
 */
package com.obrobex.im.packet.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.bean.TaskModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.ChatRecentDB;
import com.obrobex.im.db.TaskDB;
import com.obrobex.im.interfaces.IIQForTaskInterface;
import com.obrobex.im.interfaces.IMessageInterface;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 管理任务提醒的xml解析
 * 
 * 
 */
public class LZTaskParse extends LZBasePacket {

	/**
	 * Preference store taken from the application singleton; getTaskSetting writes the can-delete
	 * flag and the address-replacement string into it.
	 */
	private LZSharePreferenceUtil spUtil;
	private Context context;

	private IIQForTaskInterface iIQForTaskInterface;
	private IMessageInterface iMessageInterface;
	/** IM服务，用于发送IQ请求 */
	public ImService mService;

	/**
	 * Activity name read at the start of each parser call; the handlers lowercase it to decide
	 * which screen's counters are updated and which callback is notified.
	 */
	private String currentActivity;
	/**
	 * Meaningful only during a parser call; it is reset to null once dispatch returns.
	 */
	private String processType;

	private static final String TAG = "LZTaskParser";

	/**
	 * The context is kept for string resources and for building the database helpers.
	 */
	public LZTaskParse(Context context) {

		this.context = context;

		spUtil = LZImApplication.getInstance().getSpUtil();
	}

	/**
	 * 处理iqpacket的xml解析数据
	 * 
	 * @param packet
	 * @param iIQForTaskInterface
	 * @param iMessageInterface
	 * @param mService
	 * @throws XmlPullParserException
	 * @throws java.io.IOException
	 */
	public void parser(LZIQ packet, IIQForTaskInterface iIQForTaskInterface,
			IMessageInterface iMessageInterface, ImService mService)
			throws XmlPullParserException, IOException {

		// The whole packet XML is logged before any handling.
		L.d(TAG, packet.toXML());

		// The callbacks and service go into fields so the private handlers, and the runnables they
		// post, can reach them; each call overwrites the previous ones.
		this.iIQForTaskInterface = iIQForTaskInterface;
		this.iMessageInterface = iMessageInterface;
		this.mService = mService;

		this.processType = packet.getProcesstype();
		this.currentActivity = getSpUtil().getCurrentActiviry();

		// 设置为true,每次获取item的xml都要将其改为true
		LZDataManager.isNeedRefreshMsgListView = true;

		// Matching against resource strings is exact and checked in this order; a type matching
		// none of them leaves only the refresh flag set.
		if (processType.equals(context
				.getString(R.string.iq_lztype_lztask_proce_tasksetting))) {
			getTaskSetting(packet);
		} else if (processType.equals(context
				.getString(R.string.iq_lztype_lztask_proce_gettask))) {
			getTaskInfo(packet);
		} else if (processType.equals(context
				.getString(R.string.iq_lztype_lztask_proce_getremind))) {
			getRemindInfo(packet);
		} else if (processType.equals(context
				.getString(R.string.iq_lztype_lztask_proce_updatetaskstate))) {
			getUpdateTaskState(packet);
		} else if (processType.equals(context
				.getString(R.string.iq_lztype_lztask_proce_deltask))) {
			getDelTask(packet);
		}

		processType = null;
	}

	/**
	 * 任务、提醒信息设置的xml解析
	 * 
	 * @param packet
	 */
	private void getTaskSetting(LZIQ packet) {
		Document document = packet.getDocument();
		Element root = document.getRootElement();

		for (int i = 0; i < root.getChildCount(); i++) {
			// 获取item节点的值
			Element eleItemCanDel = root.getElement(i);
			// The outer "item" carries the can-delete flag, and its nested items hold the
			// address-replacement settings.
			if (eleItemCanDel.getName().equals("item")) {

				// 任务是否可删除的标记
				String taskIsCanDel = eleItemCanDel.getAttributeValue("taskcandel");
				spUtil.setTaskIsCanDel(taskIsCanDel);

				for (int j = 0; j < eleItemCanDel.getChildCount(); j++) {
					// 获取item节点的值
					Element eleItemOutter = eleItemCanDel.getElement(j);
					if (eleItemOutter.getName().equals("item")) {

						// 地址转换的管理配置信息
						String replaceIP = "";
						// Builds one string of ip|repip pairs joined by "$": pairs a→b and c→d
						// give "a|b$c|d", and no inner items give an empty string.
						for (int k = 0; k < eleItemOutter.getChildCount(); k++) {
							// 获取item节点的值
							Element eleItemInner = eleItemOutter.getElement(k);
							if (eleItemInner.getName().equals("item")) {

								String ip = eleItemInner.getAttributeValue("ip");
								String repip = eleItemInner
										.getAttributeValue("repip");

								if (!TextUtils.isEmpty(replaceIP)) {
									replaceIP += "$";
								}

								replaceIP += ip + "|" + repip;
							}
						}

						// This is written once per outer item, so with several outer items the
						// last one's string is what remains stored.
						spUtil.setTaskReplaceIP(replaceIP);
					}
				}
			}
		}
	}

	@SuppressLint("DefaultLocale")
	private void getTaskInfo(LZIQ packet) {
		LinkedList<TaskModel> taskModelList = new LinkedList<TaskModel>();
		TaskDB taskDB = new TaskDB(context);
		Document document = packet.getDocument();
		Element root = document.getRootElement();
		for (int i = 0; i < root.getChildCount(); i++) {
			// 获取item节点的值
			Element element = root.getElement(i);

			// Each item becomes one task row with type 0; a readed attribute of "1" means read,
			// and any other value means unread.
			if (element != null && element.getName().equals("item")) {
				String tkid = element.getAttributeValue("id");
				String taskid = element.getAttributeValue("taskid");
				String recvuserid = element.getAttributeValue("recvuserid");
				String msgid = element.getAttributeValue("msgid");
				Date senddatetime = LZDateUtil.str2Date(element
						.getAttributeValue("senddatetime"));
				String content = element.getAttributeValue("content");
				String title = element.getAttributeValue("title");
				String url = element.getAttributeValue("url");
				boolean isReaded = element.getAttributeValue("readed").equals(
						"1");
				String senderid = element.getAttributeValue("senderid");

				TaskModel taskModel = new TaskModel();
				taskModel.setTKID(tkid);
				taskModel.setTaskID(taskid);
				taskModel.setMsgID(msgid);
				taskModel.setRecvUserID(recvuserid);
				taskModel.setSenderID(senderid);
				taskModel.setSendDateTime(senddatetime);
				taskModel.setTitle(title);
				taskModel.setContent(content);
				taskModel.setUrl(url);
				taskModel.setReaded(isReaded);
				taskModel.setType(0);

				taskModelList.add(taskModel);
			}
		}

		// Rows are stored before the counter update and the clear-all check below run.
		taskDB.addTaskWithList(taskModelList);

		// 添加chatrecent数据库表中相应的记录条数
		if (!currentActivity.toLowerCase().equals("searchactivity")) {
			// Search results leave the unread counter alone; otherwise the root's unreadcount,
			// parsed as a base-10 int, is passed to the recent-chat update for type 0.
			int unreadCount = Integer.parseInt(root
					.getAttributeValue("unreadcount"));
			taskDB.updateChatRecentInfo(0, unreadCount);
		}

		// 是否清空任务
		if (root.getAttributeValue("allcount").equals("0")) {
			// An allcount of "0" makes the database drop every stored task of type 0, after this
			// packet's rows were added.
			taskDB.deleteAllTaskByType("0", true);
		}

		// 通知界面本次加载的结果
		if (currentActivity.toLowerCase().equals("messagetaskremindlistactivity")
				|| currentActivity.toLowerCase().equals("searchactivity")) {
			int everyPageTaskCount = Integer.parseInt(context
					.getString(R.string.message_taskremind_pagetaskcount));
			boolean isLoadFinish = false;
			// A page shorter than the configured page size means there are no further pages. With
			// a page size of 20, 7 items report loading finished, while exactly 20 report that
			// more may follow.
			if (taskModelList.size() < everyPageTaskCount) {
				isLoadFinish = true;
			}
			// The list screen and the search screen receive the same flag through different
			// callback methods.
			if (!currentActivity.toLowerCase().equals("searchactivity"))
				iIQForTaskInterface.receiveIQForGetTask(isLoadFinish);
			else
				iIQForTaskInterface
						.receiveIQForGetTaskInSearchActivity(isLoadFinish);
		}

		if (iMessageInterface != null
				&& (currentActivity.toLowerCase().equals("messageactivity") || currentActivity.toLowerCase()
						.equals("mainactivity"))) {
			// The refresh runs only when both the service and its handler exist; otherwise the
			// message screen is not updated from here.
			if (mService != null && ImService.getLZIMServiceHandler() != null) {
				// The recent-chat query for the current user and the callback are handed to the
				// service handler's execute instead of running directly in this method.
				ImService.getLZIMServiceHandler().execute(new Runnable() {

					@Override
					public void run() {
						iMessageInterface.receiveMessageToRefresh(null, false,
								new ChatRecentDB(getApplicationContext())
										.getChatRecentListWithUserID(
												getCurrentUserID(), null));
					}
				});
			}
		}
	}

	/**
	 * Same flow as getTaskInfo, for reminders: rows are stored with type 1, the type-1 counter is
	 * updated, and an allcount of "0" clears type-1 tasks. Paging and refresh notifications work
	 * the same way.
	 */
	private void getRemindInfo(LZIQ packet) {
		LinkedList<TaskModel> taskModelList = new LinkedList<TaskModel>();
		TaskDB taskDB = new TaskDB(context);
		Document document = packet.getDocument();
		Element root = document.getRootElement();
		for (int i = 0; i < root.getChildCount(); i++) {
			// 获取item节点的值
			Element element = root.getElement(i);
			if (element != null && element.getName().equals("item")) {
				String tkid = element.getAttributeValue("id");
				String taskid = element.getAttributeValue("taskid");
				String recvuserid = element.getAttributeValue("recvuserid");
				String msgid = element.getAttributeValue("msgid");
				Date senddatetime = LZDateUtil.str2Date(element
						.getAttributeValue("senddatetime"));
				String content = element.getAttributeValue("content");
				String title = element.getAttributeValue("title");
				String url = element.getAttributeValue("url");
				boolean isReaded = element.getAttributeValue("readed").equals(
						"1");
				String senderid = element.getAttributeValue("senderid");

				TaskModel taskModel = new TaskModel();
				taskModel.setTKID(tkid);
				taskModel.setTaskID(taskid);
				taskModel.setMsgID(msgid);
				taskModel.setRecvUserID(recvuserid);
				taskModel.setSenderID(senderid);
				taskModel.setSendDateTime(senddatetime);
				taskModel.setTitle(title);
				taskModel.setContent(content);
				taskModel.setUrl(url);
				taskModel.setReaded(isReaded);
				taskModel.setType(1);

				taskModelList.add(taskModel);
			}
		}

		taskDB.addTaskWithList(taskModelList);

		// 添加chatrecent数据库表中相应的记录条数
		if (!currentActivity.toLowerCase().equals("searchactivity")) {
			int unreadCount = Integer.parseInt(root
					.getAttributeValue("unreadcount"));
			taskDB.updateChatRecentInfo(1, unreadCount);
		}

		// 是否清空任务
		if (root.getAttributeValue("allcount").equals("0")) {
			taskDB.deleteAllTaskByType("1", true);
		}
		// 通知界面本次加载的结果
		if (currentActivity.toLowerCase().equals("messagetaskremindlistactivity")
				|| currentActivity.toLowerCase().equals("searchactivity")) {
			int everyPageTaskCount = Integer.parseInt(context
					.getString(R.string.message_taskremind_pagetaskcount));
			boolean isLoadFinish = false;
			if (taskModelList.size() < everyPageTaskCount) {
				isLoadFinish = true;
			}
			if (!currentActivity.toLowerCase().equals("searchactivity"))
				iIQForTaskInterface.receiveIQForGetTask(isLoadFinish);
			else
				iIQForTaskInterface
						.receiveIQForGetTaskInSearchActivity(isLoadFinish);
		}

		if (iMessageInterface != null
				&& (currentActivity.toLowerCase().equals("messageactivity") || currentActivity.toLowerCase()
						.equals("mainactivity"))) {
			if (mService != null && ImService.getLZIMServiceHandler() != null) {
				ImService.getLZIMServiceHandler().execute(new Runnable() {

					@Override
					public void run() {
						iMessageInterface.receiveMessageToRefresh(null, false,
								new ChatRecentDB(getApplicationContext())
										.getChatRecentListWithUserID(
												getCurrentUserID(), null));
					}
				});

			}
		}
	}

	/**
	 * Applies a task state change reported by the server, and only when the root's type attribute
	 * is "result". The task key comes from the "taskid" attribute and is passed, with the task
	 * type, to both the database and the callback.
	 */
	private void getUpdateTaskState(LZIQ packet) {
		Document document = packet.getDocument();
		Element root = document.getRootElement();

		String type = root.getAttributeValue("type");
		String tkid = root.getAttributeValue("taskid");
		String tasktype = root.getAttributeValue("tasktype");

		if (type.equals("result")) {
			TaskDB taskDB = new TaskDB(context);
			taskDB.updateTaskState(tkid, tasktype);

			iIQForTaskInterface.reveiveIQForUpdateTaskState(tkid, tasktype);
		}
	}

	/**
	 * Removes one task locally and then notifies the callback with its key and type, whether or
	 * not a row was found.
	 */
	private void getDelTask(LZIQ packet) {
		Document document = packet.getDocument();
		Element root = document.getRootElement();

		root.getAttributeValue("type");
		String tkid = root.getAttributeValue("taskid");
		String tasktype = root.getAttributeValue("tasktype");

		// 删除本地任务，返回false时重新向服务器请求任务列表
		TaskDB taskDB = new TaskDB(context);
		// When deleteTask returns false, page 1 of the list is requested again from the server,
		// sized by the same page-count resource used for loading.
		boolean isExistsData = taskDB.deleteTask(tkid);
		if (!isExistsData) {
			HashMap<String, Object> otherPara = new HashMap<String, Object>();
			otherPara.put("pageindex", "1");
			otherPara.put("pagesize", context.getString(R.string.message_taskremind_pagetaskcount));
			// Type "1" re-requests reminders; "0" and any other value re-request tasks.
			if (tasktype.equals("0")) {
				mService.sendLZIQToXmppServer(R.string.iq_lztype_lztask,
						R.string.iq_lztype_lztask_proce_gettask, otherPara);
			} else if (tasktype.equals("1")) {
				mService.sendLZIQToXmppServer(R.string.iq_lztype_lztask,
						R.string.iq_lztype_lztask_proce_getremind, otherPara);
			} else {
				mService.sendLZIQToXmppServer(R.string.iq_lztype_lztask,
						R.string.iq_lztype_lztask_proce_gettask, otherPara);
			}
		}

		iIQForTaskInterface.reveiveIQForDelTask(tkid, tasktype);
	}

}
