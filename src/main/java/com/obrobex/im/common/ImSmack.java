/*
 * Keeps one XMPP connection for the IM client through Smack: it builds the connection from the
 * stored host and port, authenticates with a custom PLAIN mechanism, and sends custom IQ and
 * message packets. Incoming IQ, message and presence packets go through Smack listeners to
 * per-type parser classes and to callback interfaces that other code assigns to the public fields.
 * The login sequence runs in this order: login() rebuilds and connects the connection,
 * authenticates, registers all listeners and sends an update-info IQ. The reply to that IQ
 * triggers sendToXmppServerLoginData, which sends a batch of data requests, and the last awaited
 * lzlogingdata reply refreshes the cached user and org lists and calls imConnectionStatusCallback.
 * Liveness is kept by AlarmManager broadcasts that send pings every minute and log out after three
 * unanswered ones; this needs mService to be assigned before registerAllListener runs.
 */
package com.obrobex.im.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.LoginActivity;
import com.obrobex.im.bean.ChatLogModel;
import com.obrobex.im.db.OrgDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.interfaces.IChatActivityInterface;
import com.obrobex.im.interfaces.IIQForAndroidVersionInterface;
import com.obrobex.im.interfaces.IIQForChatLogInterface;
import com.obrobex.im.interfaces.IIQForGetLocaitonInterface;
import com.obrobex.im.interfaces.IIQForLatelyuserInterface;
import com.obrobex.im.interfaces.IIQForMixGroupInterface;
import com.obrobex.im.interfaces.IIQForMobileMenuInterface;
import com.obrobex.im.interfaces.IIQForMyGroupInterface;
import com.obrobex.im.interfaces.IIQForPingInterface;
import com.obrobex.im.interfaces.IIQForPublicGroupFileInterface;
import com.obrobex.im.interfaces.IIQForPublicGroupInterface;
import com.obrobex.im.interfaces.IIQForPublicGroupNotificationInterface;
import com.obrobex.im.interfaces.IIQForTaskInterface;
import com.obrobex.im.interfaces.IIQForUserInfoInterface;
import com.obrobex.im.interfaces.IIQForUserSettingInterface;
import com.obrobex.im.interfaces.IMConnectionStatusCallback;
import com.obrobex.im.interfaces.IMessageInterface;
import com.obrobex.im.interfaces.IPresenceForOnLineUserInterface;
import com.obrobex.im.packet.util.LZAndroidVersionParse;
import com.obrobex.im.packet.util.LZAndroidVersionSend;
import com.obrobex.im.packet.util.LZChatLogParse;
import com.obrobex.im.packet.util.LZChatLogSend;
import com.obrobex.im.packet.util.LZDBManager;
import com.obrobex.im.packet.util.LZLatelyuserParse;
import com.obrobex.im.packet.util.LZLatelyuserSend;
import com.obrobex.im.packet.util.LZLocationCheckInParse;
import com.obrobex.im.packet.util.LZLocationCheckInSend;
import com.obrobex.im.packet.util.LZLoginDataParse;
import com.obrobex.im.packet.util.LZLoginDataSend;
import com.obrobex.im.packet.util.LZMessageParse;
import com.obrobex.im.packet.util.LZMessageSend;
import com.obrobex.im.packet.util.LZMixGroupParse;
import com.obrobex.im.packet.util.LZMixGroupSend;
import com.obrobex.im.packet.util.LZMobileMenuParse;
import com.obrobex.im.packet.util.LZMobileMenuSend;
import com.obrobex.im.packet.util.LZMyGroupParse;
import com.obrobex.im.packet.util.LZMyGroupSend;
import com.obrobex.im.packet.util.LZPresenceParse;
import com.obrobex.im.packet.util.LZPresenceSend;
import com.obrobex.im.packet.util.LZPubilcGroupFileParse;
import com.obrobex.im.packet.util.LZPubilcGroupFileSend;
import com.obrobex.im.packet.util.LZPubilcGroupMessageParse;
import com.obrobex.im.packet.util.LZPubilcGroupMessageSend;
import com.obrobex.im.packet.util.LZPublicGroupParse;
import com.obrobex.im.packet.util.LZPublicGroupSend;
import com.obrobex.im.packet.util.LZSystemNoticeParse;
import com.obrobex.im.packet.util.LZTaskParse;
import com.obrobex.im.packet.util.LZTaskSend;
import com.obrobex.im.packet.util.LZUpdateInfoParse;
import com.obrobex.im.packet.util.LZUpdateInfoSend;
import com.obrobex.im.packet.util.LZUserInfoParse;
import com.obrobex.im.packet.util.LZUserInfoSend;
import com.obrobex.im.packet.util.LZUserSettingParse;
import com.obrobex.im.packet.util.LZUserSettingSend;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLMechanism.Failure;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Static initializers run in textual order, so the eager instance below is built before
 * registerSmackProviders runs. The constructor only creates the configuration and an unconnected
 * XMPPConnection, and the providers are registered before login() can connect.
 */
public class ImSmack {

	/**
	 * Separate log tag used only when the first-login data sync is found to be complete.
	 */
	private final static String TAG_LOGIN_DATA_SUCCESS = "ImSmack_logindatasuccess";
	private static final String TAG = "ImSmack";
	/**
	 * Created when the class loads, so getInstance only builds a new instance if some caller sets
	 * this public field back to null.
	 */
	public static volatile ImSmack imSmack = new ImSmack();

	static {
		// Without these registrations, incoming lziq, lzmessage, lzpresence and lzfailure elements
		// would not be turned into the LZ packet classes that the listeners below test for with
		// instanceof.
		registerSmackProviders();
	}

	/**
	 * Taken from the application singleton, so it outlives activities; it is used to resolve the
	 * lztype string resources, open the database helpers and start the login activity.
	 */
	private Context applicationContext;
	private XMPPConnection xmppConnection;
	private ConnectionConfiguration imConnectionConfiguration;
	private ConnectionListener xmppConnectionListener;

	//解析实例
	public LZPresenceParse lzPresenceParse;
	/**
	 * Unlike most parsers, this one is created lazily on the first lzlogingdata IQ and then kept
	 * for every later one, so the same object is asked checkIsAllReceived on each packet.
	 */
	public LZLoginDataParse lzLoginDataParse;
	public LZTaskParse lzTaskParse;
	public LZMobileMenuParse lzMobileMenuParse;
	//发送实例
	public LZLoginDataSend lzLoginDataSend;
	public LZUserInfoSend lzUserInfoSend;
	public LZTaskSend lzTaskSend;
	public LZAndroidVersionSend lzAndroidVersionSend;
	/**
	 * Created lazily with the context on the first shared-file IQ and reused afterwards.
	 */
	public LZPubilcGroupFileParse lzPublcGroupFileParse;
	public IIQForAndroidVersionInterface iIQForAndroidVersionInterface;
	public IIQForUserSettingInterface iIQForUserSettingInterface;
	public IIQForTaskInterface iIQForTaskInterface;
	public IIQForGetLocaitonInterface iIQForGetLocaitonInterface;
	public IMessageInterface iMessageInterface;

