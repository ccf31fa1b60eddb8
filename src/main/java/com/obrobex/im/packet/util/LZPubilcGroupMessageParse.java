/*
 * Processes incoming public group notification IQs. parser records the callback and the current
 * activity name, then dispatches by process type to one of three handlers: the full notification
 * list, a processing-state update, or a deletion. The list handler clears stored notifications and
 * reads each "item". It parses the item's "content" attribute as a separate XML document to get
 * the event details, and batch-saves those whose pkid is not found in the database. The update and
 * delete handlers act on one notification, keyed by the root "msgid", and then fire callbacks.
 * Some callbacks fire only when the recorded activity name matches.
 */
package com.obrobex.im.packet.util;

import android.content.Context;
import android.text.TextUtils;

import com.kxml2.kdom.Document;
import com.kxml2.kdom.Element;
import com.obrobex.im.R;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.PublicGroupNotificationModel;
import com.obrobex.im.common.LZIQ;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.PublicGroupNotificationDB;
import com.obrobex.im.interfaces.IIQForPublicGroupNotificationInterface;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParserException;

public class LZPubilcGroupMessageParse extends LZBasePacket {
	private static final String TAG = "LZPubilcGroupMessageParse";
	// 处理类别
	private String processType;
	/**
	 * May be null; every handler checks it before calling it.
	 */
	private IIQForPublicGroupNotificationInterface iIQForPublicGroupNotificationInterface;
	/**
	 * Read once per parser call; handlers compare it with "contactactivity" or
	 * "publicgroupactivity" to decide which UI callbacks to fire.
	 */
	private String currentActivity;