	public IPresenceForOnLineUserInterface iPresenceForOnLineUserInterface;

	public LZLatelyuserSend lzLatelyuserSend;
	public LZLocationCheckInSend lzLocationCheckInSend;
	public IIQForLatelyuserInterface iIQForLatelyuserInterface;
	public IIQForMixGroupInterface iIQForMixGroupInterface;
	public IIQForMobileMenuInterface iIQForMobileMenuInterface;
	/**
	 * xmpp 相关接口的监听
	 */
	private PacketListener imIQPacketListener;
	private PacketListener imMessagePacketListener;
	private PacketListener imPresencePacketListener;
	private PacketListener imPingListener;
	private PacketListener imFailurePacketListener;
	/**
	 * These callback fields stay null until UI or service code assigns them; listeners read them
	 * when a packet arrives, so whatever object is assigned at that moment receives the result.
	 */
	public IMConnectionStatusCallback imConnectionStatusCallback = null;
	public IChatActivityInterface ichatActivityInterface = null;
	public IIQForUserInfoInterface iIQForUserInfoInterface = null;
	public IIQForMyGroupInterface iIQForMyGroupInterface = null;
	public IIQForPublicGroupInterface iIQForPublicGroupInterface = null;
	public IIQForChatLogInterface iIQForChatLogInterface = null;
	public IIQForPublicGroupNotificationInterface iIQForPublicGroupNotificationInterface = null;
	public IIQForPublicGroupFileInterface iIQForPublicGroupFileInterface = null;
	public IIQForPingInterface iIQForPingInterface = null;

    /**
     * Each provider is keyed by element name and the "jabber:client" namespace, and Smack's parser
     * uses that pair to pick a provider. Registering LZSASLPlainMechanism under "PLAIN" makes
     * authentication use it in place of Smack's built-in PLAIN mechanism; login() feeds it extra
     * parameters through LoginParamAddItem.
     */
    static void registerSmackProviders() {
        ProviderManager pm = ProviderManager.getInstance();
        //注册自定义的IQ和扩展包解析器，namespace与xmlPull中的namespace相对应
        pm.addIQProvider("lziq", "jabber:client", new LZIQ());
        pm.addExtensionProvider("lzmessage", "jabber:client", new LZMessage());
        pm.addExtensionProvider("lzpresence", "jabber:client",new LZPresence(Presence.Type.available));
        pm.addExtensionProvider("lzfailure", "jabber:client",new LZFailure(""));
        SASLAuthentication.registerSASLMechanism("PLAIN", LZSASLPlainMechanism.class);
    }
    /**
     * Reads the server host and port saved in shared preferences; login() reads them again later,
     * so a changed address takes effect on the next login.
     */
    private ImSmack() {
        applicationContext = LZImApplication.getInstance().getApplicationContext();

		//通过设置host和port设置连接的XMPP服务器
        setHostAndPort(LZImApplication.getInstance().getSpUtil().getXmppServerHost(),LZImApplication.getInstance().getSpUtil().getXmppServerPort());
    }

    /**
     * Smack 3.2.1 的连接不能更换服务器地址：按地址新建配置和连接，旧连接先断开
     */
    private void setHostAndPort(String host, int port) {
        if (imConnectionConfiguration != null) {//旧连接不再由Smack自动重连，以免它在新连接之后再次登录
            imConnectionConfiguration.setReconnectionAllowed(false);
        }
        // Only a live connection is disconnected; the old connection object is then replaced.
        // Listeners registered on it do not move to the new one, which is why login() registers
        // all listeners again after a successful login.
        if (xmppConnection != null && xmppConnection.isConnected()) {
            xmppConnection.disconnect();
        }
        // A new configuration is built on every call, because the existing connection object keeps
        // the address it was created with.
        imConnectionConfiguration = new ConnectionConfiguration(host, port);
        //setDebuggerEnabled 设置如同一个控制台一样的视图进行调试
		imConnectionConfiguration.setDebuggerEnabled(L.isDebug);
		//设置自动重连
		imConnectionConfiguration.setReconnectionAllowed(true);
		//SecurityMode.disabled  连接不使用TLS安全认证
		imConnectionConfiguration.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		imConnectionConfiguration.setCompressionEnabled(false);
		// With sendPresence off, Smack does not broadcast an initial available presence on login;
		// the only presence this class sends itself is the "unavailable" one in disconnect.
		imConnectionConfiguration.setSendPresence(false);
		xmppConnection = new XMPPConnection(imConnectionConfiguration);

    }
	/**
	 * Double-checked locking on the class; with the volatile field, a thread that sees a non-null
	 * reference also sees a fully built instance.
	 */
	public static ImSmack getInstance() {
		L.d(ImSmack.TAG, "服务器为1：");
		if (imSmack == null) {
			synchronized (ImSmack.class) {
				if (imSmack == null) {
					imSmack = new ImSmack();
				}
			}
		}
		return imSmack;
	}
	/**
	 * 断开连接
	 * */
	public synchronized boolean disconnect(boolean isSendPresence) {
		// Returns true unless an exception is thrown, including when the connection was already
		// closed. mService is cleared in both cases, so the service must assign it again before
		// registerAllListener is next called, since the ping setup dereferences it.
		boolean disRet = true;
		try {
			L.d(TAG, "断开连接");
			if (xmppConnection.isConnected()) {
				L.d(TAG, "需要断开");
				if (isSendPresence) {//发送离线状态
					// The unavailable presence has to go out before disconnect(), because packets
					// cannot be sent on a closed connection.
					LZPresenceSend presenceSend = new LZPresenceSend(applicationContext);
					presenceSend.sendLZPresenceToXmppServer(xmppConnection,"unavailable");
				}
				xmppConnection.disconnect();
			}
			mService = null;
			L.d(TAG, "退出执行完毕");
		} catch (Exception e) {
			disRet = false;
			e.printStackTrace();
		}
		return disRet;
	}

	public XMPPConnection getXmppConnection() {
		return xmppConnection;
	}

	/**
	 * 注册所有监听
	 * */
	public void registerAllListener() {

		// If the connection is not connected and authenticated, nothing is registered and no error
		// is reported. The order matters only for the last step: registerAutoPingListener also
		// registers broadcast receivers and schedules the ping alarm on mService.
		L.d(TAG, "注册所有监听");
		if (isAuthenticated()) {
			L.d(TAG, "注册所有监听--注册成功");
			registerIQListener();
			registerMessageListener();
			registerPresenceListener();
			registerAutoPingListener();
		}
	}

	/**
	 * 注册IQ列表,轮询接收服务器消息
	 **/
	public void registerIQListener() {
		// The previous listener is removed first so that registering again on the same connection
		// does not handle each packet twice.
		if (imIQPacketListener != null) {
			xmppConnection.removePacketListener(imIQPacketListener);
		}

		// Each LZIQ is dispatched by comparing its lztype with string resources; the first match
		// wins and an unknown lztype is ignored.
		imIQPacketListener = new PacketListener() {

			@Override
			public void processPacket(Packet packet) {
				try {
					L.d(TAG, "收到IQ:" + packet.toXML());
					if (packet instanceof LZIQ) {
						LZIQ lziq = (LZIQ) packet;
						String lzType = lziq.getLztype();
						// Ping IQs are skipped here because the listener from
						// registerAutoPingListener handles them.
						if (!lzType.equals(applicationContext.getString(R.string.iq_lztype_ping))) {
							L.d(TAG,"----"+lzType+"=========="+lziq.getProcesstype());
							// This is the reply to the update-info IQ that login() sends. If the
							// reply's isgetdata attribute is "false", the connection callback
							// fires at once without a data pull. Otherwise the local tables are
							// checked or created before the full data request batch is sent.
							if (lzType.equals(applicationContext.getString(R.string.iq_lztype_lzupdateinfo))) {

								//解析更新接收实例
								LZUpdateInfoParse parse=new LZUpdateInfoParse();
								if (parse.parser(lziq)) {
									if (lziq.getAttribute("isgetdata")!= null && !TextUtils.isEmpty(lziq.getAttribute("isgetdata"))&& lziq.getAttribute("isgetdata").equals("false")) {
										//更新本地数据完毕
										L.d(TAG,lziq.getAttribute("isgetdata"));
										imConnectionStatusCallback.connectionStatusChanged(0,"sync lgoin success");
									}else{
										LZDBManager mDbManger = LZDBManager.getInstance();
										mDbManger.checkIsNeedCreateTable(LZImApplication.getInstance().getApplicationContext());
										sendToXmppServerLoginData(xmppConnection);
									}

								}else {
									// The exception is caught at the bottom of this listener and
									// only printed, so no status callback fires for this login.
									throw new Exception("lzupdateinfo parser is Exception");
								}

							}else if (lzType.equals(applicationContext.getString(R.string.iq_lztype_lzlogingdata))) {

									if (lzLoginDataParse==null) {
										lzLoginDataParse=new LZLoginDataParse();
									}
									if (lzLoginDataSend==null) {
										lzLoginDataSend=new LZLoginDataSend();
									}
									//解析登录后的数据
									lzLoginDataParse.parser(lziq,iIQForUserSettingInterface,iPresenceForOnLineUserInterface);
									//判断当前的用户是否为第一次登陆
									if ( LZDataManager.CheckTheUserIsFirstLogin())
									{
										//如果是第一次登陆，那么要在所有代码执行完毕后，再去提示消息加载完毕
										L.d(TAG, "第一次登录，或切换了用户");
										// On a first login, completion is only checked when the
										// packet's processtype is org, user, userorgmap or group.
										// The callback therefore fires on the address-book packet
										// that arrives last, and only after checkIsAllReceived
										// reports every expected part.
										String processType=lziq.getProcesstype();
										//收到通讯录相关数据且全部接收完毕时回调
										if ((processType.equals("org")
												||processType.equals("user")
												||processType.equals("userorgmap")
												||processType.equals("group"))
												&& lzLoginDataParse.checkIsAllReceived()
												)
										{
											L.d(TAG_LOGIN_DATA_SUCCESS,"数据接收完毕，已经可以回调");
											lzLoginDataParse.UpdateKeyStatus();
											if(imConnectionStatusCallback == null)
											{
												L.d(TAG,"imConnectionStatusCallback为空，登录回调失败");
											}
											// The in-memory user list and org list are rebuilt
											// from the database right after the sync, so readers
											// of these application-wide lists see the new data.
											synchronized (LZImApplication.orgAllUserListLock) {
												LZImApplication.orgAllUserList = new UserDB(applicationContext).getUsersAndSortList(2, null,true, null);
											}
											synchronized (LZImApplication.orgGroupUserList) {
												LZImApplication.orgGroupUserList = new OrgDB(applicationContext).getAllOrgsInfoList(true, null);
											}
											// Marking the app as connected also makes
											// PongTimeoutAlarmReceiver start counting missed
											// pongs.
											LZImApplication.getInstance().getSpUtil().setAppIsConnectedWithServer(true);
											imConnectionStatusCallback.connectionStatusChanged(0,"sync lgoin success");

										}
									}
									else// 非第一次登录
									{
										// After the first login, any lzlogingdata packet may
										// complete the sync, whatever its processtype, once
										// checkIsAllReceived is true.
										if (lzLoginDataParse.checkIsAllReceived())
										{
											lzLoginDataParse.UpdateKeyStatus();
											L.d("MessageActivity", "数据异步获取完毕");
											LZImApplication.getInstance();
											synchronized (LZImApplication.orgAllUserListLock) {
												LZImApplication.orgAllUserList = new UserDB(applicationContext).getUsersAndSortList(2, null,true, null);
											}
											synchronized (LZImApplication.orgGroupUserList) {
												LZImApplication.orgGroupUserList = new OrgDB(applicationContext).getAllOrgsInfoList(true, null);
											}
											LZImApplication.getInstance().getSpUtil().setAppIsConnectedWithServer(true);
											imConnectionStatusCallback.connectionStatusChanged(0,"sync lgoin success");
										}
									}
							}else if (lzType.equals(applicationContext.getString(R.string.iq_lztype_lzchatlog))) {
								// Most parsers are created fresh for each packet and get the
								// current callback field, which may be null if no screen has
								// registered one.
								LZChatLogParse parse=new LZChatLogParse();
								parse.parser(lziq,iIQForChatLogInterface);
							}else if (lzType.equals(applicationContext.getString(R.string.iq_lztype_lzpublicgroup))) {
								LZPublicGroupParse parse=new LZPublicGroupParse();
								// Public-group and mix-group parsing also receive mService, which
								// is null after disconnect().
								parse.parser(lziq,mService,iIQForPublicGroupInterface,iIQForPublicGroupNotificationInterface);
							}else if (lzType.equals(applicationContext.getString(R.string.iq_lztype_lzpgmessage))) {
								LZPubilcGroupMessageParse parse=new LZPubilcGroupMessageParse();
								parse.parser(lziq,iIQForPublicGroupNotificationInterface);
							}else if (lzType.equals(applicationContext.getString(R.string.iq_lztype_lzuserinfo))) {
								LZUserInfoParse parse=new LZUserInfoParse();
								parse.parser(lziq, iIQForUserInfoInterface);
							}else if (lzType.equals(applicationContext.getString(R.string.iq_lztype_lzmygroup))) {
								LZMyGroupParse parse=new LZMyGroupParse();
								parse.parser(lziq, iIQForMyGroupInterface);
							}else if (lzType.equals(applicationContext.getString(R.string.iq_lztype_lzpgsharefile))) {
								if (lzPublcGroupFileParse==null) {
									lzPublcGroupFileParse=new LZPubilcGroupFileParse(applicationContext);
								}
								lzPublcGroupFileParse.parser(lziq, iIQForPublicGroupFileInterface);
							}else if (lzType.equals(applicationContext.getString(R.string.iq_lztype_lzmixgroup))) {
								new LZMixGroupParse().parser(lziq, mService, iIQForMixGroupInterface);
							}else if (lzType.equals(applicationContext.getString(R.string.iq_lztype_lzusersetting))) {
								//解析客户端设置单一接收
								new LZUserSettingParse().parser(lziq,iIQForUserSettingInterface);
							}else if (lzType.equals(applicationContext.getString(R.string.iq_lztype_lzmobilemenu))) {
								// The mobile-menu and task parsers are created lazily and kept,
								// like the login-data parser.
								if (lzMobileMenuParse == null) {
									lzMobileMenuParse = new LZMobileMenuParse();
								}
								lzMobileMenuParse.parser(lziq,iIQForMobileMenuInterface);
							}else if (lzType.equals(applicationContext.getString(R.string.iq_lztype_lztask))) {
								if (lzTaskParse==null) {
									lzTaskParse=new LZTaskParse(applicationContext);
								}
								lzTaskParse.parser(lziq,iIQForTaskInterface,iMessageInterface,mService);
								//终端更新手机
							}else if (lzType.equals(applicationContext.getString(R.string.iq_lztype_androidversion))) {

								LZAndroidVersionParse androidVersionParse=new LZAndroidVersionParse();
								androidVersionParse.parser(lziq,iIQForAndroidVersionInterface);
							}else if (lzType.equals(applicationContext.getString(R.string.iq_lztype_lzsystemnotice))) {

								// A system notice with the logout processtype forces this client
								// out through beenLogout; any other processtype goes to the notice
								// parser.
								if (lziq.getProcesstype().equals(applicationContext.getString(R.string.iq_lztype_lzsystemnotice_proce_loginout))) {
									L.d(TAG, "当前用户被退出"+lziq.toXML());
									beenLogout();//自动退出
								}else {
									LZSystemNoticeParse systemNoticeParse=new LZSystemNoticeParse();
									systemNoticeParse.parser(lziq);
								}


							}else if (lzType.equals(applicationContext.getString(R.string.iq_lztype_latelyuser))) {

								LZLatelyuserParse latelyuserParse=new LZLatelyuserParse();
								latelyuserParse.parser(lziq,iIQForLatelyuserInterface);

							}else if (lzType.equals(applicationContext.getString(R.string.iq_lztype_locaton_check_in))) {
								L.d(TAG, "收到服务器返回的定位IQ");
								L.d(TAG, lziq.toXML());

								// The location check-in reply is handed to whichever
								// IIQForGetLocaitonInterface is currently assigned.
								LZLocationCheckInParse locationCheckInParse=new LZLocationCheckInParse();
								locationCheckInParse.parser(lziq,iIQForGetLocaitonInterface);

							}
						}

					}

				} catch (Exception e) {
					// An exception from any parser is only printed, so that packet's handling
					// stops there and no callback is told of the failure.
					e.printStackTrace();
				}
			}
		};
		xmppConnection.addPacketListener(imIQPacketListener,new PacketTypeFilter(LZIQ.class));
	}