	/**
	 * A process type matching none of the three resource strings does nothing.
	 */
	public void parser(LZIQ iq, IIQForPublicGroupNotificationInterface iIQForPublicGroupNotificationInterface)
			throws XmlPullParserException, IOException {
		this.iIQForPublicGroupNotificationInterface = iIQForPublicGroupNotificationInterface;
		// 获得当前activity
		currentActivity = getCurrentActivity();
		iq.getAttribute("type");
		// 获得处理类别
		processType = iq.getProcesstype();
		if (processType.equals( getApplicationContext().getString(
						R.string.iq_lztype_lzpgmessage_proce_getpgmessages)))// 公共群信息
		{
			getPgMessages(getApplicationContext(),iq);	// 处理
			
		} else if (processType.equals(getApplicationContext().getString(R.string.iq_lztype_lzpgmessage_proce_updatemsgstate)))// 更新消息处理状态信息
		{
			getUpdateMsgState(iq);
		} else if (processType.equals(getApplicationContext().getString(R.string.iq_lztype_lzpgmessage_proce_delmsg)))// 删除群处理通知消息
		{
			getDelGroupNotificationMsg(iq);
		}
		processType = null;// 置空缓存
	}
	/***
	 * 获得公共群信息
	 * 
	 * @param context
	 * @param iq
	 */
	private void getPgMessages(Context context,LZIQ iq) 
	{
		PublicGroupNotificationDB publicGroupNotificationDB = new PublicGroupNotificationDB(context);
		PublicGroupDB publicGroupDB=new PublicGroupDB(context);
		//删除以前的消息
		publicGroupNotificationDB.deletePublicGroupNotification();	
		LinkedList<PublicGroupNotificationModel> publicGroupNotificationModellList=new LinkedList<PublicGroupNotificationModel>();
		Document document = iq.getDocument();
		Element root = document.getRootElement();
		for (int i = 0; i < root.getChildCount(); i++) {
			Element eleItem = root.getElement(i);
			if (eleItem != null && eleItem.getName().equals("item")) {
				//处理公共群消息
				String pkid = eleItem.getAttributeValue("pkid");
				String msgid = eleItem.getAttributeValue("id");
				String datetimestr = eleItem.getAttributeValue("datetime");
				Date datetime = LZDateUtil.str2Date(datetimestr);
				String state = eleItem.getAttributeValue("state");
				String processstate = eleItem.getAttributeValue("processstate");
				// processstate "2" ends the whole loop, not just this item: later items are
				// ignored, but items already collected are still saved below.
				if(processstate.equals("2")){
					//遇到处理状态为2的消息时停止解析
					break;
				}
				String content = eleItem.getAttributeValue("content");
				// The content attribute holds an XML document of its own. If parsing it or reading
				// its fields throws, the catch below skips this item.
				StringReader stringEleStateInfo = new StringReader(content);// 公共群的操作知会类型（加入公共群，通过或者拒绝既是这里概念）
				InputSource inputEstateInfo = new InputSource(stringEleStateInfo);
				// These defaults stay if the content does not overwrite them; groupname starts as
				// "--".
				String processType = "";// 处理类型
				String adduserid="";// 事件发起人
				String adminuserid="";//管理员ID
				String userid="";//事件主人公
				String groupname = "--";// 公共群名称
				String groupid = "";// 公共群ID
				try 
				{
					adminuserid = "";
					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
					try {
						// 禁止DOCTYPE，防止外部实体注入
						documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException e) {
						// 解析器不支持该特性时使用默认配置
					}
					// Only the content's root element is used. W3C DOM getAttribute returns an
					// empty string for an absent attribute, so the fields below become "" rather
					// than null.
					org.w3c.dom.Element eleState = documentBuilderFactory
							.newDocumentBuilder()
							.parse(inputEstateInfo)
							.getDocumentElement();
					processType = eleState.getAttribute("processtype");// 处理类型
					adduserid = eleState.getAttribute("adduser"); //申请加入人ID
					// The item's own "id" read earlier is replaced here by the content's
					// joinmsgid; the join branch replaces it again with the content's id.
					msgid=eleState.getAttribute("joinmsgid");//用作请求的id
					groupid = eleState.getAttribute("groupid"); //公共群ID
					userid = eleState.getAttribute("userid"); //用户ID
					groupname=eleState.getAttribute("groupname");
					// An empty name in the content falls back to the locally stored group's name,
					// and stays empty if the group is not stored.
					if(TextUtils.isEmpty(groupname)){
						//服务器那边可能没有公共群名称
						PublicGroupModel publicGroupModel=publicGroupDB.getPublicGroupModel(groupid);
						if(publicGroupModel!=null)
						{
							groupname=publicGroupModel.getGroupName();
						}
					}
					
					// 加入公共群时，msgid取join里的id
					if (processType.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_join))) 
					{
						// 加入公共群
						msgid = eleState.getAttribute("id");//用作请求的id
						// For a join, the applicant is the content's userid. The group name is
						// always looked up locally by dialog id, replacing any name found above.
						adduserid = eleState.getAttribute("userid"); // 申请加入人ID
						groupid = eleState.getAttribute("groupid");           // 公共群ID                                          
						groupname=publicGroupDB.getPublicGroupNameWithDialogID(groupid);//公共群名称
					}
					// 拒绝加入公共群消息
					if (processType.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_refusejoin))) 
					{
						// A refusal takes pkid from the content, so the duplicate check below uses
						// that pkid. The group name is taken as-is here, with no local fallback.
						adminuserid = eleState.getAttribute("adminuser"); //管理员ID
						msgid = eleState.getAttribute("joinmsgid");       // 用作请求的id
						pkid = eleState.getAttribute("pkid");
						groupid = eleState.getAttribute("groupid");       // 公共群ID    
						groupname = eleState.getAttribute("groupname");   // 公共群名称
						userid=eleState.getAttribute("userid");//用户ID
					}
					
					
					// 设置管理员 || 取消管理员
					if (processType.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_addadmin))
							|| processType.equals(context.getString(R.string.iq_lztype_lzpublicgroup_proce_removeadmin))) 
					{
						// Each "item" overwrites the same variables, so only the last one counts.
						// With two admin items, the saved user, group and admin ids are the second
						// item's.
						NodeList nodes = eleState.getElementsByTagName("item");
						for (int j = 0; j < nodes.getLength(); j++) 
						{
							org.w3c.dom.Element ele1 = (org.w3c.dom.Element) nodes.item(j);
							userid = ele1.getAttribute("userid");
							groupid = ele1.getAttribute("groupid");
							groupname = ele1.getAttribute("groupname");
							adminuserid = ele1.getAttribute("adminuser");
							if(TextUtils.isEmpty(groupname)){
								//服务器那边可能没有公共群名称
								PublicGroupModel publicGroupModel=publicGroupDB.getPublicGroupModel(groupid);
								if(publicGroupModel!=null)
								{
									groupname=publicGroupModel.getGroupName();
								}
							}
						}
					}
				} catch (Exception ex) 
				{
					// The item is skipped; the other items are still collected and saved.
					L.d(TAG, "解析出错：getPgMessages " + ex.getMessage());
					continue;
				}
					//如果pkid不存在，保存该通知
					PublicGroupNotificationModel publicGroupNotificationCheck=publicGroupNotificationDB.getPublicGroupNotificationWithPkid(pkid);
					// The lookup runs against the database, and the list is saved only after the
					// loop, so it cannot see items added earlier from this same packet.
					if(publicGroupNotificationCheck==null)
					{
						PublicGroupNotificationModel publicGroupNotificationModel=new PublicGroupNotificationModel();//请求数据
						publicGroupNotificationModel.setPKID(pkid);
						publicGroupNotificationModel.setMsgID(msgid);
						publicGroupNotificationModel.setDateTime(datetime);
						publicGroupNotificationModel.setState(state);
						publicGroupNotificationModel.setProgressState(processstate);
						publicGroupNotificationModel.setProgressType(processType);
						publicGroupNotificationModel.setUserID(userid);
						publicGroupNotificationModel.setGroupID(groupid);
						publicGroupNotificationModel.setGroupName(groupname);
						publicGroupNotificationModel.setAddUserID(adduserid);
						publicGroupNotificationModel.setAdminUserID(adminuserid);
						publicGroupNotificationModellList.add(publicGroupNotificationModel);
					}
				}
			}
		//保存处理数据
		publicGroupNotificationDB.addPublicGroupNotificationWithList(publicGroupNotificationModellList);
		// The contact list is refreshed only while the current activity is contactactivity
		// and a callback was given.
		if(currentActivity.equals("contactactivity"))
		{
			if(iIQForPublicGroupNotificationInterface!=null)
			{
				//更新联系人列表
				iIQForPublicGroupNotificationInterface.receiverUpdateContactUI(true);
			}
		}
	}
	/**
	 * 更新消息处理状态
	 * @param iq
	 */
	private void getUpdateMsgState(LZIQ iq)
	{
		// Logs the whole IQ as XML before handling it.
		L.d(TAG, "更新状态："+iq.toXML());
		// 设置解析内容,返回解析后内容
		Document document = iq.getDocument();
		Element root = document.getRootElement();
		String msgid = root.getAttributeValue("msgid");
		String processstate = root.getAttributeValue("processstate");// 消息处理
		// The root "msgid" value is passed as the key to updataPublicGroupNotificationWithPkid,
		// together with the new processing state.
		new PublicGroupNotificationDB(getApplicationContext()).updataPublicGroupNotificationWithPkid(msgid, processstate);
		if(iIQForPublicGroupNotificationInterface!=null)
		{
			// The group view is refreshed only on the public group screen, but the toast callback
			// below fires on any screen whenever a callback exists.
			if(currentActivity.equals("publicgroupactivity"))
			{
				//公共群界面
				iIQForPublicGroupNotificationInterface.refreshPublicGroupView();
			}
		}
		if(iIQForPublicGroupNotificationInterface!=null)
		{
			//显示公共群提示
			iIQForPublicGroupNotificationInterface.receiverShowGroupNotificationToast(true);
		}
	}
	/**
	 * 删除群处理通知消息
	 * @param iq
	 */
	private void getDelGroupNotificationMsg(LZIQ iq)
	{
		L.d(TAG, "收到删除群通知");
		// 设置解析内容,返回解析后内容
		Document document = iq.getDocument();
		Element root = document.getRootElement();
		String msgid = root.getAttributeValue("msgid");		
		// The root "msgid" value is passed as the key to deletePublicGroupNotificationWithPkID;
		// the callback then reports true without checking whether a row was removed.
		new PublicGroupNotificationDB(getApplicationContext()).deletePublicGroupNotificationWithPkID(msgid);
		if(iIQForPublicGroupNotificationInterface!=null)
		{
			//通知已删除群通知
			iIQForPublicGroupNotificationInterface.receiverDelGroupNotification(true);
		}
	}
}