	/**
	 * Receives only packets that carry an lzmessage extension in "jabber:client", which the filter
	 * on the addPacketListener call selects.
	 */
	private synchronized  void registerMessageListener() {
		if (imMessagePacketListener != null) {
			xmppConnection.removePacketListener(imMessagePacketListener);
		}

		imMessagePacketListener = new PacketListener() {
			LZMessage lzMessage = null;

			@Override
			public void processPacket(Packet packet) {
				try {
					L.d(TAG, "收到Message---" + packet.toXML());
					// The extension is looked up by the same element name and namespace that
					// registerSmackProviders used to register the LZMessage provider.
					if (packet.getExtension("lzmessage", "jabber:client") instanceof LZMessage) {
						lzMessage = (LZMessage) packet.getExtension("lzmessage", "jabber:client");
					} else if (packet instanceof Message) {
						L.d(TAG, "收到的Message是Message类型，解析有问题");
					}

					if (lzMessage != null) {
						LZMessageParse messageParse = new LZMessageParse();
						// The parser receives both chat callbacks, the service and the connection,
						// and it decides which of them to notify.
						messageParse.parser(ichatActivityInterface,iMessageInterface,lzMessage,mService,xmppConnection);
					}

				} catch (Exception e) {
					L.e( "failed to process packet:");
					e.printStackTrace();
				}
			}
		};
		xmppConnection.addPacketListener(imMessagePacketListener, new PacketExtensionFilter("lzmessage", "jabber:client"));
	}

	/**
	 * Receives every Presence packet. Custom lzpresence extensions are used directly, and plain
	 * presences are converted into an LZPresence by parsePresence, so both kinds reach the same
	 * parser.
	 */
	private synchronized  void registerPresenceListener() {
		if (imPresencePacketListener != null) {
			xmppConnection.removePacketListener(imPresencePacketListener);
		}
		imPresencePacketListener = new PacketListener() {
			LZPresence lzPresencee = null;
			@Override
			public void processPacket(Packet packet) {
				try {
					L.d(TAG, "收到Presence---" + packet.toXML());
					if (packet.getExtension("lzpresence", "jabber:client") instanceof LZPresence) {
						L.d(TAG, "收到Presence---为LZPresence" );
						lzPresencee = (LZPresence) packet.getExtension("lzpresence", "jabber:client");
					} else {
						L.d(TAG, "收到Presence---为Presence");
						// The PacketTypeFilter on the addPacketListener call lets only Presence
						// packets through, so this cast holds.
						Presence presence1 =(Presence) packet;
						LZPresence presence = new LZPresence(Presence.Type.available);
						lzPresencee = presence.parsePresence(presence1);
					}
					if (lzPresencee != null) {
						LZPresenceParse presenceParse = new LZPresenceParse(applicationContext);
						presenceParse.parser(lzPresencee,iPresenceForOnLineUserInterface);
					}
				} catch (Exception e) {
					L.e( "failed to process packet:");
					e.printStackTrace();
				}
			}
		};
		xmppConnection.addPacketListener(imPresencePacketListener, new PacketTypeFilter(Presence.class));
	}

	/**
	 * Catches SASL failure packets and stores their "reason" attribute in loginError, which
	 * login() reads after an authentication exception. It is registered just before each login
	 * attempt, replacing any earlier instance.
	 */
	public synchronized  void registerFailureListener()
    {
        if (imFailurePacketListener != null)
            xmppConnection.removePacketListener(imFailurePacketListener);
        imFailurePacketListener = new PacketListener()
        {
                @Override
                public void processPacket(Packet packet)
                {
                    try
                    {
                        L.d(TAG, "收到Failure:" + packet.toXML());
                        if ((packet instanceof Failure)) {
                            Failure failure = (Failure)packet;
                            LZFailure lzfailure = new LZFailure("");
                            LZFailure lzFailure = lzfailure.parseFailure(failure);
                            // This runs on Smack's listener thread while login() may be waiting in
                            // its catch block, which is why login() sleeps briefly if the value is
                            // still empty.
                            loginError = lzFailure.getAttribute("reason");
                            L.d(TAG, "收到的错误信息是：" + loginError);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace(); } }

                };
                this.xmppConnection.addPacketListener(imFailurePacketListener, new PacketTypeFilter(Failure.class));
    }
	/**
	 * 判断是否已登录
	 * */
	public boolean isAuthenticated() {
		// All three checks are needed: a connection can be open but not yet authenticated, and the
		// null check covers the case before any connection exists.
		return (xmppConnection != null && xmppConnection.isConnected() && xmppConnection
				.isAuthenticated());

	}
	/**
	 * Shared between the failure listener and login(); login() clears it right before each
	 * authentication so a reason from an earlier attempt is not reused.
	 */
	private String loginError="";

    /**
     * Returns one of these status strings: "login success", "asyn lgoin success" (non-first login,
     * spelled exactly so), a server reason containing "error", "login check failed", "login
     * connect failed", or "logout". Only the two success values register listeners and start the
     * data sync, and callers must compare against the exact strings.
     */
    public String login(String account, String password, boolean isGetData) throws Exception {
    	L.d(TAG, "开始登录，验证用户名密码");
    	//设置为未连接服务器
    	LZImApplication.getInstance().getSpUtil().setAppIsConnectedWithServer(false);
        //用来保存状态
        String loginStatus = "";

        // The fixed resource is saved to preferences, passed to the SASL mechanism and used again
        // as the XMPP resource in xmppConnection.login.
        String resource = "android";

        LZImApplication.getInstance().getSpUtil().setXMPPResource(resource);
        try {
            L.d(TAG, "判断是否已经连接");
            // Rebuilding the connection here applies any host or port saved since the last login
            // and drops the listeners on the previous connection.
            setHostAndPort(LZImApplication.getInstance().getSpUtil().getXmppServerHost(), LZImApplication.getInstance().getSpUtil().getXmppServerPort());

            if (xmppConnection.isConnected()) {
                try {
                    xmppConnection.disconnect();
                    L.d(TAG, "当前客户端已经连接，先将当前连接断开");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    L.d(TAG, "断开连接时产生异常");
                }
            }
            // LZSASLPlainMechanism collects these parameters through a static call, so they are
            // put in place before connect() and login() start authentication.
            LZSASLPlainMechanism.LoginParamAddItem("loginId", LZImApplication.getInstance().getSpUtil().getLoginId());
            LZSASLPlainMechanism.LoginParamAddItem("ip", LZImApplication.getInstance().getSpUtil().getXmppServerHost());
            LZSASLPlainMechanism.LoginParamAddItem("resource", resource);
            //设置包回复超时时间
            SmackConfiguration.setPacketReplyTimeout(PACKET_TIMEOUT);
            //关闭Smack自带的心跳
            SmackConfiguration.setKeepAliveInterval(-1);

            xmppConnection.connect();
            L.d(TAG, "执行连接操作........");

            if (!xmppConnection.isAuthenticated()) {
				try {//验证用户名密码是否可以登录
					// The failure listener must be in place before login(), because the SASL
					// failure packet can arrive while login() is still running.
					registerFailureListener();
					loginError="";//Failure监听有可能会马上返回结果
					xmppConnection.login(StringUtils.escapeNode(account), password, resource);
					loginStatus="login success";//如果没有异常编号，说明登录成功
					// The status becomes "asyn lgoin success" only when the user is not logging in
					// for the first time and the preference says this account has logged in
					// before; otherwise it stays "login success".
					if (!LZDataManager.CheckTheUserIsFirstLogin()
							&& LZImApplication.getInstance().getSpUtil().getIsThisOneHadLoginIn()) {
							L.d(TAG, "非首次登录");
						loginStatus ="asyn lgoin success";
            		}else {
            			L.d(TAG, "切换用户或第一次登录");
            		}

				}catch (Exception e) {
					if (TextUtils.isEmpty(loginError)) {//Failure监听有可能会马上返回结果
						L.d(TAG, "登录验证出错---等待错误信息返回");
						// The 2 s wait gives the failure listener time to fill loginError. A
						// reason is used as the status only if it contains "error"; otherwise, for
						// example with an empty reason, the status is "login check failed".
						Thread.sleep(2000);
					}
					L.d(TAG, "登录验证出错---"+loginError);

					if (!TextUtils.isEmpty(loginError) && loginError.indexOf("error") >= 0) {
						loginStatus=loginError;
					}else {
						loginStatus="login check failed";
					}
				}
            }else {
            	// This branch is reached only if the connection is already authenticated after
            	// connect(); here the first-login check alone picks the status.
            	L.d(TAG, "非首次登录------------3");
            		loginStatus = "login success";

            		//判断是否为非首次登录
            		if (!LZDataManager.CheckTheUserIsFirstLogin())
	            	{
	            		loginStatus = "asyn lgoin success";
	            	}
            	}
        }
        catch (Exception e)
        {
        	// Any exception outside the authentication step, such as connect() failing, ends up
        	// here.
        	loginStatus="login connect failed";
            e.printStackTrace();
        }
        L.d(TAG, "登录状态为------------"+loginStatus);
        // For example, a failure reason of "error-8" makes loginStatus "error-8", which is turned
        // into "logout" here. beenLogout then stops the service and opens the login screen, and
        // the success branch below is skipped.
        if (loginStatus.equals("error-8")) {//如果服务器端判断用户非法就被踢除,返回--error-8
        	loginStatus="logout";
        	beenLogout();
		}
        if (!TextUtils.isEmpty(loginStatus)
				&& (loginStatus.equals("login success") || loginStatus.equals("asyn lgoin success")) ) {
        	LZImApplication.getInstance().getSpUtil().setAppIsLoginIn(true);
        	registerAllListener();
        	HashMap<String, Object> otherPara=new HashMap<String, Object>();
        	// The flag is sent as the text "true" or "false"; the lzupdateinfo branch of the IQ
        	// listener checks for "false" in the reply to decide whether to pull data.
        	otherPara.put("isgetdata", isGetData?"true":"false");

				LZUpdateInfoSend	updateInfoSend = new LZUpdateInfoSend(applicationContext);
				L.d(TAG, "发送更新相关IQ开始");
				// The server's answer to this IQ arrives in the IQ listener registered just above,
				// so registerAllListener must run before this send.
				updateInfoSend.sendLZIQtoXmppServer(xmppConnection,R.string.iq_lztype_lzupdateinfo_proce_updatecomplate,otherPara);
				L.d(TAG, "发送更新相关IQ完毕");

        }
        return loginStatus;
    }
    /** 退出系统*/
    public boolean logout(boolean isSendPresence) {
    	// All cleanup steps share one try block with an empty catch, so an exception at any step,
    	// such as mService being null, leaves the later steps undone. The connected flag and the
    	// disconnect below still run in that case.
    	L.d(TAG, "ImSmack中的logout");
        try
        {
            ((AlarmManager)mService.getSystemService(Context.ALARM_SERVICE)).cancel(mPingAlarmPendIntent);
            ((AlarmManager)mService.getSystemService(Context.ALARM_SERVICE)).cancel(mPongTimeoutAlarmPendIntent);

            xmppConnection.removePacketListener(imIQPacketListener);
            xmppConnection.removePacketListener(imMessagePacketListener);
			xmppConnection.removePacketListener(imPresencePacketListener);
            xmppConnection.removePacketListener(imPingListener);
            xmppConnection.removePacketListener(imFailurePacketListener);
            xmppConnection.removeConnectionListener(xmppConnectionListener);
            mService.unregisterReceiver(mPingAlarmReceiver);
            mService.unregisterReceiver(mPongTimeoutAlarmReceiver);
        }
        catch(Exception  ee)
        {

        }
        // Clearing this flag stops PongTimeoutAlarmReceiver from counting further timeouts.
        LZImApplication.getInstance().getSpUtil().setAppIsConnectedWithServer(false);
        return disconnect(isSendPresence);
    }

    /**
     * Used when the server forces this user out: it logs out without sending presence, stops
     * ImService, clears the logged-in flag, opens LoginActivity with "otherloginout" set to true,
     * and then exits the app.
     */
    public synchronized void beenLogout()
    {
    	//当前用户被强制退出
    	logout(false);
		applicationContext.stopService(new Intent(applicationContext, ImService.class));
		//设置为未登录状态
    	LZImApplication.getInstance().getSpUtil().setAppIsLoginIn(false);
		//进入登录界面
		Intent gotoLoginIntent = new Intent(applicationContext, LoginActivity.class);
    	gotoLoginIntent.putExtra("otherloginout", true);
        // The new-task flag is required because the activity is started from the application
        // context and not from an activity.
        gotoLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(gotoLoginIntent);
		//系统退出
		ExitAppliation.getInstance().exit();
    }

    /**
     * Starts the full data pull after login. It resets the per-category receive counters, marks
     * the sync as unfinished, creates missing senders, and sends one request per data category.
     * The replies arrive asynchronously as IQs handled by the IQ listener.
     */
    public synchronized void sendToXmppServerLoginData(XMPPConnection xmppConnection)
    {
    	// While isLoginning is true, PingAlarmReceiver neither pings nor logs out.
    	LZDataManager.isLoginning=true;
		LZDataManager.getUserCountWithLogin=0;
		LZDataManager.getOrgCountWithLogin=0;

		LZDataManager.getUserOrgMapCountWithLogin=0;
		LZDataManager.getUserGroupCountWithLogin=0;
		LZDataManager.getPublicGroupCountWithLogin=0;
		LZDataManager.getMixGroupCountWithLogin=0;
		//设置全局变量为未获取
		LZImApplication.getInstance().getSpUtil().setGetLoginDataIsFinish(false);

		if(lzLoginDataSend==null)
		{
			lzLoginDataSend=new LZLoginDataSend();
		}


		if(lzTaskSend==null)
		{
			lzTaskSend=new LZTaskSend(applicationContext);
		}

		if(lzLatelyuserSend==null)
		{
			lzLatelyuserSend=new LZLatelyuserSend();
		}
		if(lzUserInfoSend==null)
		{
			lzUserInfoSend=new LZUserInfoSend();
		}

		// The login-data sender's state is changed before any request goes out, ahead of the first
		// lzlogingdata reply.
		lzLoginDataSend.changeLoginDataStata();

		//开始轮询获取服务器的所有信息
		lzLoginDataSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_lzlogingdata_proce_syssetting, null);
		lzLoginDataSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_lzlogingdata_proce_filesetting, null);
		lzLoginDataSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_lzlogingdata_proce_androidsetting, null);
		lzLoginDataSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_lzlogingdata_proce_clientinfo, null);
		LZChatLogSend chatLogSend=new LZChatLogSend();
		chatLogSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_lzchatlog_proce_chatlogsetting, null);
		lzLoginDataSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_lzlogingdata_proce_onlineuser, null);
		lzLoginDataSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_lzlogingdata_proce_userorgmap, null);
		lzLoginDataSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_lzlogingdata_proce_org, null);
		lzLoginDataSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_lzlogingdata_proce_user, null);
		LZUserSettingSend userSettingSend=new LZUserSettingSend();
		userSettingSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_lzusersetting_proce_allusersomesetting, null);
		lzLoginDataSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_lzlogingdata_proce_group, null);
		//下面几步是获取所有群的信息
		LZPublicGroupSend groupSend=new LZPublicGroupSend();
		groupSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_lzpublicgroup_proce_getpublicgroups, null);
		LZMixGroupSend mixGroupSend=new LZMixGroupSend();
		mixGroupSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_lzmixgroup_proce_getmixgroups, null);

		//任务消息相关
		lzTaskSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_lztask_proce_tasksetting,null);
		lzTaskSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_lztask_proce_gettask,null);
		lzTaskSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_lztask_proce_getremind,null);

		//获取所有群消息
		LZPubilcGroupMessageSend groupMessageSend=new LZPubilcGroupMessageSend();
		groupMessageSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_lzpgmessage_proce_getpgmessages,null);


		lzLoginDataSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_lzlogingdata_proce_getunreadmsg, null);

		lzLatelyuserSend.sendLZIQToXmppServer(xmppConnection, R.string.iq_lztype_latelyuser_proce_getlatelyuser,null);
		// The chat-log index is reset to 0 after the batch is sent, so it starts from zero for
		// this session.
		LZDataManager.setChatlogMaxIndex(0L);
    }

    /**
     * Sends one chat message through a new LZMessageSend; any exception is logged with its message
     * and not passed to the caller.
     */
    public void sendLZMessageToXmppServer(String userReceiveModelId,ChatLogModel chatLogModel,HashMap<String, Object> otherPara)
    {
    	try {
    		if (imSmack==null) {
				imSmack=ImSmack.getInstance();
			}
    		LZMessageSend messageSend=new LZMessageSend();
    		messageSend.sendLZMessageToXmppServer(xmppConnection,userReceiveModelId,chatLogModel,otherPara);
		} catch (Exception e) {
			L.d(TAG, "向服务器发送Message异常: "+e.getMessage());
		}
    }

	/**
	 *根据类型传相应 的iq
	 */
    public void sendLZIQToXmppServer(int lztype,int processtype,HashMap<String, Object> otherPara)
    {
		// The switch is on the lztype string resource id; an lztype not listed does nothing. The
		// mobile-menu and Android-version senders ignore otherPara, and the mobile-menu sender
		// also ignores processtype.
		try
		{
			//发送iq
			switch (lztype)
			{
				case R.string.iq_lztype_lzlogingdata:
					//发送登录数据请求
					if (lzLoginDataSend == null) {
						lzLoginDataSend = new LZLoginDataSend();
					}
					lzLoginDataSend.sendLZIQToXmppServer(xmppConnection, processtype, otherPara);
					break;
				case R.string.iq_lztype_lzusersetting:
					//发送用户设置请求
					LZUserSettingSend send = new LZUserSettingSend();
					send.sendLZIQToXmppServer(xmppConnection, processtype, otherPara);
					break;
				case R.string.iq_lztype_lzuserinfo:
					if (lzUserInfoSend == null) {
						lzUserInfoSend = new LZUserInfoSend();
					}
					lzUserInfoSend.sendLZIQToXmppServer(xmppConnection, processtype, otherPara);
					break;
				case R.string.iq_lztype_lzmygroup:
					LZMyGroupSend myGroupSend = new LZMyGroupSend();
					myGroupSend.sendLZIQToXmppServer(xmppConnection, processtype, otherPara);
					break;
				case R.string.iq_lztype_lzpublicgroup:
					LZPublicGroupSend groupSend = new LZPublicGroupSend();
					groupSend.sendLZIQToXmppServer(xmppConnection, processtype, otherPara);
					break;
				case R.string.iq_lztype_lzpgmessage:
					LZPubilcGroupMessageSend pubilcGroupMessageSend = new LZPubilcGroupMessageSend();
					pubilcGroupMessageSend.sendLZIQToXmppServer(xmppConnection, processtype, otherPara);
					break;
				case R.string.iq_lztype_lzpgsharefile:
					LZPubilcGroupFileSend publicGroupFileSend = new LZPubilcGroupFileSend();
					publicGroupFileSend.sendLZIQToXmppServer(xmppConnection, processtype, otherPara);
					break;
				case R.string.iq_lztype_lzmixgroup:
					LZMixGroupSend mixGroupSend=new LZMixGroupSend();
					mixGroupSend.sendLZIQToXmppServer(xmppConnection, processtype, otherPara);
					break;
				case R.string.iq_lztype_lzchatlog:
					LZChatLogSend chatLogSend=new LZChatLogSend();
					chatLogSend.sendLZIQToXmppServer(xmppConnection, processtype, otherPara);
					break;
				case R.string.iq_lztype_lzmobilemenu://发送应用相关信息
					LZMobileMenuSend menuSend = new LZMobileMenuSend();
					menuSend.sendLZIQToXmppServer(xmppConnection);
					break;
				case R.string.iq_lztype_ping://ping测试
					// A ping requested here is the connection-check kind, whose reply goes to
					// iIQForPingInterface and not to the pong timeout logic.
					sendServerPing(true);
					break;
				case R.string.iq_lztype_lztask:
					if (lzTaskSend == null) {
						lzTaskSend = new LZTaskSend(applicationContext);
					}
					lzTaskSend.sendLZIQToXmppServer(xmppConnection, processtype,otherPara);
					break;
				case R.string.iq_lztype_androidversion:
					if (lzAndroidVersionSend == null) {
						lzAndroidVersionSend = new LZAndroidVersionSend();
					}
					lzAndroidVersionSend.sendLZIQToXmppServer(xmppConnection, processtype);
					break;
				case R.string.iq_lztype_latelyuser:
					if(lzLatelyuserSend==null)
					{
						lzLatelyuserSend=new LZLatelyuserSend();
					}
					lzLatelyuserSend.sendLZIQToXmppServer(xmppConnection, processtype, otherPara);
					break;
				case R.string.iq_lztype_locaton_check_in:
					if(lzLocationCheckInSend==null)
					{
						lzLocationCheckInSend=new LZLocationCheckInSend();
					}
					lzLocationCheckInSend.sendLZIQToXmppServer(xmppConnection, processtype, otherPara);
					break;
			}

		}
		catch (Exception e)
		{
			L.d(TAG, "向服务器发送IQ异常");
			e.printStackTrace();
		}

    }


	/**
	 * 30 000 ms. It is used as Smack's reply timeout and, plus 3 s, as the delay before an
	 * unanswered auto-ping counts as missed.
	 */
	private static final int  PACKET_TIMEOUT =1000 * 30;

	/**
	 * Ping间隔
	 */
	private final int mPingInterval = 60;

	/**
	 * Pong超时
	 */
	private final int mPingTimeOut = 30;

	/**
	 * Counts consecutive auto-pings whose timeout alarm fired; it is reset to 0 by a matching pong
	 * and after the third miss.
	 */
	private int mPingErrorTimes = 0;

	/**
	 * Must be assigned by the service before registerAllListener runs; the ping alarms, broadcast
	 * receivers and connection status posts all go through it.
	 */
	public ImService mService;

	/*
	 * Ping Alarm
	 */
	private PendingIntent mPingAlarmPendIntent;
	/*
	 * PongTimeoutAlarm
	 */
	private PendingIntent mPongTimeoutAlarmPendIntent;
	/*
	 * PongTimeoutAlarm接收器
	 */
	private PongTimeoutAlarmReceiver mPongTimeoutAlarmReceiver = new PongTimeoutAlarmReceiver();
	/*
	 * PingAlarm接收器
	 */
	private BroadcastReceiver mPingAlarmReceiver = new PingAlarmReceiver();

	/**
	 * Holds the id of the one outstanding auto-ping; it is null when none is pending or the last
	 * one has been answered. Only a pong with this id counts as success.
	 */
	private String mPingID;
	/**
	 * 收到PingAlarm时发送Ping
	 */
	private class PingAlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent i) {
			if (mService == null){
				L.d(TAG, "Service为null");
			}else {
				L.d(TAG,"Service不为null");
			}
			// A ping goes out only when the connection is authenticated and the login data sync
			// has finished. Otherwise, unless a sync is in progress, the service is told the
			// connection failed and this client logs out.
			if (xmppConnection.isAuthenticated() && LZImApplication.getInstance().getSpUtil().getGetLoginDataIsFinish()) {
				sendServerPing(false);
	    	}else if (!LZDataManager.isLoginning){
	    		L.d(TAG, "Ping: alarm received, 服务器未连接.");
	    		mService.postConnectionFailed("pong timeout");
	    		logout(false);
	    	}
		}
	}

	/**
	 * Pong超时，连续三次则注销
	 */
	private class PongTimeoutAlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent i) {
			// Misses are counted only while the app is marked connected. For example, three pings
			// sent 60 s apart whose 33 s timeout alarms all fire bring the count to 3, which
			// triggers the logout.
			if(LZImApplication.getInstance().getSpUtil().getAppIsConnectedWithServer()) {
				mPingErrorTimes++;
				L.d(TAG, "连接超时：" + mPingErrorTimes);
				if(mPingErrorTimes >= 3) {
					mPingErrorTimes = 0;
					L.d(TAG,"AutoPing三次未返回数据，连接超时");

					mService.postConnectionFailed("pong timeout");
					L.d(TAG,"AutoPing三次未返回数据，连接超时，注销系统");
					logout(false);
				}
			}
		}
	}

	/**
	 * Handles ping IQs and sets up the alarm-driven keep-alive. It clears any pending ping id,
	 * replaces the previous ping listener, re-registers both broadcast receivers, and schedules
	 * the repeating ping alarm.
	 */
	private synchronized void registerAutoPingListener() {
		mPingID = null;
		if (imPingListener != null) {
			xmppConnection.removePacketListener(imPingListener);
		}
		// The IQ.class filter passes every IQ, but only LZIQs with the ping lztype are acted on;
		// all other IQs are left to the main IQ listener.
		imPingListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				if (packet != null && packet instanceof LZIQ) {
					LZIQ lziq = (LZIQ) packet;
					if (lziq.getLztype().equals(applicationContext.getString(R.string.iq_lztype_ping))) {
						L.d(TAG, "收到Ping----" + lziq.toXML());
						L.d(TAG,"收到-----pingtype为："+lziq.getAttribute("pingtype")+"===id为"+lziq.getAttribute("id")+"--------"+mPingID);

						if (lziq.getLztype().equals(applicationContext.getString(R.string.iq_lztype_ping))) {
							// A reply to a client ping counts as a pong only if it is an auto-ping
							// whose id matches mPingID. Any other client-ping reply with
							// checkconnectwithserver "true" is passed to iIQForPingInterface.
							if (lziq.getAttribute("processtype").equals(applicationContext.getString(R.string.iq_lztype_pinttype_clientcheckping)))//当发送的Id与Pong返回的Id相同则连接任然在线
							{
								if (lziq.getAttribute("pingtype").equals(applicationContext.getString(R.string.iq_lztype_pinttype_autoping)) &&
										lziq.getAttribute("id").equals(mPingID) ) {
									mPingID = null;
									mPingErrorTimes = 0;// reset the error count
									Date ServerDate = LZDateUtil.str2Date(lziq.getAttribute("servertime"));
									// The difference between the server's "servertime" and the
									// device clock, as computed by LZDateUtil, is saved in
									// preferences.
									long diffSecond = LZDateUtil.getDiffMillsecond(ServerDate, new Date(System.currentTimeMillis()));
									LZImApplication.getInstance().getSpUtil().setServerDateTime(diffSecond);
									mService.postConnectionScuessed("sync lgoin success");
									// 取消Pong超时Alarm
									((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE)).cancel(mPongTimeoutAlarmPendIntent);

								}else if (lziq.getAttribute("checkconnectwithserver").equals("true")) {//检查与服务器连接的ping返回
									iIQForPingInterface.receiveIQForCheckConnectServerPing();
								}
							}else if (lziq.getAttribute("processtype").equals(applicationContext.getString(R.string.iq_lztype_pinttype_servercheckping))) {//服务器主动发送的ping，需立即回发
								L.d(TAG, "收到服务器端的ping");
								LZIQ lziqPing = new LZIQ();
								lziqPing.setAttribute("type","result");
								lziqPing.setAttribute("from",xmppConnection.getUser());
								lziqPing.setAttribute("to", LZImApplication.getInstance().getSpUtil().getXmppServerHost());
								lziqPing.setAttribute("lztype", applicationContext.getString(R.string.iq_lztype_ping));
								lziqPing.setAttribute("processtype",applicationContext.getString(R.string.iq_lztype_pinttype_servercheckping));
								lziqPing.setAttribute("id", lziq.getAttribute("id"));
								try {
									xmppConnection.sendPacket(lziqPing);
								} catch (Exception e) {
									L.d(TAG, "registerAutoPingListener：收到服务器端的ping，需要回发");
								}
							}
						}
					}
				}
			}
		};
		// 注册Ping广播接收器
		String ACTION_PING = applicationContext.getString(R.string.action_ping_alarm);
		String ACTION_PONG_TIMEOUT = applicationContext.getString(R.string.action_pong_timeout_alarm);

		xmppConnection.addPacketListener(imPingListener, new PacketTypeFilter(IQ.class));
		try {//每次服务启动都会注册：先注销已注册的接收器，以免一次Alarm收到多次
			mService.unregisterReceiver(mPingAlarmReceiver);
			mService.unregisterReceiver(mPongTimeoutAlarmReceiver);
		} catch (Exception e) {
		}

		// The two PendingIntents differ only by action, so both can use request code 0.
		// FLAG_UPDATE_CURRENT returns the same PendingIntent on each call, so cancel() in logout
		// and in the pong handler matches the alarms scheduled here.
		mPingAlarmPendIntent = PendingIntent.getBroadcast(mService.getApplicationContext(),
				0,	new Intent(ACTION_PING),PendingIntent.FLAG_UPDATE_CURRENT);
		mPongTimeoutAlarmPendIntent = PendingIntent.getBroadcast(mService.getApplicationContext(),
				0, new Intent(ACTION_PONG_TIMEOUT),PendingIntent.FLAG_UPDATE_CURRENT);
		mService.registerReceiver(mPingAlarmReceiver, new IntentFilter(ACTION_PING));
		// After the receivers are registered, an inexact repeating RTC_WAKEUP alarm first fires 60
		// s from now and then about every 60 s, triggering PingAlarmReceiver.
		mService.registerReceiver(mPongTimeoutAlarmReceiver, new IntentFilter(ACTION_PONG_TIMEOUT));



		((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60L, 1000 * 60L,mPingAlarmPendIntent);
	}

	/**
	 * Sending server ping to stay in
	 */
	public void sendServerPing(boolean isCheckConnectWithServer) {
		// There are two kinds of ping. The connection-check kind uses a random id that is not
		// stored and sets no timeout alarm. The auto-ping stores its id in mPingID and schedules
		// the pong timeout alarm 33 s later.
		if (isCheckConnectWithServer) {//检查与服务器的连接
			LZIQ Pingiq = new LZIQ();
			Pingiq.setAttribute("type", "get");
			try {
				Pingiq.setAttribute("from", xmppConnection.getUser());
			} catch (Exception e) {

			}
			Pingiq.setAttribute("to", LZImApplication.getInstance().getSpUtil().getXmppServerHost());
			Pingiq.setAttribute("lztype", applicationContext.getString(R.string.iq_lztype_ping));
			Pingiq.setAttribute("pingtype", applicationContext.getString(R.string.iq_lztype_ping));
			Pingiq.setAttribute("processtype", applicationContext.getString(R.string.iq_lztype_pinttype_clientcheckping));
			// This id is not stored, so the ping listener cannot match the reply as a pong; the
			// reply is recognised only by checkconnectwithserver.
			Pingiq.setAttribute("id",UUID.randomUUID().toString());
			Pingiq.setAttribute("checkconnectwithserver", "true");
			try {
				//发送验证IQ，如果服务器返回了结果，说明网络已经连接成功
				xmppConnection.sendPacket(Pingiq);
			} catch (Exception e) {
				L.d(TAG, "sendServerPing：发送ping验证网络");
			}
		}else {
			// The id is stored before sending so that a fast reply already finds the matching id
			// in the ping listener.
			mPingID = UUID.randomUUID().toString();
			LZIQ Pingiq = new LZIQ();
			Pingiq.setAttribute("type", "get");
			Pingiq.setAttribute("from", xmppConnection.getUser());
			Pingiq.setAttribute("to", LZImApplication.getInstance().getSpUtil().getXmppServerHost());
			Pingiq.setAttribute("lztype", applicationContext.getString(R.string.iq_lztype_ping));
			Pingiq.setAttribute("pingtype", applicationContext.getString(R.string.iq_lztype_pinttype_autoping));
			Pingiq.setAttribute("processtype", applicationContext.getString(R.string.iq_lztype_pinttype_clientcheckping));
			Pingiq.setAttribute("id",mPingID);
			// A failed send is only logged, and the timeout alarm below is still set, so a send
			// that never left counts as a missed pong.
			try {
				xmppConnection.sendPacket(Pingiq);
			} catch (Exception e) {
				L.d(TAG, "sendServerPing：发送autoping");
			}
			// register ping timeout handler: PACKET_TIMEOUT(30s) + 3s
			((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE))
					.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PACKET_TIMEOUT + 1000 * 3L, mPongTimeoutAlarmPendIntent);
		}

	}
}
