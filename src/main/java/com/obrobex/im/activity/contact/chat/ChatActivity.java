/*
 * Drives one conversation screen for a single chat ("chat"), a discussion group ("groupchat") or a
 * public group ("lzpublicgroup"), chosen by the Chat_Key intent extra and kept in chat_Key. Most
 * network callbacks and worker runnables do not touch views; they post an LZEventBusMessage to
 * this activity's private EventBus, and GoEvent.onEventMainThread routes each what code to a
 * handler on the main thread. Outgoing text and files become ChatLogModel rows with a random UUID
 * message id; each row is sent through ImService.imSmack, saved with chatLogDB and appended to
 * chatAdapter. Later send, upload and download results find their row again by that id through
 * getPositionByMsgID. Callbacks are installed on the static imSmack fields in onResume and cleared
 * in onDestroy, which also unregisters the bus and releases the views.
 */
package com.obrobex.im.activity.contact.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.MainActivity;
import com.obrobex.im.activity.contact.ChatUserContactInfoActivity;
import com.obrobex.im.activity.contact.ChatUserDetailInfoActivity;
import com.obrobex.im.activity.contact.mixgroup.MixGroupInfoActivity;
import com.obrobex.im.activity.contact.publicgroup.PublicGroupInfoActivity;
import com.obrobex.im.activity.control.choosefile.ChooseFileActivity;
import com.obrobex.im.activity.control.choosefile.ChoosePhotoActivity;
import com.obrobex.im.adapter.ChatFaceAdapter;
import com.obrobex.im.adapter.ChatFacePageAdeapter;
import com.obrobex.im.adapter.ChatListAdapter;
import com.obrobex.im.bean.ChatLogModel;
import com.obrobex.im.bean.ChatRecentModel;
import com.obrobex.im.bean.FileModel;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZEventBusMessage;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.ChatLogDB;
import com.obrobex.im.db.ChatRecentDB;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.interfaces.IChatActivityAbatract;
import com.obrobex.im.interfaces.IIQForChatLogAbatract;
import com.obrobex.im.interfaces.IIQForMixGroupAbatract;
import com.obrobex.im.interfaces.IIQForPublicGroupAbstract;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransfer;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransferDownloadProgressListener;
import com.obrobex.im.interfaces.filetransfer.ILZFileTransferUploadProgressListener;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZBitmapUtil;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.util.LZPixelUtil;
import com.obrobex.im.util.LZStringUtil;
import com.obrobex.im.util.NetUtil;
import com.obrobex.im.util.filetransfer.LZFileTransferMain;
import com.obrobex.im.view.ChatCirclePageIndicator;
import com.obrobex.im.view.ChatJazzyViewPager;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshListView;
import com.obrobex.im.view.LZRecyclingImageView;
import com.obrobex.im.view.refresh.PullToRefreshBase;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import loadimage.ImageLoader;

/**
 * Acts as its own touch, click and grid-item listener, and as the InitMsgDataListener through
 * which ChatBaseActivity reports that message loading or history sync has finished.
 */
public class ChatActivity extends ChatBaseActivity implements View.OnTouchListener, View.OnClickListener,
		AdapterView.OnItemClickListener, ChatBaseActivity.InitMsgDataListener {
	private static final String TAG = "ChatActivity";
	/**
	 * Event codes carried in LZEventBusMessage.what and switched on in GoEvent.lzEvent. Each code
	 * that lzEvent uses as a case label must have its own value, because two case labels with the
	 * same value do not compile.
	 */
	public final int HANDLE_MESSAGE_RECEIVENEWMESSAGE = 1; // 接收到新的消息
	public final int HANDLE_MESSAGE_FACELINEARLAYOUTSTATE = 2; // 显示表情
	public final int HANDLE_MESSAGE_FUNCTIONLAYOUTSTATE = 3; // 显示更多功能
	public final int HANDLE_MESSAGE_RECEIVESENDSTATE = 4; // 消息发送后返回的发送状态
	public final int HANDLE_MESSAGE_FORSENDFILE = 5; // 发送文件
	public final int HANDLE_MESSAGE_IMGDOWNLOADOVER = 6; // 图片消息下载完成
	public final int HANDLE_MESSAGE_FILEDOWNLOADOVER = 7; // 文件下载完成
	public final int HANDLE_MESSAGE_FILEUPDATEPROGRESS = 8; // 文件传输过程中更新文件进度
	/**
	 * MIX_GROUP_NAME_UPDATE is an event code handled in lzEvent. The two SET_*_RESULT values are
	 * request codes for startActivityForResult and are only compared in onActivityResult. For that
	 * reason SET_MIXGROUPNAME_RESULT can share the value 10 with HANDLE_MESSAGE_DOWNLOAD_BEGIN
	 * without the two ever meeting.
	 */
	private static final int MIX_GROUP_NAME_UPDATE = 9;
	private static final int SET_MIXGROUPNAME_RESULT = 10;
	private static final int SET_PUBLICGROUPNAME_RESULT = 11;
	public final int HANDLE_MESSAGE_DOWNLOAD_BEGIN = 10; // 开始下载图片
	public final int HANDLE_MESSAGE_RECEIVENEWMESSAGE_SHOW_POPUPVIEW = 12; // 收到新的消息，弹出提示对话框
	public final int HANDLE_MESSAGE_RECEIVENEWMESSAGE_DISMISS_POPUPVIEW = 13; // 收到新的消息，隐藏提示对话框
	public final int HANDLE_MESSAGE_RESTART_CHATVIEW_WITH_MODEL = 14; // 根据ChatModel重启聊天窗口
	private final int HANDLE_REGISTER_LISTENER = 15;
	private final int HANDLE_PULL_DOWN_TO_REFRESH = 16; // 下拉刷新时加载聊天记录
	private final int HANDLE_RE_REGISTER_LISTENER = 17; // 重新绑定监听器
	private final int HANDLE_INITMSG_SUCCESS = 21; // 加载聊天数据完成
	private final int HANDLE_INIT_MSGDATA = 25; // 初始化聊天窗口数据
	private final int HANDLE_INIT_POPUPVIEW = 26; // 初始化窗口弹出提示对话框
	private final int HANDLE_MESSAGE_FILENOTEXISTS = 23; // 服务器端文件不存在
	private final int HANDLE_DOWNLOAD_CHATLOG_BYTIME_START = 27; // 自动同步聊天记录开始
	private final int HANDLE_DOWNLOAD_CHATLOG_BYTIME_SUCCESS = 28; // 自动同步聊天记录成功
	private final int HANDLE_EXITCHATVIEW_WITH_DELCURRENTUSER = 29; // 当前用户已被移出群组，退出当前会话
	/**
	 * Request codes matched in onActivityResult. onItemClick passes the literals 2, 3 and 1 for
	 * photo, camera and file, so changing a value here means changing that literal too.
	 * CHATACTIVITY_PRCESSCAMERAPHOTO is the request code for the preview screen that is opened
	 * after the camera returns.
	 */
	public final static int CHATACTIVITY_CHOOSEFILE = 1;
	public final static int CHATACTIVITY_CHOOSEPICTURE = 2;
	public final static int CHATACTIVITY_CHOOSETAKEPHOTO = 3;
	public final static int CHATACTIVITY_PRCESSCAMERAPHOTO = 30;
	public static final String INTENT_EXTRA_USERNAME = ChatActivity.class.getName();
	/**
	 * Static, so the camera file name chosen in onItemClick survives until onActivityResult hands
	 * it to the preview screen. It is the current time in milliseconds followed by .jpg, and the
	 * photo is written under the screenshot cache folder.
	 */
	private static String localTempImageFileName = "";
	// -------------------------------------------------------------------------
	private LinearLayout faceFunctionLayout; // 表情与其它功能layout
	private LinearLayout faceLinearLayout; // 表情layout
	private ImageButton faceBtn; // 表情按钮
	private LinearLayout functionLayout; // 其它功能layout
	private ImageButton moreBtn; // 其它功能按钮
	private Button sendMessageBt; // 发送按钮
	private ChatJazzyViewPager faceViewPager; // 表情管理器
	/**
	 * One GridView per emoji page, built by initFacePage and handed to ChatFacePageAdeapter.
	 * removeChatMsgData clears it and sets it to null during onDestroy.
	 */
	private ArrayList<View> chatFacelv;
	private InputMethodManager imm;
	/**
	 * The window attributes, captured once in initChatView. MsgEditTextWidgetOnKeyListener reads
	 * their softInputMode to decide whether Back closes the panels.
	 */
	private WindowManager.LayoutParams params;
	private LZPullToRefreshListView chatListPullListView; // 下拉刷新View
	private EditText msgEditText;
	private RelativeLayout chatTitleView;
	private ImageButton leftBt;
	private ImageButton rightBt;
	private Button textLeftBt;
	private Button textRightBt;
	private LinearLayout btView;
	private TextView titleText;
	public Dialog notSendBlankMessageDialog;
	// -------------------------------------------------------------------------
	private View popupView;
	private LinearLayout chatMainPopupViewLayout;
	private TextView chatMainPopupViewMsgcontent;
	private TextView chatMainPopupViewMsgGroupName;
	private PopupWindow showReceiveNewMsgPopupWindow;
	// -------------------------------------------------------------------------
	private LinearLayout inputBar;
	/**
	 * The input bar's own LayoutParams object. updateInputBarFace changes its height in place and
	 * sets it back on the bar, so the bar can switch between a fixed height and wrap-content as
	 * the text wraps.
	 */
	private ViewGroup.LayoutParams inputBarViewParams;
	private LinearLayout chat_send_message_btview;
	private GridView showFunctionGridView;
	/**
	 * Set when this screen switches to another conversation from the new-message popup. The next
	 * HANDLE_INITMSG_SUCCESS then refreshes the main tab badge and returns to MainActivity;
	 * onDestroy resets it.
	 */
	private boolean isFromPopupView = false;
	private PullDownToRefreshAsync pullDownToRefreshAsync; // 下拉刷新加载
	private UpdateFaceLayoutViewStateRunnable updateFaceLayoutViewStateRunnable;
	private UpdateFunctionLayoutViewStateRunnable updateFunctionLayoutViewStateRunnable;
	private View chatMainView;
	private String userReceiveModelName; // 好友用户名
	private String userReceiveModelId; // 好友帐号
	private String mixGroupModelName; // 讨论组组名
	private String publicGroupModelName; // 群组名称
	/**
	 * Member counts loaded lazily from publicGroupDB, where 0 means not loaded yet. A count of
	 * exactly 1 blocks both the send button and the function grid with the no-member dialog.
	 */
	private int publicGroupModelAllUserCount = 0; // 群组成员人数
	private int mixGroupModelAllUserCount = 0;
	private String chat_Key; // 会话类型 chat 单人会话, groupchat 讨论组会话, lzpublicgroup 群组会话
	/**
	 * Target emoji size, in pixels, used when scaling an emoji bitmap into the editor. Both values
	 * start from the default size string, and faceSizeHandler replaces them for a few exact screen
	 * resolutions.
	 */
	private int faceHeight = 0;
	private int faceWidth = 0;
	private ChatFacePageAdeapter chatFacePageAdeapter;
	private GridView chatFacePageGridView;
	private ArrayList<ChatFaceAdapter> chatFaceAdapterList = new ArrayList<ChatFaceAdapter>();
	/**
	 * Index of the emoji page being shown; the indicator's page listener updates it. The emoji
	 * click handler uses currentPage * 20 + position as the index into both mFaceMap and keys.
	 */
	private int currentPage = 0;
	private MsgEditTextWidgetOnKeyListener msgEditTextWidgetOnKeyListener;
	private MsgEditTextWidgetTextChangedListener msgEditTextWidgetTextChangedListener;
	/**
	 * Both models are PublicGroupModel rows, read from the same publicGroupDB by dialogID. They
	 * are loaded lazily by the send button, the title button and the member-count runnables.
	 */
	private PublicGroupModel mixGroupModel;
	private PublicGroupModel publicGroupModel;
	/**
	 * Set from the result of the group info screens. When one of them is true, onResume puts the
	 * matching stored group name back into the title.
	 */
	private boolean setMixNameSuccess = false;
	private boolean setPublicNameSuccess = false;
	private boolean quitMixGroup = false;
	/**
	 * True after this screen opened a picker, camera, detail or file screen. While it is true,
	 * onResume skips reloading the 15 newest rows, so coming back from those screens keeps the
	 * list and scroll position as they were.
	 */
	private boolean isChooseFile = false;
	/**
	 * A private copy of the last touch event on the list, made with MotionEvent.obtain. Each copy
	 * is recycled before it is replaced, and the last one is recycled in onDestroy.
	 */
	private MotionEvent chatMotionEvent;
	private UserDB userDB;
	// 加载该会话的图片列表
	private ArrayList<ChatLogModel> chatImageBrowerModelArrayList = new ArrayList<ChatLogModel>();
	/**
	 * Holds the most recently scheduled send timeout. Each sendText creates a new runnable bound
	 * to its own message id, so earlier timeouts keep running on their own.
	 */
	private SendMsgUpdateStateRunnable sendMsgUpdateStateRunnable;

	// 添加EventBus成员变量
	private EventBus eventBus = new EventBus();
	/**
	 * The only subscriber on eventBus. It is registered in onCreate, unregistered and set to null
	 * in onDestroy.
	 */
	private GoEvent goEvent = new GoEvent();
	int sendImageProgress = 0;// 上传图片的进度

	public ChatActivity() {
		super();
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////执行函数区
	// ///////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the listener is already in place while
		// ChatBaseActivity.onCreate runs.
		setInitMsgDataListener(this);
		super.onCreate(savedInstanceState);
		// 注册 EventBus 事件
		eventBus.register(goEvent);
		chatMainView = View.inflate(this, R.layout.chat_main, null);
		setContentView(chatMainView);
		ExitAppliation.getInstance().addActivity(this); // 调用自定义的activity管理类
		LZImApplication.getInstance().addNowTabActivity(this);
		L.d(TAG, "进入聊天界面");
		isChooseFile = false;
		// initChatView reads the intent, sets chat_Key and dialogID and binds the list and grid
		// widgets. initPullRefreshView and initChatFunctionGridAdapter use those widgets, so they
		// must run after it.
		initChatView();// 初始化聊天工具栏的控件
		initPullRefreshView();
		initChatFunctionGridAdapter();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Reuses this screen for another conversation. The same three chat_Key branches as
		// initChatView reset dialogID and the title, then HANDLE_INIT_MSGDATA runs the base class
		// loading task again. The intent's Chat_Key must be present, since equals is called on it
		// directly.
		super.onNewIntent(intent);
		L.d(TAG, "复用聊天窗口");
		chat_Key = intent.getStringExtra("Chat_Key");
		if (chat_Key.equals("chat")) {
			dialogID = (String) intent.getSerializableExtra("dialogID");
			userReceiveModelName = (String) intent.getSerializableExtra("chatTitleContent");
			// Only single chats need the peer's user id, derived from the dialog id and the
			// current user's id. sendText and the file tasks address single-chat messages to it,
			// while group messages pass a null recipient.
			userReceiveModelId = LZDataManager.GetReceiveUserIDByDialogID(dialogID, currentUserID);
			if (!TextUtils.isEmpty(userReceiveModelName)) {
				// setEms with the name's character count sizes the title to fit the whole name;
				// for example, a 6-character name gets a width of 6 ems.
				titleText.setEms(userReceiveModelName.length());
				titleText.setText(userReceiveModelName);
			}
		} else if (chat_Key.equals("lzpublicgroup")) {
			dialogID = (String) intent.getSerializableExtra("dialogID");
			publicGroupModelName = (String) intent.getSerializableExtra("chatTitleContent");
			if (!TextUtils.isEmpty(publicGroupModelName)) {
				titleText.setEms(publicGroupModelName.length());
				titleText.setText(publicGroupModelName);
			}
		} else if (chat_Key.equals("groupchat")) {
			dialogID = (String) intent.getSerializableExtra("dialogID");
			mixGroupModelName = (String) intent.getSerializableExtra("chatTitleContent");
			if (!TextUtils.isEmpty(mixGroupModelName)) {
				titleText.setEms(mixGroupModelName.length());
				titleText.setText(mixGroupModelName);
			}
		}
		LZEventBusMessage message = new LZEventBusMessage();
		message.what = HANDLE_INIT_MSGDATA;
		eventBus.post(message);
	}

	// 初始化聊天数据完成之后，ResultCallBack 返回，调用这个函数
	@Override
	public void resultInitMsgBoolean(boolean result) {
		// The boolean result is ignored. HANDLE_INITMSG_SUCCESS is posted so the adapter is
		// rebound through lzEvent on the main thread, whatever thread this callback runs on.
		LZEventBusMessage message = new LZEventBusMessage();
		message.what = HANDLE_INITMSG_SUCCESS;
		eventBus.post(message);
	}

	@Override
	public void resultDownloadChatLogByTimeSuccess(boolean result) {
		// Passes the end of an automatic history sync to the main thread, where
		// downloadChatLogByTimeSuccess rebinds the list.
		L.d(TAG, "聊天记录自动同步成功--resultDownloadChatLogByTimeSuccess");
		LZEventBusMessage message = new LZEventBusMessage();
		message.what = HANDLE_DOWNLOAD_CHATLOG_BYTIME_SUCCESS;
		eventBus.post(message);
	}

	@Override
	protected void onResume() {
		// Puts back a name changed on a group info screen before the screen shows again. When both
		// flags are set, setMixNameSuccess wins.
		if (setMixNameSuccess) {
			titleText.setText(mixGroupModelName);
		} else if (setPublicNameSuccess) {
			titleText.setText(publicGroupModelName);
		}
		msgEditText.requestFocus();
		msgEditText.setCursorVisible(true);
		super.onResume();
		// Records this screen's simple class name and dialog id in shared settings. updateMsgState
		// and reStartChatViewWithModel rely on the stored dialog id matching dialogID.
		LZImApplication.getInstance().getSpUtil().setCurrentActiviry(getCurrentActivityName());
		LZImApplication.getInstance().getSpUtil().setCurrentChatDailogID(dialogID);
		// onDestroy clears this listener. Setting it again here keeps row clicks working if the
		// adapter was left without one.
		if (chatAdapter.getOnItemClickListener() == null) {
			chatAdapter.setCustomOnItemClickListenerdForChat(new ItemClickListener());
		}

		// If installing the imSmack callbacks throws, for example when ImService.imSmack is still
		// null, HANDLE_RE_REGISTER_LISTENER tries again from the event handler. That second try
		// has no catch around it.
		try {
			registerIQListener();
		} catch (Exception e) {
			LZEventBusMessage message = new LZEventBusMessage();
			message.what = HANDLE_RE_REGISTER_LISTENER;
			eventBus.post(message);
		}
		// For a discussion group, reloads the name from the database while the message list is
		// flagged for refresh, so a rename made elsewhere reaches the title.
		if (chat_Key.equals("groupchat") && LZDataManager.isNeedRefreshMsgListView) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mixGroupModelName = publicGroupDB.getPublicGroupNameWithDialogID(dialogID);
					titleText.setText(mixGroupModelName);
				}
			});
		}

		// Unless returning from a picker or detail screen, reloads the newest 15 rows for dialogID
		// and binds them through the HANDLE_INITMSG_SUCCESS path. chatItems records how many rows
		// are loaded, which sets the size of the next pull-down query.
		if (!isChooseFile) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// 初始化数据
					chatLogList = new ChatLogDB(ChatActivity.this).getChatLogsList(dialogID, 0, 15);
					chatItems = chatLogList.size();

					LZEventBusMessage message = new LZEventBusMessage();
					message.what = HANDLE_INITMSG_SUCCESS;
					eventBus.post(message);
				}
			});
		}
	}

	/**
	 * Cuts the simple class name out of Object.toString. For example,
	 * "com.obrobex.im.activity.contact.chat.ChatActivity@1a2b3c" gives "ChatActivity". This needs
	 * the text to contain both a '.' and a later '@'.
	 */
	private String getCurrentActivityName() {
		String activityName = this.toString();
		activityName = activityName.substring(activityName.lastIndexOf(".") + 1, activityName.indexOf("@"));
		L.d(TAG, activityName);
		return activityName;
	}

	/**
	 * Replaces the listener fields on the static ImService.imSmack with callbacks bound to this
	 * screen, so whichever screen called this last receives the events. The public-group interface
	 * is set only for lzpublicgroup and the discussion-group interface only for groupchat; the one
	 * not chosen is left as it was.
	 */
	private void registerIQListener() {
		ImService.imSmack.ichatActivityInterface = new IChatActivityAbatract() {

			@Override
			public void receiveSendStateForChatMessage(ChatLogModel chatLogModel) {
				LZEventBusMessage message = new LZEventBusMessage();
				message.getData().putString("msgid", chatLogModel.getMsgID());
				message.getData().putString("type", "txt");
				message.getData().putInt("messagestate", 1);
				message.what = HANDLE_MESSAGE_RECEIVESENDSTATE;
				eventBus.post(message);
			}

			@Override
			public void receiveNewSingeleChatMessage(ChatLogModel chatLogModel) {
				L.d(TAG, "收到新的单人消息，内容：" + chatLogModel.getContentText());
				LZEventBusMessage message = new LZEventBusMessage();
				message.what = HANDLE_MESSAGE_RECEIVENEWMESSAGE;
				message.obj = chatLogModel;
				eventBus.post(message);
				updateMsgState(); // 更新消息阅读状态
				if (chatLogModel != null && chatLogModel.getChatType().equals("image")) {
					downloadImage(chatLogModel);
				}

			}

			/** 接收到其他会话的消息之后，通知界面弹出提示 **/
			@Override
			public void receiveMsgToChatUI(String msgType, String dialogID, String groupName, String senderName,
					String contentText) {
				// Built as a HashMap here and cast back to HashMap in
				// receiveNewMessageShowPopupWindow, so the two must agree on the keys. groupName
				// is stored only for the two group types, and the chat branch of the popup never
				// reads it.
				HashMap<String, Object> receiveMsgData = new HashMap<String, Object>();
				receiveMsgData.put("msgType", msgType);
				if (msgType.equals("chat")) {
				} else if (msgType.equals("groupchat")) {
					receiveMsgData.put("groupName", groupName);
				} else if (msgType.equals("lzpublicgroup")) {
					receiveMsgData.put("groupName", groupName);
				}
				receiveMsgData.put("id", dialogID);
				receiveMsgData.put("senderName", senderName);
				receiveMsgData.put("contentText", contentText);
				LZEventBusMessage message = new LZEventBusMessage();
				message.what = HANDLE_MESSAGE_RECEIVENEWMESSAGE_SHOW_POPUPVIEW;
				message.obj = receiveMsgData;
				eventBus.post(message);
			}
		};
		ImService.imSmack.iIQForChatLogInterface = new IIQForChatLogAbatract() {

			@Override
			public void receiveIQForDownloadChatLogByTime(boolean downloadChatLogByTime,
					ArrayList<ChatLogModel> chatLogModels) {
				L.d(TAG, "收到服务器返回的聊天记录同步数据..... " + downloadChatLogByTime);
				LZEventBusMessage message = new LZEventBusMessage();
				message.what = HANDLE_DOWNLOAD_CHATLOG_BYTIME_START;
				eventBus.post(message);
			}
		};
		if (chat_Key.equals("lzpublicgroup")) {
			ImService.imSmack.iIQForPublicGroupInterface = new IIQForPublicGroupAbstract() {

				@Override
				public void receiveIQForSetMod(String groupidResult, String oldGroupName, final String newGroupName) {// 群组名称修改
					if (!TextUtils.isEmpty(groupidResult) && !TextUtils.isEmpty(newGroupName)
							&& groupidResult.equals(dialogID)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								publicGroupModelName = newGroupName;
								titleText.setEms(publicGroupModelName.length());
								titleText.setText(publicGroupModelName);
								publicGroupModel = publicGroupDB.getPublicGroupModel(dialogID);
							}
						});
					}
				}

				@Override
				public void receiverIQForSetDelUser(boolean delUserResult, String userid, String groupid) {
					if (delUserResult) {
						if (chat_Key.equals("lzpublicgroup")) {
							if (userid.equals(currentUserID) && groupid.equals(dialogID)) {
								LZEventBusMessage message = new LZEventBusMessage();
								message.what = HANDLE_EXITCHATVIEW_WITH_DELCURRENTUSER;
								eventBus.post(message);
							}
						}
					}
				}

				@Override
				public void receiveIQForSetDeletePCAndAndroidOnline(String groupid) {
					// Closes this screen when the deleted group is the one being viewed.
					if (dialogID.equals(groupid)) {
						finish();
					}
				}

				@Override
				public void receiverIQForSetQuit(boolean quitResult, String groupid, String userid) {
					if (quitResult) {
						if (userid.equals(currentUserID) && groupid.equals(dialogID)) {
							L.d(TAG, "同一用户在PC和手机端同时登录，PC端执行了退出某个群组操作，手机端退出该聊天会话窗口");
							// 被强制退出群组
							finish();
						}
					}
				}
			};
		} else if (chat_Key.equals("groupchat")) {
			ImService.imSmack.iIQForMixGroupInterface = new IIQForMixGroupAbatract() {

				@Override
				public void receiveIQForSetQuitPCAndAndroidOnLine() {
					finish();
				}

				@Override
				public void receiveIQForMod(boolean modResult, final String groupid) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							PublicGroupDB publicGroupDB = new PublicGroupDB(getApplicationContext());
							PublicGroupModel mixGroupModelObj = publicGroupDB.getPublicGroupModel(groupid);
							if (mixGroupModelObj != null) {
								mixGroupModel = mixGroupModelObj;
								publicGroupModelName = mixGroupModelObj.getGroupName();
								titleText.setText(publicGroupModelName);
							}
						}
					});
				}
			};
		}

	}

	/**
	 * Shows a dialog with a single button. Only its confirm finishes the screen; cancel does
	 * nothing.
	 */
	private void exitChatViewWithDelCurrentUser() {
		LZDialog.showRadioDialog(this, getString(R.string.public_dialog_title),
				getString(R.string.chat_dialog_with_groupowner_remove_currentuser), getString(R.string.public_ok), 0,
				new LZDialog.DialogClickListener() {
					@Override
					public void confirm() {
						finish();
					}

					@Override
					public void cancel() {
					}
				});
	}

	protected void bindIMServiceFinish() {
		L.d(TAG, "绑定服务完成");
	}

	/**
	 * chatFunctionAdapter comes from ChatBaseActivity. This activity is the item-click listener,
	 * so grid positions 0, 1 and 2 lead to the photo, camera and file cases in onItemClick.
	 */
	private void initChatFunctionGridAdapter() {
		showFunctionGridView.setAdapter(chatFunctionAdapter);
		showFunctionGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		showFunctionGridView.setOnItemClickListener(this);
	}

	/**
	 * 初始化"收到新消息"窗口面板
	 */
	private void initReceiveNewMessageShowPopupWindow() {
		// Built once through HANDLE_INIT_POPUPVIEW. The popup is full width with a fixed height
		// from chat_main_popupview_height. It is created focusable, and
		// receiveNewMessageShowPopupWindow turns focus and outside touch off each time it is
		// shown.
		popupView = View.inflate(this, R.layout.chat_main_popupview, null);
		chatMainPopupViewLayout = (LinearLayout) popupView.findViewById(R.id.chat_main_popupview_layout);
		showReceiveNewMsgPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT,
				(int) getResources().getDimension(R.dimen.chat_main_popupview_height), true);
		chatMainPopupViewMsgcontent = (TextView) popupView.findViewById(R.id.chat_main_popupview_msgcontent_text);
		chatMainPopupViewMsgGroupName = (TextView) popupView.findViewById(R.id.chat_main_popupview_groupname);
	}

	/**
	 * 隐藏"收到新消息"窗口面板
	 */
	public void popupWindowDismiss() {
		// The popup exists only after HANDLE_INIT_POPUPVIEW has run, so a dismiss request can
		// arrive while the field is still null.
		if (showReceiveNewMsgPopupWindow != null) {
			showReceiveNewMsgPopupWindow.dismiss();
		}
	}

	/**
	 * 初始化该会话的图片列表
	 * **/
	private void initChatImageBrowerData() {
		// Rebuilds the gallery list from chatLogList. A row is kept when its file path is set and
		// its content text names an image file. loadChatImageBrowerView uses this list's order as
		// the gallery order, so callers rebuild it whenever chatLogList changes.
		if (chatImageBrowerModelArrayList != null) {
			chatImageBrowerModelArrayList.clear();
			chatImageBrowerModelArrayList = null;
		}

		chatImageBrowerModelArrayList = new ArrayList<ChatLogModel>();
		for (ChatLogModel chatLogModel : chatLogList) {
			if (chatLogModel != null) {
				String contentText = chatLogModel.getContentText();
				String filepath = chatLogModel.getFilePath();
				if (!TextUtils.isEmpty(filepath) && !TextUtils.isEmpty(contentText)
						&& FileUtil.checkFileIsImage(contentText)) {
					chatImageBrowerModelArrayList.add(chatLogModel);
				}
			}
		}
	}

	/**
	 * 根据当前会话的dialogid，自动同步对应的聊天记录
	 **/
	private void downloadChatLogByTime() {
		// Asks the server for this dialog's history through an IQ. When the last recorded sync is
		// at most 7 days old (dates compared with the time of day removed), the last synced
		// message id and time are added; for example, a difference of 7 still qualifies and 8 does
		// not. Otherwise only dialogid and downloadtype 1 are sent. Nothing is sent while imSmack
		// is null.
		if (ImService.imSmack != null) {
			HashMap<String, Object> otherPara = new HashMap<String, Object>();
			ChatRecentModel recentModel = new ChatRecentDB(getApplicationContext()).getLastDownloadModel(dialogID);
			if (recentModel != null) {
				Date lastDate = LZDateUtil.str2Date(recentModel.lastDownTime);
				Date nowDate = LZDataManager.GetCurrentDateTime(); // 获取当前时间
				if (LZDateUtil.getDiffDates(LZDateUtil.removeDateHms(nowDate), LZDateUtil.removeDateHms(lastDate)) <= 7.0) { // 判断同步时间间隔是否不超过7天
					otherPara.put("msgid", recentModel.lastDownMsgID);
					otherPara.put("datetime", recentModel.lastDownTime);
				}
			}
			otherPara.put("dialogid", dialogID);
			otherPara.put("downloadtype", 1);
			ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzchatlog,
					R.string.iq_lztype_lzchatlog_proce_downloadchatlogbytime, otherPara);
		}
		L.d(TAG, "根据会话dialogid，开始自动同步聊天记录。");
	}

	/**
	 * Creates a new InitMsgDataAsyncTask for every sync instead of running the old one again. An
	 * existing task is cancelled first, inside a lock on that task object.
	 */
	private void downloadChatLogByTimeStart() {
		if (initMsgDataAsyncTask == null) {
			initMsgDataAsyncTask = new ChatBaseActivity.InitMsgDataAsyncTask("downloadchatlogbytime");
		} else {
			synchronized (initMsgDataAsyncTask) {
				initMsgDataAsyncTask.cancel(true);
				initMsgDataAsyncTask = null;
				initMsgDataAsyncTask = new ChatBaseActivity.InitMsgDataAsyncTask("downloadchatlogbytime");
			}
		}

		// Passes the current dialog to the base class before the task starts, so the task loads
		// this conversation.
		setChatDialogId(dialogID);
		initMsgDataAsyncTask.executeOnExecutor(LZAsyncTask.DUAL_THREAD_EXECUTOR);
	}

	/**
	 * Rebinds chatLogList after a sync and scrolls to the last row. It also turns on the adapter's
	 * display flags and reports the newest message as read.
	 */
	private void downloadChatLogByTimeSuccess() {
		// 用现在的数据重新给 ChatListAdapter 赋值，更新页面的数据
		chatAdapter.setChatLogModels(chatLogList);
		chatListView.setSelection(chatLogList.size() - 1);
		chatAdapter.showChatLog = true;
		chatAdapter.showChatLog_Face = true;
		chatAdapter.showChatLogPictureTypeView = true;
		chatAdapter.notifyDataSetChanged();
		updateMsgState(); // 消息阅读状态为已阅读
		L.d(TAG, "聊天记录同步成功，更新适配器中的数据.....聊天记录数量为: " + chatLogList.size() + "条");
	}

	/**
	 * 更新消息阅读状态(主要是向服务器端，发送已阅读标识)
	 */
	private void updateMsgState() {
		// Sends a read receipt only when getAllOwnerMoreLogin is true, imSmack exists, the stored
		// current dialog equals dialogID, and at least one row is loaded. The receipt has no
		// recipient or body; otherPara carries the last row of chatLogList, chat_Key and the
		// updatemsgstate marker.
		if (LZImApplication.getInstance().getSpUtil().getAllOwnerMoreLogin() && ImService.imSmack != null
				&& LZImApplication.getInstance().getSpUtil().getCurrentChatDailogID().equals(dialogID)
				&& chatLogList != null && !chatLogList.isEmpty()) {
			L.d(TAG, "当前这条会话尚未被客户端阅读查看");
			HashMap<String, Object> otherPara = new HashMap<String, Object>();
			ChatLogModel chatLogModel = chatLogList.get(chatLogList.size() - 1);
			otherPara.put("chatLogModel", chatLogModel);
			otherPara.put("chat_Key", chat_Key);
			otherPara.put("updatemsgstate", "updatemsgstate");
			ImService.imSmack.sendLZMessageToXmppServer(null, null, otherPara);
		}
	}

	/**
	 * 隐藏"收到新消息"窗口面板,然后重新启动聊天会话窗口
	 * 
	 * @param message
	 *            LZEventBusMessage，包含处理该Message的信息
	 */
	@SuppressWarnings("unchecked")
	private void reStartChatViewWithModel(LZEventBusMessage message) {
		// Switches this screen to the conversation behind a tapped popup. The popup counters in
		// LZDataManager are reset, then dialogID and the title name are taken from the row named
		// by id. For "chat", id is a user id and dialogID is derived from it and the current user;
		// for the group types, id is a group id and dialogID becomes that group's id.
		LZDataManager.receiveMsgDialogID = "";
		LZDataManager.receiveMsgCount = 0;
		// updatepopupViewMsgText posts a ConcurrentHashMap holding only msgType and id, which is
		// the type and the keys read here.
		ConcurrentHashMap<String, Object> reChatData = (ConcurrentHashMap<String, Object>) message.obj;
		final String msgType = reChatData.get("msgType").toString();
		String id = reChatData.get("id").toString();
		if (msgType.equals("chat")) {
			if (userDB == null) {
				userDB = new UserDB(getApplicationContext());
			}
			UserModel userModel = userDB.getUserModel(id);
			userReceiveModelName = userModel.getShowUserName();
			dialogID = LZDataManager.GetDialogID(userModel.getUserID(), currentUserID);
			userReceiveModelId = userModel.getUserID();
		} else if (msgType.equals("groupchat")) {
			// 处理讨论组调转聊天会话窗口
			PublicGroupDB publicGroupDB = new PublicGroupDB(this);
			PublicGroupModel mixGroupModel = publicGroupDB.getPublicGroupModel(id);
			mixGroupModelName = mixGroupModel.getGroupName();
			dialogID = mixGroupModel.getGroupID();
		} else if (msgType.equals("lzpublicgroup")) {
			// 处理群组调转聊天会话窗口
			PublicGroupDB publicGroupDB = new PublicGroupDB(this);
			PublicGroupModel publicGroupModel = publicGroupDB.getPublicGroupModel(id);
			publicGroupModelName = publicGroupModel.getGroupName();
			dialogID = publicGroupModel.getGroupID();
		}
		// isChooseFile is reset so the next onResume reloads normally. isFromPopupView makes the
		// following HANDLE_INITMSG_SUCCESS update the badge and return to MainActivity.
		isChooseFile = false;
		isFromPopupView = true;
		chat_Key = msgType;
		setChatDialogId(dialogID);
		synchronized (dialogID) {
			LZImApplication.getInstance().getSpUtil().setCurrentChatDailogID(dialogID);
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 初始化数据，并刷新界面
				chatLogList.clear();
				// Loads the newest 15 rows of the new dialog. The title is set afterwards by
				// refreshChatViewWithChatModelAndPopupView, using the names set above.
				chatLogList = chatLogDB.getChatLogsList(dialogID, 0, 15);
				chatItems = chatLogList.size();
				LZEventBusMessage message = new LZEventBusMessage();
				message.what = HANDLE_INITMSG_SUCCESS;
				eventBus.post(message);
				// 最后通过一个方法设置标题之类的基本内容
				refreshChatViewWithChatModelAndPopupView(msgType);
			}
		});
	}

	/**
	 * 接收到新的消息监听函数
	 * 
	 * @param msg
	 *            LZEventBusMessage，包含处理该Message的信息
	 */
	private void receiveNewMessage(LZEventBusMessage msg) {
			// Appends one incoming row and scrolls to it. chatItems grows by one, so the next
			// pull-down query asks for one more row.
			chatAdapter.addChatLogModel((ChatLogModel) msg.obj);
			L.d(TAG, "count---qian--" + chatAdapter.getCount());
			chatListView.setSelection(chatAdapter.getCount() - 1);
			chatItems += 1;
	}

	/**
	 * 控制表情键盘显示监听函数
	 * 
	 * @param msg
	 *            LZEventBusMessage，包含处理该Message的信息
	 */
	private void showFaceLinear(LZEventBusMessage msg) {
		// Only state 0 is posted in this code, which shows the emoji panel and closes the function
		// panel. Any other state hides the emoji panel. The keyboard is hidden in both cases.
		if (msg.getData().getInt("state") == 0) { // 当点击表情按钮之后，有可能"更多功能"键盘是打开的，就要将"更多功能"键盘隐藏
			faceFunctionLayout.setVisibility(View.VISIBLE);
			functionLayout.setVisibility(View.GONE);
			moreBtn.setImageDrawable(LZImApplication.chatPopBtnMoreSelector);
			faceLinearLayout.setVisibility(View.VISIBLE);
			faceBtn.setImageDrawable(LZImApplication.chatPopBtnKeyboardSelector);
		} else {
			faceLinearLayout.setVisibility(View.GONE);
			faceBtn.setImageDrawable(LZImApplication.chatPopBtnFaceSelector);
		}
		hideKeyboard(); // 隐藏键盘
	}

	/**
	 * 控制"更多功能"键盘显示监听函数
	 * 
	 * @param msg
	 *            LZEventBusMessage，包含处理该Message的信息
	 */
	private void showMoreFunction(LZEventBusMessage msg) {
		// Mirror of showFaceLinear for the function panel. State 0 opens it and closes the emoji
		// panel; any other state only hides it.
		if (msg.getData().getInt("state") == 0) {
			faceFunctionLayout.setVisibility(View.VISIBLE);
			faceLinearLayout.setVisibility(View.GONE);
			faceBtn.setImageResource(R.drawable.pop_btn_face_selector);
			functionLayout.setVisibility(View.VISIBLE);
			moreBtn.setImageResource(R.drawable.pop_btn_keyboard_selector);
		} else {
			functionLayout.setVisibility(View.GONE);
			try {
				moreBtn.setImageResource(R.drawable.pop_btn_more_selector);
			} catch (OutOfMemoryError e) {
				moreBtn.setImageResource(R.drawable.pop_btn_more_selector);
			}
		}
		hideKeyboard();
	}

	/**
	 * 接收到发送状态监听函数
	 * 
	 * @param msg
	 *            LZEventBusMessage，包含处理该Message的信息
	 */
	private void receiveMessageResult(LZEventBusMessage msg) {
		// Finds the row by message id, which also stores messagestate on its model, then redraws
		// the visible view on the left (others' messages) or the right (own messages). A row with
		// an empty sender id only gets its model updated.
		if (chatListView != null) {
			String msgID = msg.getData().getString("msgid");
			String chatType = msg.getData().getString("type");
			int messageState = msg.getData().getInt("messagestate");
			int position = getPositionByMsgID(msgID, messageState, null, null);
			boolean isReceiveMessage;
			ChatLogModel chatLogModel = (ChatLogModel) chatListView.getItemAtPosition(position);
			if (chatLogModel != null) {
				String senderID = chatLogModel.getSenderID();
				if (!TextUtils.isEmpty(senderID)) {
					if (chatLogModel.getSenderID().equals(currentUserID)) {
						isReceiveMessage = false;// 是自己发的消息
					} else {
						isReceiveMessage = true;// 是他人发的消息
					}
					if (isReceiveMessage) {
						receiveMessageResultLeft(position, messageState, chatType);
					} else {
						receiveMessageResultRight(position, messageState, chatType);
					}
				}
			}
		}
	}

	/**
	 * 接收到消息状态结果后，如果消息是他人发出时，显示状态
	 * 
	 * @param position
	 *            chatlogmodel在adapter中的索引
	 * @param messageState
	 *            接收到的聊天消息状态
	 * @param chatType
	 *            聊天消息的类型
	 * 
	 */
	private void receiveMessageResultLeft(int position, int messageState, String chatType) {
		// Works only while the row is on screen. getChildAt takes an index relative to the first
		// visible row; for example, adapter position 42 with first visible 38 is child 4. For an
		// off-screen row only a log entry is written here, and its model already holds the new
		// state.
		if (position != -1) {
			View view = chatListView.getChildAt(position - chatListView.getFirstVisiblePosition());
			if (view != null) {
				ProgressBar progressBarCircle = (ProgressBar) view.findViewById(R.id.chat_progressbar_left);
				TextView imageProgressText = (TextView) view.findViewById(R.id.chatitem_image_progress_left);
				// State 1 hides the spinner. State 2 replaces its indeterminate drawable with the
				// failure icon, sized to the spinner's current bounds, and refreshes the adapter.
				if (messageState == 1) {
					L.d(TAG, "发送成功");
					progressBarCircle.setVisibility(View.INVISIBLE);
				} else if (messageState == 2) {
					L.d(TAG, "发送失败");
					Drawable d = getResources().getDrawable(R.drawable.chat_send_fail);
					d.setBounds(progressBarCircle.getIndeterminateDrawable().getBounds());
					progressBarCircle.setIndeterminateDrawable(d);
					chatAdapter.notifyDataSetChanged();
				}
				if (!TextUtils.isEmpty(chatType)) {
					if (chatType.equals("file")) {
						// 隐藏进度显示
						ProgressBar progressBarFile = (ProgressBar) view
								.findViewById(R.id.chatitem_file_progressbar_left);
						RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.chatitem_file_left);
						TextView fileState = (TextView) view.findViewById(R.id.chatitem_file_state_left);
						progressBarFile.setVisibility(View.GONE);
						if (messageState == 1) {
							fileState.setText(R.string.chat_file_state_sendfinish);
						} else if (messageState == 2) {
							fileState.setText(R.string.chat_file_state_sendfail);
						}
						// Once the file progress bar is gone, the file bubble is set to a fixed
						// height of 75dp.
						ViewGroup.LayoutParams param = relativeLayout.getLayoutParams();
						param.height = LZPixelUtil.dp2px(75.0F);
						relativeLayout.setLayoutParams(param);
					} else if (!TextUtils.isEmpty(chatType) && chatType.equals("image")) {
						// 隐藏图片进度文字
						imageProgressText.setVisibility(View.GONE);
					}
				}
			} else {
				L.d(TAG, "未找到对应的View---position：" + position);
			}
		}
	}

	/**
	 * 接收到消息发送状态结果后，如果消息是自己发出时，显示发送状态
	 * 
	 * @param position
	 *            chatlogmodel在adapter中的索引
	 * @param messageState
	 *            接收到的聊天消息状态
	 * @param chatType
	 *            聊天消息的类型
	 */
	private void receiveMessageResultRight(int position, int messageState, String chatType) {
		// Same as receiveMessageResultLeft for own messages. It also resets sendImageProgress
		// after a failure or a finished image, and hides the spinner of a finished or failed file
		// row.
		if (position != -1) {
			View view = chatListView.getChildAt(position - chatListView.getFirstVisiblePosition());
			if (view != null) {
				ProgressBar progressBarCircle = (ProgressBar) view.findViewById(R.id.chat_progressbar_right);
				TextView imageProgressText = (TextView) view.findViewById(R.id.chatitem_image_progress_right);
				if (messageState == 1) {
					L.d(TAG, "发送成功");
					progressBarCircle.setVisibility(View.INVISIBLE);
				} else if (messageState == 2) {
					L.d(TAG, "发送失败");
					Drawable d = getResources().getDrawable(R.drawable.chat_send_fail);
					d.setBounds(progressBarCircle.getIndeterminateDrawable().getBounds());
					progressBarCircle.setIndeterminateDrawable(d);
					chatAdapter.notifyDataSetChanged();
					sendImageProgress = 0;
				}
				if (!TextUtils.isEmpty(chatType)) {
					if (chatType.equals("file")) {
						// 隐藏进度显示
						ProgressBar progressBarCircleRight = (ProgressBar) view
								.findViewById(R.id.chat_progressbar_right);
						ProgressBar progressBarFile = (ProgressBar) view
								.findViewById(R.id.chatitem_file_progressbar_right);
						RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.chatitem_file_right);
						TextView fileState = (TextView) view.findViewById(R.id.chatitem_file_state_right);
						progressBarFile.setVisibility(View.GONE);
						progressBarCircleRight.setVisibility(View.GONE);
						if (messageState == 1) {
							fileState.setText(R.string.chat_file_state_sendfinish);
						} else if (messageState == 2) {
							fileState.setText(R.string.chat_file_state_sendfail);
						}
						ViewGroup.LayoutParams param = relativeLayout.getLayoutParams();
						param.height = LZPixelUtil.dp2px(75.0F);
						relativeLayout.setLayoutParams(param);
					} else if (!TextUtils.isEmpty(chatType) && chatType.equals("image")) {
						// 隐藏图片进度文字
						imageProgressText.setVisibility(View.GONE);
						sendImageProgress = 0;
					}
				}
			} else {
				L.d(TAG, "未找到对应的View---position：" + position);
			}
		}
	}

	/**
	 * 图片下载完成后执行函数
	 * 
	 * @param msg
	 *            LZEventBusMessage，包含处理该Message的信息
	 */
	private void imgDownLoadOver(LZEventBusMessage msg) {
		// Handles both finished and failed image downloads. The lookup stores the state and the
		// compressed path on the model, and the gallery list is rebuilt from the adapter's rows.
		// For a visible row, success resizes and loads the preview; failure shows the failure
		// icon. The progress text is hidden in both cases.
		if (chatListView != null && msg != null) {
			String msgID = msg.getData().getString("msgid");
			int messageState = msg.getData().getInt("messagestate");
			String filePath = msg.getData().getString("compressFilePath");
			int position = getPositionByMsgID(msgID, messageState, null, filePath);
			boolean isReceiveMessage;
			ChatLogModel chatLogModel = (ChatLogModel) chatListView.getItemAtPosition(position);
			if (chatLogModel != null) {
				chatLogList = chatAdapter.getChatLogModels();// 刷新图片浏览信息
				initChatImageBrowerData();
				if (chatLogModel.getSenderID().equals(currentUserID)) {
					isReceiveMessage = false;// 是自己发的消息
				} else {
					isReceiveMessage = true;// 是他人发的消息
				}
				if (isReceiveMessage) {
					if (position != -1) {
						View view = chatListView.getChildAt(position - chatListView.getFirstVisiblePosition());
						if (view != null) {
							// 隐藏进度显示
							ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.chat_progressbar_left);
							TextView imageProgressText = (TextView) view
									.findViewById(R.id.chatitem_image_progress_left);
							RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.chatitem_image_left);
							LZRecyclingImageView imageImageView = (LZRecyclingImageView) view
									.findViewById(R.id.chatitem_image_image_left);
							if (messageState == 1) {
								chatLogModel.setSendStatus(1);
								L.d(TAG, "接收成功");
								// 根据压缩文件名中的宽高，重新设置图片的预览高宽
								String widthAndHeight = filePath.substring(filePath.lastIndexOf("_size_") + 6,
										filePath.lastIndexOf("."));
								L.d(TAG, "widhtAndHeight:" + widthAndHeight);
								int separteIndex = widthAndHeight.indexOf("_");
								int width = Integer.parseInt(widthAndHeight.substring(0, separteIndex));
								int height = Integer.parseInt(widthAndHeight.substring(separteIndex + 1));
								ViewGroup.LayoutParams param = imageImageView.getLayoutParams();
								if (width > height) {
									int newHeight = height * 120 / width;
									param.width = LZPixelUtil.dp2px(120.0F);
									param.height = LZPixelUtil.dp2px((newHeight <= 40) ? 40 : newHeight);
								} else {
									int newWidth = width * 120 / height;
									param.height = LZPixelUtil.dp2px(120.0F);
									param.width = LZPixelUtil.dp2px((newWidth <= 40) ? 40 : newWidth);
								}

								int width1 = param.width;
								int height1 = param.height;
								L.d(TAG, "重新设置之后的宽度：" + param.width + "高度:" + param.height);
								imageImageView.setLayoutParams(param);
								// Loads the compressed file at exactly the size just set, with
								// chat_images_default shown until it is ready.
								ImageLoader.getInstance().loadImage(filePath, imageImageView, param.width,
										param.height, R.drawable.chat_images_default);
								progressBar.setVisibility(View.INVISIBLE);
							} else if (messageState == 2) {
								L.d(TAG, "接收失败");
								// On failure the left spinner is first given its standard size
								// from resources, then its drawable is swapped for the failure
								// icon at those bounds.
								ViewGroup.LayoutParams downloadFailedParams = progressBar.getLayoutParams();
								downloadFailedParams.width = (int) getResources().getDimension(
										R.dimen.chat_chatitem_progressbar_width);
								downloadFailedParams.height = (int) getResources().getDimension(
										R.dimen.chat_chatitem_progressbar_height);
								progressBar.setLayoutParams(downloadFailedParams);
								Drawable d = getResources().getDrawable(R.drawable.chat_send_fail);
								d.setBounds(progressBar.getIndeterminateDrawable().getBounds());
								progressBar.setIndeterminateDrawable(d);
							}
							imageProgressText.setVisibility(View.GONE);
						} else {
							L.d(TAG, "未找到对应的View---position：" + position);
						}
					}
				} else {
					// Own images follow the same steps as received ones. The only difference is
					// that a failure keeps the spinner's current size.
					if (position != -1) {
						View view = chatListView.getChildAt(position - chatListView.getFirstVisiblePosition());
						if (view != null) {
							// 隐藏进度显示
							ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.chat_progressbar_right);
							TextView imageProgressText = (TextView) view
									.findViewById(R.id.chatitem_image_progress_right);
							RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.chatitem_image_right);
							LZRecyclingImageView imageImageView = (LZRecyclingImageView) view
									.findViewById(R.id.chatitem_image_image_right);
							if (messageState == 1) {
								// 重新设置图片的预览高宽
								String widthAndHeight = filePath.substring(filePath.lastIndexOf("_size_") + 6,
										filePath.lastIndexOf("."));
								L.d(TAG, "widhtAndHeight:" + widthAndHeight);
								int separteIndex = widthAndHeight.indexOf("_");
								int width = Integer.parseInt(widthAndHeight.substring(0, separteIndex));
								int height = Integer.parseInt(widthAndHeight.substring(separteIndex + 1));
								ViewGroup.LayoutParams param = imageImageView.getLayoutParams();
								if (width > height) {
									int newHeight = height * 120 / width;
									param.width = LZPixelUtil.dp2px(120.0F);
									param.height = LZPixelUtil.dp2px((newHeight <= 40) ? 40 : newHeight);
								} else {
									int newWidth = width * 120 / height;
									param.height = LZPixelUtil.dp2px(120.0F);
									param.width = LZPixelUtil.dp2px((newWidth <= 40) ? 40 : newWidth);
								}

								int width1 = param.width;
								int height1 = param.height;
								L.d(TAG, "重新设置之后的宽度：" + param.width + "高度:" + param.height);
								imageImageView.setLayoutParams(param);
								ImageLoader.getInstance().loadImage(filePath, imageImageView, param.width,
										param.height, R.drawable.chat_images_default);
								progressBar.setVisibility(View.INVISIBLE);
							} else if (messageState == 2) {
								L.d(TAG, "接收失败");
								Drawable d = getResources().getDrawable(R.drawable.chat_send_fail);
								d.setBounds(progressBar.getIndeterminateDrawable().getBounds());
								progressBar.setIndeterminateDrawable(d);
							}
							imageProgressText.setVisibility(View.GONE);
						} else {
							L.d(TAG, "未找到对应的View---position：" + position);
						}
					}
				}
			}
		}
	}

	/**
	 * 文件下载完成后执行函数
	 * 
	 * @param msg
	 *            LZEventBusMessage，包含处理该Message的信息
	 */
	private void fileDownLoadOver(LZEventBusMessage msg) {
		// On success the row's name, state text and 75dp height are updated. A received image
		// joins the gallery list, gets a 100x100 thumbnail and opens in the image browser; other
		// received files open with FileUtil.openFile. An own file always opens after its optional
		// thumbnail. A failure only changes the state text.
		if (chatListView != null && msg != null) {
			String msgID = msg.getData().getString("msgid");
			int messageState = msg.getData().getInt("messagestate");
			String fileName = msg.getData().getString("filename");
			String filePath = msg.getData().getString("filepath");
			String compressFilePath = msg.getData().getString("compressfilepath");
			// Besides finding the row, this writes the state, the disk file name and the
			// downloaded path into the matched model.
			int position = getPositionByMsgID(msgID, messageState, fileName, filePath);
			boolean isReceiveMessage;
			ChatLogModel chatLogModel = (ChatLogModel) chatListView.getItemAtPosition(position);
			// No loaded row has this id, for example after the list was rebound to a shorter page,
			// so there is nothing to update.
			if (chatLogModel == null) {
				return;
			}
			if (chatLogModel.getSenderID().equals(currentUserID)) {
				isReceiveMessage = false;// 是自己发的消息
			} else {
				isReceiveMessage = true;// 是他人发的消息
			}
			if (isReceiveMessage) {
				if (position != -1) {
					View view = chatListView.getChildAt(position - chatListView.getFirstVisiblePosition());
					if (view != null) {
						TextView fileNameTextView = (TextView) view.findViewById(R.id.chatitem_file_name_left);
						TextView fileState = (TextView) view.findViewById(R.id.chatitem_file_state_left);
						ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.chatitem_file_progressbar_left);
						RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.chatitem_file_left);
						if (messageState == 1) {
							fileNameTextView.setText(fileName);
							fileState.setText(R.string.chat_file_state_downfinish);
							progressBar.setVisibility(View.GONE);
							ViewGroup.LayoutParams param = relativeLayout.getLayoutParams();
							param.height = LZPixelUtil.dp2px(75.0F);
							relativeLayout.setLayoutParams(param);
							boolean fileIsImage = FileUtil.checkFileIsImage(filePath);
							if (fileIsImage) {
								initChatImageBrowerData();
								ImageView fileImageView = (ImageView) view.findViewById(R.id.chatitem_file_image_left);
								ImageLoader.getInstance().loadImage(filePath, fileImageView, 100, 100,
										R.drawable.chat_images_default);
								loadChatImageBrowerView(chatLogModel, position, isReceiveMessage);
							} else {
								FileUtil.openFile(this, filePath);
							}
						} else if (messageState == 2) {
							fileState.setText(R.string.chat_file_state_downfail);
						}
					} else {
						L.d(TAG, "未找到对应的View---position：" + position);
					}
				}
			} else {
				if (position != -1) {
					View view = chatListView.getChildAt(position - chatListView.getFirstVisiblePosition());
					if (view != null) {
						TextView fileNameTextView = (TextView) view.findViewById(R.id.chatitem_file_name_right);
						TextView fileState = (TextView) view.findViewById(R.id.chatitem_file_state_right);
						ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.chatitem_file_progressbar_right);
						RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.chatitem_file_right);
						if (messageState == 1) {
							fileNameTextView.setText(fileName);
							fileState.setText(R.string.chat_file_state_downfinish);
							progressBar.setVisibility(View.GONE);
							ViewGroup.LayoutParams param = relativeLayout.getLayoutParams();
							param.height = LZPixelUtil.dp2px(75.0F);
							relativeLayout.setLayoutParams(param);
							boolean fileIsImage = FileUtil.checkFileIsImage(filePath);
							if (fileIsImage) {
								ImageView fileImageView = (ImageView) view
										.findViewById(R.id.chatitem_file_image_right);
								ImageLoader.getInstance().loadImage(filePath, fileImageView, 100, 100,
										R.drawable.chat_images_default);
							}
							FileUtil.openFile(this, filePath);

						} else if (messageState == 2) {
							fileState.setText(R.string.chat_file_state_downfail);
						}
					} else {
						L.d(TAG, "未找到对应的View---position：" + position);
					}
				}
			}
		}
	}

	/**
	 * 文件下载或文件上传过程中更新进度
	 * 
	 * @param msg
	 *            LZEventBusMessage，包含处理该Message的信息
	 */
	private void fileUpdateProgress(LZEventBusMessage msg) {
		// Passes -1 so the lookup leaves the stored send state unchanged. Progress comes from both
		// uploads and downloads and is routed by who sent the row.
		if (chatListView != null && msg != null) {
			String msgID = msg.getData().getString("msgid");
			String type = msg.getData().getString("type");
			int progress = msg.getData().getInt("progress");
			L.d(TAG, "更新聊天窗口文件上传进度:" + progress);
			int position = getPositionByMsgID(msgID, -1, null, null);
			boolean isReceiveMessage;
			ChatLogModel chatLogModel = (ChatLogModel) chatListView.getItemAtPosition(position);
			if (chatLogModel != null) {
				if (!TextUtils.isEmpty(chatLogModel.getSenderID())) {
					if (chatLogModel.getSenderID().equals(currentUserID)) {
						isReceiveMessage = false;// 是自己发的消息
					} else {
						isReceiveMessage = true;// 是他人发的消息
					}
					if (isReceiveMessage) {
						fileUpdateProgressLeft(progress, position, chatLogModel);
					} else {
						fileUpdateProgressRight(progress, position, chatLogModel);
					}
				}
			}
		}
	}
	/*
	 * 接收他人消息时，更新下载进度
	 */
	private void fileUpdateProgressLeft(int progress, int position, ChatLogModel chatLogModel) {
		// For a download, a file row shows its bar at progress out of 100, and an image row shows
		// the percentage text over the default image. Both set the model's state to 0.
		String chatType = chatLogModel.getChatType();
		int pro = progress;
		if (position != -1) {
			View view = chatListView.getChildAt(position - chatListView.getFirstVisiblePosition());
			if (view != null) {
				L.d(TAG, "已下载进度:" + pro);
				if (!TextUtils.isEmpty(chatType)) {
					if (chatType.equals("file")) {
						ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.chatitem_file_progressbar_left);
						TextView fileState = (TextView) view.findViewById(R.id.chatitem_file_state_left);
						progressBar.setVisibility(View.VISIBLE);
						progressBar.setMax(100);
						fileState.setText(R.string.chat_file_state_downing);
						progressBar.setProgress(pro);
						chatLogModel.setSendStatus(0);
					} else if (chatType.equals("image")) {
						chatLogModel.setSendStatus(0);// 代表正在接收图片
						TextView imageProgressText = (TextView) view.findViewById(R.id.chatitem_image_progress_left);
						imageProgressText.setVisibility(View.VISIBLE);
						imageProgressText.setText(new StringBuilder(String.valueOf(pro)).append("%").toString());
						((LZRecyclingImageView) view.findViewById(R.id.chatitem_image_image_left))
								.setImageResource(R.drawable.chat_images_default);
					}
				}
			} else {
				L.d(TAG, "未找到对应的View---position：" + position);
			}
		}
	}
	/*
	 * 如果是自己发出消息，显示上传进度
	 */
	private void fileUpdateProgressRight(int progress, int position, ChatLogModel chatLogModel) {
		// Keeps the latest upload percentage in sendImageProgress. A file row shows it on its bar;
		// an image row shows it as text, such as 37%. The bar is tagged with the message id.
		sendImageProgress = 0;
		sendImageProgress = progress;
		String chatType = chatLogModel.getChatType();
		ProgressBar progressBar = null;
		TextView fileState = null;
		TextView imageProgressText = null;
		if (position != -1) {
			View view = chatListView.getChildAt(position - chatListView.getFirstVisiblePosition());
			if (view != null) {
				if (!TextUtils.isEmpty(chatType)) {
					if (chatType.equals("file")) {
						TextView fileNameTextView = (TextView) view.findViewById(R.id.chatitem_file_name_right);
						progressBar = (ProgressBar) view.findViewById(R.id.chatitem_file_progressbar_right);
						ProgressBar chatProgress_right = (ProgressBar) view.findViewById(R.id.chat_progressbar_right);
						fileState = (TextView) view.findViewById(R.id.chatitem_file_state_right);
						progressBar.setTag(chatLogModel.getMsgID());
						progressBar.setVisibility(View.VISIBLE);
						progressBar.setMax(100);
						fileState.setText(R.string.chat_file_state_sending);
						progressBar.setProgress(sendImageProgress);
					} else if (chatType.equals("image")) {
						ProgressBar chatProgress_right = (ProgressBar) view.findViewById(R.id.chat_progressbar_right);
						progressBar = (ProgressBar) view.findViewById(R.id.chat_progressbar_right);
						imageProgressText = (TextView) view.findViewById(R.id.chatitem_image_progress_right);
						progressBar.setTag(chatLogModel.getMsgID());
						imageProgressText.setText(new StringBuilder(String.valueOf(sendImageProgress)).append("%")
								.toString());
					}
				}
			} else {
				L.d(TAG, "未找到对应的View---position：" + position);
			}
		}
	}

	/**
	 * 通过msgID在对应的ListAdapter中查找该msgID的ChatLogModel对象，并设置该ChatLogModel对象的发送状态
	 * 
	 * @param msgID
	 *            聊天消息ID
	 * @param messageState
	 *            聊天消息发送状态，值为-1时，不更新消息发送状态
	 * @param fileName
	 *            文件名称，用于更新聊天文件名称
	 * @param filePath
	 *            文件或图片下载到本地中的路径
	 * @return 该聊天消息在ListAdapter中的索引，索引从0开始，索引为-1表明未找到
	 */
	private int getPositionByMsgID(String msgID, int messageState, String fileName, String filePath) {
		// Scans from the last row backwards and stops at the first id match, so a recent message
		// is found in few steps. Besides returning the index, it writes the given state (unless
		// -1), file name (unless empty) and path (unless empty) into the matched model, even when
		// the row is off screen. Returns -1 when no row matches.
		int position = -1;
		LinkedList<ChatLogModel> chatLogModels = chatAdapter.getChatLogModels();
		for (int i = chatAdapter.getCount() - 1; i >= 0; i--) {
			if (chatLogModels.get(i).getMsgID().equals(msgID)) {
				position = i;// 列表索引从0开始
				if (messageState != -1) {
					chatLogModels.get(i).setSendStatus(messageState);
				}
				if (!TextUtils.isEmpty(fileName)) {
					chatLogModels.get(i).setContentText(fileName);
				}
				if (!TextUtils.isEmpty(filePath)) {
					chatLogModels.get(i).setFilePath(filePath);
				}
				break;
			}
		}
		return position;
	}

	/**
	 * Shows the spinner and a 0% label on the visible row before the image download runs, so the
	 * first progress event replaces the text.
	 */
	private void imageDownloadBegin(LZEventBusMessage msg) {
		String msgID = msg.getData().getString("msgid");
		int position = getPositionByMsgID(msgID, -1, null, null);
		boolean isReceiveMessage;
		ChatLogModel chatLogModel = (ChatLogModel) chatListView.getItemAtPosition(position);
		if (chatLogModel.getSenderID().equals(currentUserID)) {
			isReceiveMessage = false;// 是自己发的消息
		} else {
			isReceiveMessage = true;// 是他人发的消息
		}
		if (isReceiveMessage) {
			L.d(TAG, "开始下载图片" + position);
			if (position != -1) {
				View view = chatListView.getChildAt(position - chatListView.getFirstVisiblePosition());
				if (view != null) {
					L.d(TAG, "开始下载图片");
					ProgressBar progressBarCircle = (ProgressBar) view.findViewById(R.id.chat_progressbar_left);
					progressBarCircle.setVisibility(View.VISIBLE);
					TextView imageProgressText = (TextView) view.findViewById(R.id.chatitem_image_progress_left);
					imageProgressText.setVisibility(View.VISIBLE);
					imageProgressText.setText("0%");
				} else {
					L.d(TAG, "未找到对应的View---position：" + position);
				}
			}
		} else {
			L.d(TAG, "开始下载图片" + position);
			if (position != -1) {
				View view = chatListView.getChildAt(position - chatListView.getFirstVisiblePosition());
				if (view != null) {
					L.d(TAG, "开始下载图片");
					ProgressBar progressBarCircle = (ProgressBar) view.findViewById(R.id.chat_progressbar_right);
					progressBarCircle.setVisibility(View.VISIBLE);
					TextView imageProgressText = (TextView) view.findViewById(R.id.chatitem_image_progress_right);
					imageProgressText.setVisibility(View.VISIBLE);
					imageProgressText.setText("0%");

				} else {
					L.d(TAG, "未找到对应的View---position：" + position);
				}
			}
		}
	}

	/**
	 * 初始化Activity控件
	 */
	private void initChatView() {
		// Binds the title, input and list widgets, reads chat_Key and dialogID from the intent,
		// builds the emoji pages and posts the two start-up events. The long-press menu and the
		// editor paste handler are set up at the end.
		chatTitleView = (RelativeLayout) findViewById(R.id.titleview);
		leftBt = (ImageButton) findViewById(R.id.left_btn);
		rightBt = (ImageButton) findViewById(R.id.right_btn);
		textLeftBt = (Button) findViewById(R.id.text_left_btn);
		textRightBt = (Button) findViewById(R.id.text_right_btn);
		btView = (LinearLayout) findViewById(R.id.bt_view);
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		chatTitleView.setVisibility(View.VISIBLE);
		leftBt.setVisibility(View.GONE);
		rightBt.setVisibility(View.VISIBLE);
		btView.setVisibility(View.GONE);
		textRightBt.setVisibility(View.GONE);
		textLeftBt.setVisibility(View.VISIBLE);
		textLeftBt.setText(getString(R.string.public_back));
		textLeftBt.setTextColor(Color.WHITE);
		/** 以下的键盘设置相关 **/
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); // 得到InputMethodManager的实例
		params = getWindow().getAttributes();
		inputBar = (LinearLayout) findViewById(R.id.inputBar);
		chat_send_message_btview = (LinearLayout) findViewById(R.id.chat_send_message_btview);
		showFunctionGridView = (GridView) findViewById(R.id.gv_show_function);

		// 初始化 LZPullToRefreshListView
		chatListPullListView = (LZPullToRefreshListView) findViewById(R.id.msg_listView);
		// The adapter and all row lookups use the inner ListView, not the pull-to-refresh wrapper.
		chatListView = chatListPullListView.getRefreshableView();
		chatListPullListView.setPullRefreshEnabled(true);// 支持向下刷新
		// Mode 1 is TRANSCRIPT_MODE_NORMAL: the list follows new rows only while its last row is
		// already in view.
		chatListView.setTranscriptMode(1);// 显示最新信息
		chatListView.setClickable(false);
		chatListView.setOnTouchListener(this);
		chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading pauses during a fling and resumes when the list is dragged or
				// stops. When it stops, the adapter is refreshed so rows shown during the fling
				// are bound again.
				switch (scrollState) {
				// 当不滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					ImageLoader.getInstance().setPauseWork(false);
					if (null != chatAdapter) {
						chatAdapter.notifyDataSetChanged();
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					ImageLoader.getInstance().setPauseWork(false);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					ImageLoader.getInstance().setPauseWork(true);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		// Page size for reloads after delete and resend, and for the pull-down step. It is read
		// from a string resource through safe2Int.
		chatPageCount = LZStringUtil.safe2Int(getString(R.string.chat_page_messagecount));
		faceBtn = (ImageButton) findViewById(R.id.chat_main_face_btn);
		moreBtn = (ImageButton) findViewById(R.id.chat_main_more_btn);
		sendMessageBt = (Button) findViewById(R.id.bt_send_message);
		msgEditText = (EditText) findViewById(R.id.msg_et);
		faceFunctionLayout = (LinearLayout) findViewById(R.id.facefunction_ll);
		faceLinearLayout = (LinearLayout) findViewById(R.id.face_ll);
		faceViewPager = (ChatJazzyViewPager) findViewById(R.id.face_pager);
		functionLayout = (LinearLayout) findViewById(R.id.function_ll);
		// 初始化各工具条显示状态
		inputBar.setVisibility(View.VISIBLE);
		inputBarViewParams = inputBar.getLayoutParams();
		// Both emoji dimensions start from the same default size string until faceSizeHandler
		// replaces them.
		faceHeight = Integer.parseInt(getString(R.string.chat_face_scale_size_default));
		faceWidth = Integer.parseInt(getString(R.string.chat_face_scale_size_default));
		// 监听消息编辑框的触摸事件
		msgEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				faceFunctionLayout.setVisibility(View.GONE);
				SetFaceLayoutState(View.GONE); // 隐藏表情显示框
				SetFunctionLayoutState(View.GONE); // 隐藏"更多功能"显示框
				CharSequence msgText = msgEditText.getText();
				if (!TextUtils.isEmpty(msgText)) {
					if (msgText instanceof Spannable) {
						Spannable spanText = (Spannable) msgText;
						Selection.setSelection(spanText, msgText.length());
					}
				}
				return false;
			}
		});
		textLeftBt.setOnClickListener(ChatActivity.this);
		rightBt.setOnClickListener(ChatActivity.this);
		Intent intent = getIntent();
		// chat_Key must be present in the starting intent, because equals is called on it
		// directly.
		chat_Key = intent.getStringExtra("Chat_Key");
		if (chat_Key.equals("chat")) {
			dialogID = (String) intent.getSerializableExtra("dialogID");
			userReceiveModelName = (String) intent.getSerializableExtra("chatTitleContent");
			userReceiveModelId = LZDataManager.GetReceiveUserIDByDialogID(dialogID, currentUserID);
			if (!TextUtils.isEmpty(userReceiveModelName)) {
				titleText.setEms(userReceiveModelName.length());
				titleText.setText(userReceiveModelName);
			}
		} else if (chat_Key.equals("lzpublicgroup")) {
			dialogID = (String) intent.getSerializableExtra("dialogID");
			publicGroupModelName = (String) intent.getSerializableExtra("chatTitleContent");
			if (!TextUtils.isEmpty(publicGroupModelName)) {
				titleText.setEms(publicGroupModelName.length());
				titleText.setText(publicGroupModelName);
			}
		} else if (chat_Key.equals("groupchat")) {
			dialogID = (String) intent.getSerializableExtra("dialogID");
			mixGroupModelName = (String) intent.getSerializableExtra("chatTitleContent");
			if (!TextUtils.isEmpty(mixGroupModelName)) {
				titleText.setEms(mixGroupModelName.length());
				titleText.setText(mixGroupModelName);
			}
		}
		rightBt.setImageDrawable(LZImApplication.chatTitleViewRightBtIcon);
		titleText.setGravity(Gravity.CENTER);
		faceBtn.setOnClickListener(this);
		moreBtn.setOnClickListener(this);
		sendMessageBt.setOnClickListener(this);
		initFacePage(); // 初始化表情信息
		// HANDLE_INIT_MSGDATA runs the base class's initMsgDataAsyncTask if one exists, and
		// HANDLE_INIT_POPUPVIEW builds the popup. This code runs on the main thread, so EventBus
		// calls the main-thread handler before each post returns.
		LZEventBusMessage message = new LZEventBusMessage();
		message.what = HANDLE_INIT_MSGDATA;
		eventBus.post(message);
		LZEventBusMessage initPopupView = new LZEventBusMessage();
		initPopupView.what = HANDLE_INIT_POPUPVIEW;
		eventBus.post(initPopupView);
		chatListView.setAdapter(chatAdapter);
		chatListView.setSelection(chatAdapter.getCount() - 1);
		msgEditTextWidgetOnKeyListener = new MsgEditTextWidgetOnKeyListener();
		msgEditTextWidgetTextChangedListener = new MsgEditTextWidgetTextChangedListener();
		msgEditText.addTextChangedListener(msgEditTextWidgetTextChangedListener);
		msgEditText.setOnKeyListener(msgEditTextWidgetOnKeyListener);
		chatAdapter.setCustomOnItemClickListenerdForChat(new ItemClickListener());
		chatAdapter.setProgressBarOnClickListener(new ReSendOrDelMsgClickListener());
		final String copy = getString(R.string.public_copy);
		String favorite = getString(R.string.public_favorite);
		final String delete = getString(R.string.public_delete);
		final String resend = getString(R.string.public_resend);
		String forward = getString(R.string.public_forward);
		String more = getString(R.string.public_more);
		// Menu contents for text rows. A received text offers copy; an own text offers copy when
		// sent (state 1) and copy plus resend when failed (state 2).
		final String[] itemTextSendSuccess = { copy }; // 已发送成功的文字对话菜单列表
		final String[] itemTextSendFailed = { copy, resend }; // 已发送失败的文字对话菜单列表
		final String[] itemTextReceive = { copy }; // 接收的文字对话菜单列表
		final String[] itemImageSendSuccess1 = { forward, resend, favorite, delete, more };
		final String[] itemImageSendFailed1 = { forward, favorite, delete, more };
		chatAdapter.setOnChatItemViewLongClickListener(new ChatListAdapter.ChatItemViewOnLongClickListener() {
			@Override
			public void onLongClick(View chatItemView, final ChatLogModel chatLogModel) {
				String[] dialogItemStringArray = null;
				String chatType = chatLogModel.getChatType();
				boolean isReceiveMessage;
				if (chatLogModel.getSenderID().equals(currentUserID)) {
					isReceiveMessage = false;// 是自己发的消息
				} else {
					isReceiveMessage = true;// 是他人发的消息
				}
				// Long press opens a menu only for txt rows.
				if (chatType.equals("txt")) {
					if (isReceiveMessage) {
						dialogItemStringArray = itemTextReceive;
					} else {
						switch (chatLogModel.getSendStatus()) {
						case 1:
							dialogItemStringArray = itemTextSendSuccess;
							break;
						case 2:
							dialogItemStringArray = itemTextSendFailed;
							break;
						}
					}
					LZDialog.showAlertListDialog(ChatActivity.this, dialogItemStringArray,
							new LZDialog.AlertDialogItemClickListener() {
								@Override
								public void confirm(String result) {
									// Copy stores the text in the process-wide
									// LZDataManager.chatViewCopyContentText. The editor's
									// long-press handler below reads it back.
									if (result.equals(copy)) {
										String contentText = chatLogModel.getContentText();
										if (!TextUtils.isEmpty(contentText)) {
											LZDataManager.chatViewCopyContentText = contentText;
										}
									} else if (result.equals(delete)) {
										delMsgWithChatLogModel(chatLogModel);
									} else if (result.equals(resend)) {
										// Resend removes the failed row, rebinds the first
										// chatPageCount rows, and then sends the text again as a
										// new message with a new id.
										synchronized (ChatActivity.this) {
											chatLogDB.deleteByMsgID(chatLogModel.getMsgID()); // 删除对应的发送失败的对话信息
											chatAdapter.setChatLogModels(chatLogDB.getChatLogsList(dialogID, 0,
													chatPageCount)); // 更新ListView适配器
										}
										sendText(chatLogModel.getContentText()); // 重新发送文本消息
									}
								}

								@Override
								public void onDialogDismiss() {

								}
							});
				}
			}
		});
		msgEditText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long-pressing the editor pastes the text copied through the menu. The text is
				// filtered for XML special characters and passed through ChangeIndexToText, then
				// it replaces the whole editor content and the caret moves to the end. Returning
				// false keeps the platform's own long-press handling.
				if (!TextUtils.isEmpty(LZDataManager.chatViewCopyContentText)) {
					String messageText = LZStringUtil.filterSpecialCharOfXml(new StringBuilder(
							String.valueOf(LZDataManager.chatViewCopyContentText)).toString());
					L.d(TAG, "发送的文本内容为: " + messageText);
					messageText = LZImApplication.getInstance().ChangeIndexToText(messageText);
					msgEditText.setText(messageText);
					msgEditText.setSelection(messageText.length());
				}
				return false;
			}
		});
	}

	/**
	 * 根据ChatModel和弹出窗口的信息，刷新聊天窗口
	 * 
	 * @param chat_Key
	 *            聊天窗口类型
	 */
	private void refreshChatViewWithChatModelAndPopupView(String chat_Key) {
		// Sets the title from the name loaded by reStartChatViewWithModel, shows the group icon on
		// rightBt, and then reports the newest message as read.
		this.chat_Key = chat_Key; // 更改聊天类型
		if (this.chat_Key.equals("chat")) {
			titleText.setEms(userReceiveModelName.length());
			titleText.setText(userReceiveModelName);
			rightBt.setImageResource(R.drawable.btn_group);
		} else if (this.chat_Key.equals("lzpublicgroup")) {
			titleText.setEms(publicGroupModelName.length());
			titleText.setText(publicGroupModelName);
			rightBt.setImageResource(R.drawable.btn_group);
		} else if (this.chat_Key.equals("groupchat")) {
			titleText.setEms(mixGroupModelName.length());
			titleText.setText(mixGroupModelName);
			rightBt.setImageResource(R.drawable.btn_group);
		}
		titleText.setGravity(Gravity.CENTER); // 将聊天标题居中
		updateMsgState(); // 更新消息阅读状态
	}

	// 初始化 PullToRefreshListView 下拉刷新出的ListView
	private void initPullRefreshView() {
		// 获取窗口的宽度和高度
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		chatListPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				hideKeyboard();
				pullDownToRefreshAsync = new PullDownToRefreshAsync();
				pullDownToRefreshAsync.executeOnExecutor(LZAsyncTask.DUAL_THREAD_EXECUTOR, new String[0]);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		L.d(TAG, "6.初始化下拉刷新");
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////事件函数区
	// ///////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Keeps a copy of the latest event. An ACTION_UP also hides the keyboard and both panels.
		// Returning false lets the list keep scrolling.
		if (chatMotionEvent != null) {
			chatMotionEvent.recycle();
		}
		chatMotionEvent = MotionEvent.obtain(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			hideKeyboard();// 隐藏键盘
			faceFunctionLayout.setVisibility(View.GONE);
			SetFaceLayoutState(View.GONE); // 隐藏表情显示框
			SetFunctionLayoutState(View.GONE); // 隐藏"更多功能"显示框
			chatMotionEvent.recycle();
			chatMotionEvent = MotionEvent.obtain(event);
		} else {
			chatMotionEvent.recycle();
			chatMotionEvent = MotionEvent.obtain(event);
		}
		return false;
	}

	/**
	 * 实现隐藏键盘操作
	 */
	private void hideKeyboard() {
		// Skips the call when the window's softInputMode is SOFT_INPUT_STATE_HIDDEN. It needs a
		// focused view, because hideSoftInputFromWindow takes that view's window token.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 根据ChatLogModel对象，删除该条聊天消息记录(同时删除数据库中对应的消息记录)
	 * 
	 * @param chatLogModel
	 *            需要删除的聊天消息对象
	 */
	private void delMsgWithChatLogModel(final ChatLogModel chatLogModel) {
		// Deletes the row by message id, then rebinds only the first chatPageCount rows. A list
		// that grew through pull-down therefore shrinks back to one page.
		if (chatLogModel != null) {
			chatLogDB.deleteByMsgID(chatLogModel.getMsgID()); // 删除数据库中对应的该条消息记录
			chatAdapter.setChatLogModels(chatLogDB.getChatLogsList(dialogID, 0, chatPageCount)); // 更新界面显示
		}
	}

	/**
	 * 加载聊天图片浏览界面，并根据传入的参数，浏览此会话所有的图片
	 * 
	 * @param chatLogModel
	 *            聊天消息对象
	 * @param positionIndex
	 *            图片索引
	 * @param isReceiveMessage
	 *            是否是接收到的图片
	 */
	private void loadChatImageBrowerView(final ChatLogModel chatLogModel, int positionIndex,
			final boolean isReceiveMessage) {
		// Above SDK_VERSION 10, builds a path for every gallery image and opens
		// ChatImageBrowerPagerActivity. The start index is the tapped message's place in that
		// list, which replaces the positionIndex passed in. Each path keeps the stored directory
		// but uses the content text as the name; for example, ".../x_size_240_180.jpg" with
		// content "x.jpg" becomes ".../x.jpg". That path then moves to the original-send folder
		// for own images, or to the original-receive folder for received images with state 1.
		if (LZImApplication.SDK_VERSION > 10) {
			ArrayList<String> chatImageBrowerUrlArrayList = new ArrayList<String>();
			int urlArrayLength = chatImageBrowerModelArrayList.size();
			for (int i = 0; i < urlArrayLength; i++) {
				ChatLogModel theChatLogModel = chatImageBrowerModelArrayList.get(i);
				if (theChatLogModel.getMsgID().equals(chatLogModel.getMsgID())) {
					positionIndex = i;
				}
				String contentText = theChatLogModel.getContentText();
				String filepath = theChatLogModel.getFilePath();
				boolean isReceiveMsg = (theChatLogModel.getSenderID().equals(currentUserID)) ? false : true;
				filepath = new StringBuilder(String.valueOf(filepath.substring(0, filepath.lastIndexOf("/"))))
						.append("/").append(contentText).toString();
				if (isReceiveMsg == false) {
					filepath = FilePathUtil.replaceToSendOriDic(filepath);
				} else {
					if (theChatLogModel.getSendStatus() == 1) {
						filepath = FilePathUtil.replaceToRecvOriDic(filepath);
					}
				}
				chatImageBrowerUrlArrayList.add(filepath);
			}
			Intent intent = new Intent(this, ChatImageBrowerPagerActivity.class);
			intent.putExtra("image_urls", chatImageBrowerUrlArrayList);
			intent.putExtra("image_index", positionIndex);
			intent.putExtra("from_activityname", "chatactivity");
			startActivity(intent);
		} else {
			String filepath = chatLogModel.getFilePath();
			boolean isReceiveMsg = (chatLogModel.getSenderID().equals(currentUserID)) ? false : true;
			filepath = new StringBuilder(String.valueOf(filepath.substring(0, filepath.lastIndexOf("/"))))
					.append("/").append(chatLogModel.getContentText()).toString();
			if (isReceiveMsg == false) {
				filepath = FilePathUtil.replaceToSendOriDic(filepath);
			} else {
				if (chatLogModel.getSendStatus() == 1) {
					filepath = FilePathUtil.replaceToRecvOriDic(filepath);
				}
			}
			FileUtil.openFile(this, filepath);
		}

	}

	@Override
	public void onClick(View v) {
		// Handles the back button, the title's right button, the two panel buttons and the send
		// button.
		switch (v.getId()) {
		case R.id.text_left_btn: {
			finish();
		}
			break;
		case R.id.right_btn: // 单人会话时跳转用户信息界面，群组或讨论组会话时跳转组信息界面
		{
			isChooseFile = false;
			if (chat_Key.equals("chat")) {
				if (userDB == null) {
					userDB = new UserDB(this);
				}
				Intent loadUserInfoIntent = new Intent(this, ChatUserDetailInfoActivity.class);
				UserModel userModel;
				// Nothing opens when the peer is not in the local user table.
				userModel = userDB.getUserModel(userReceiveModelId);
				if (userModel != null) {
					loadUserInfoIntent.putExtra("userModel", userModel);
					startActivity(loadUserInfoIntent);
				}
				break;
			} else if (chat_Key.equals("lzpublicgroup")) {
				Intent loadGroupInfoIntent = new Intent(this, PublicGroupInfoActivity.class);
				// The group model is loaded only on first use. The result code lets
				// onActivityResult read the rename and quit flags.
				if (publicGroupModel == null) {
					publicGroupModel = publicGroupDB.getPublicGroupModel(dialogID);
				}
				loadGroupInfoIntent.putExtra("publicGroupModel", publicGroupModel);
				startActivityForResult(loadGroupInfoIntent, SET_PUBLICGROUPNAME_RESULT);
				break;

			} else if (chat_Key.equals("groupchat")) {
				Intent loadTalkGroupInfoIntent = new Intent(this, MixGroupInfoActivity.class);
				if (mixGroupModel == null) {
					mixGroupModel = publicGroupDB.getPublicGroupModel(dialogID);
				}
				loadTalkGroupInfoIntent.putExtra("mixGroupModel", mixGroupModel);
				startActivityForResult(loadTalkGroupInfoIntent, SET_MIXGROUPNAME_RESULT);
			}
		}
			break;
		case R.id.chat_main_face_btn: // 点击聊天会话界面“表情”按钮显示
		{
			// When the panel is hidden, the keyboard is closed first and the panel opens 80 ms
			// later, through UpdateFaceLayoutViewStateRunnable and the bus. Otherwise the panel is
			// hidden, the keyboard is forced open and the caret moves to the end.
			if (faceLinearLayout.getVisibility() == View.GONE) {
				L.d(TAG, "显示表情");
				imm.hideSoftInputFromWindow(msgEditText.getWindowToken(), 0);
				updateFaceLayoutViewStateRunnable = new UpdateFaceLayoutViewStateRunnable();
				LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(updateFaceLayoutViewStateRunnable);
			} else {
				L.d(TAG, "隐藏表情");
				faceFunctionLayout.setVisibility(View.GONE);
				SetFaceLayoutState(View.GONE); // 隐藏表情显示框
				msgEditText.requestFocus();
				imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
				CharSequence msgText = msgEditText.getText();
				if (!TextUtils.isEmpty(msgText)) {
					if (msgText instanceof Spannable) {
						Spannable spanText = (Spannable) msgText;
						Selection.setSelection(spanText, msgText.length());
					}
				}
			}
		}
			break;
		case R.id.chat_main_more_btn: // 点击聊天会话界面的“更多”按钮执行操作
		{
			// Same toggle as the emoji button, but for the function panel, with
			// UpdateFunctionLayoutViewStateRunnable doing the delayed open.
			if (functionLayout.getVisibility() == View.GONE) {
				L.d(TAG, "显示更多功能");
				imm.hideSoftInputFromWindow(msgEditText.getWindowToken(), 0);
				updateFunctionLayoutViewStateRunnable = new UpdateFunctionLayoutViewStateRunnable();
				LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(updateFunctionLayoutViewStateRunnable);
			} else {
				L.d(TAG, "隐藏更多功能");
				faceFunctionLayout.setVisibility(View.GONE);
				SetFunctionLayoutState(View.GONE); // 隐藏"更多功能"显示框
				msgEditText.requestFocus();
				imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
				CharSequence msgText = msgEditText.getText();
				if (!TextUtils.isEmpty(msgText)) {
					if (msgText instanceof Spannable) {
						Spannable spanText = (Spannable) msgText;
						Selection.setSelection(spanText, msgText.length());
					}
				}
			}
		}
			break;
		case R.id.bt_send_message: // 点击聊天会话界面发送消息按钮执行操作
		{
			// Counts are loaded lazily while still 0. A group whose member list has exactly one
			// entry gets the no-member dialog instead of a send.
			if (chat_Key.equals("lzpublicgroup") && publicGroupModelAllUserCount == 0) {
				publicGroupModel = publicGroupDB.getPublicGroupModel(dialogID);
				if (publicGroupModel != null) {
					publicGroupModelAllUserCount = publicGroupModel.getUserList().size();
				}
			}
			if (chat_Key.equals("groupchat") && mixGroupModelAllUserCount == 0) {
				mixGroupModel = publicGroupDB.getPublicGroupModel(dialogID);
				if (mixGroupModel != null) {
					mixGroupModelAllUserCount = mixGroupModel.getUserList().size();
				}
			}

			if (chat_Key.equals("lzpublicgroup") && publicGroupModelAllUserCount == 1) {
				LZDialog.showRadioDialog(this, getString(R.string.public_dialog_title),
						getString(R.string.chat_group_no_member_notsendmsg), getString(R.string.public_ok), 0, null);
			} else if (chat_Key.equals("groupchat") && mixGroupModelAllUserCount == 1) {
				LZDialog.showRadioDialog(this, getString(R.string.public_dialog_title),
						getString(R.string.chat_group_no_member_notsendmsg), getString(R.string.public_ok), 0, null);
			} else {
				sendText(null); // 点击发送按钮发送消息文本
			}
		}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// removeChatMsgData runs first, while chat_Key and the emoji collections are still set.
		// Listeners and views are released next, then the bus subscriber and the imSmack
		// callbacks, and super.onDestroy runs last.
		ExitAppliation.getInstance().removeActivity(this);
		LZImApplication.getInstance().removeNowTabActivity(this);
		removeChatMsgData();

		if (pullDownToRefreshAsync != null) {
			pullDownToRefreshAsync.cancel(true);
			pullDownToRefreshAsync = null;
		}
		// 释放界面控件及监听器
		msgEditText.setEnabled(false);
		msgEditTextWidgetTextChangedListener = null;
		msgEditTextWidgetOnKeyListener = null;
		if (chatMainView != null) {
			chatMainView.setEnabled(false);
			chatMainView = null;
		}
		setInitMsgDataListener(null);
		chatAdapter.setCustomOnItemClickListenerdForChat(null);
		chatAdapter.setProgressBarOnClickListener(null);
		chatListPullListView.setOnRefreshListener(null);
		chatListView.setOnTouchListener(null);
		chatListView.setOnScrollListener(null);
		msgEditText.setOnTouchListener(null);
		textLeftBt.setOnClickListener(null);
		rightBt.setOnClickListener(null);
		faceBtn.setOnClickListener(null);
		moreBtn.setOnClickListener(null);
		sendMessageBt.setOnClickListener(null);
		chatListPullListView.destroyDrawingCache();
		chatListPullListView.clearDisappearingChildren();
		chatListPullListView.recycle();
		chatListPullListView.setEnabled(false);
		chatListPullListView = null;
		chatListView.destroyDrawingCache();
		chatListView.clearDisappearingChildren();
		chatListView.setEnabled(false);
		chatListView = null;
		chatAdapter.cleanChatAdapterData();
		if (chatFacePageGridView != null) {
			chatFacePageGridView.setEnabled(false);
			chatFacePageGridView = null;
		}
		msgEditText = null;
		popupView.setEnabled(false);
		popupView = null;
		chatMainPopupViewLayout.setEnabled(false);
		chatMainPopupViewLayout = null;
		showReceiveNewMsgPopupWindow = null;
		chatMainPopupViewMsgcontent = null;
		chatMainPopupViewMsgGroupName = null;
		chatTitleView.setEnabled(false);
		chatTitleView = null;
		leftBt.setEnabled(false);
		leftBt = null;
		rightBt.setEnabled(false);
		rightBt = null;
		textLeftBt.setEnabled(false);
		textLeftBt = null;
		textRightBt.setEnabled(false);
		textRightBt = null;
		btView.setEnabled(false);
		btView = null;
		titleText.setEnabled(false);
		titleText = null;
		imm = null;
		params = null;
		inputBar = null;
		inputBarViewParams = null;
		chat_send_message_btview.setEnabled(false);
		chat_send_message_btview = null;
		showFunctionGridView.setEnabled(false);
		showFunctionGridView = null;
		isFromPopupView = false;
		mixGroupModelAllUserCount = 0;
		publicGroupModelAllUserCount = 0;
		chatFacePageAdeapter = null;
		faceViewPager.destroyDrawingCache();
		faceViewPager.clearDisappearingChildren();
		faceViewPager.clearFocus();
		faceViewPager.clearAnimation();
		faceViewPager.recycleChatJazzyViewPager();
		faceViewPager.setEnabled(false);
		faceViewPager = null;
		sendImageProgress = 0;
		if (chatMotionEvent != null) {
			chatMotionEvent.recycle();
			chatMotionEvent = null;
		}
		chatFaceOnItemClickListener = null;
		isChooseFile = false;
		// 注销EventBus事件
		eventBus.unregister(goEvent);
		goEvent = null;
		// 释放Smack中注册的监听接口
		if (ImService.imSmack != null) {
		if (ImService.imSmack.ichatActivityInterface != null) {
			ImService.imSmack.ichatActivityInterface = null;
		}
		if (ImService.imSmack.iIQForChatLogInterface != null) {
			ImService.imSmack.iIQForChatLogInterface = null;
		}
		if (ImService.imSmack.iIQForPublicGroupInterface != null) {
			ImService.imSmack.iIQForPublicGroupInterface = null;
		}
		if (ImService.imSmack.iIQForMixGroupInterface != null) {
			ImService.imSmack.iIQForMixGroupInterface = null;
		}
		}
		super.onDestroy();
		L.d(TAG, "ChatActivity被回收");
	}

	/**
	 * 释放.java文件中的聊天消息数据
	 */
	private synchronized void removeChatMsgData() {
		// Synchronized on the activity. It frees the emoji page views and their adapters, then
		// drops keys, chatFacelv and chatFaceAdapterList, so initFacePage must run again before
		// emojis can be used.
		if (chatFacePageAdeapter != null) {
			chatFacePageAdeapter.destoryChatFacePageViews();
			for (int i = 0; i < chatFaceAdapterList.size(); i++) {
				chatFaceAdapterList.get(i).cleanFaceData();
			}
			if (chatFaceAdapterList.size() > 0) {
				chatFaceAdapterList.clear();
				L.d(TAG, "清空chatFaceAdapterList中的数据");
			}
		}
		if (keys.size() > 0) {
			keys.clear();
		}
		if (chatFacelv.size() > 0) {
			chatFacelv.clear();
		}
		chatFacelv = null;
		keys = null;
		chatFaceAdapterList = null;
		// Clears only the name that belongs to the current chat type.
		if (chat_Key.equals("chat")) {
			userReceiveModelName = null;
		} else if (chat_Key.equals("lzpublicgroup")) {
			publicGroupModelName = null;
		} else if (chat_Key.equals("groupchat")) {
			mixGroupModelName = null;
		}
	}

	/**
	 * 发送文本消息
	 * 
	 * @param reSendMessagetext
	 *            需要重新发送的文本内容
	 */
	private void sendText(String reSendMessagetext) {
		// With a null or empty argument, the editor text is trimmed, XML-filtered and cleared;
		// empty text shows a dialog and stops. A non-empty argument is sent as given. In both
		// cases a new UUID becomes the message id, so a resend is a new message.
		String messageText = LZStringUtil.filterSpecialCharOfXml(new StringBuilder(String.valueOf(msgEditText
				.getText().toString().trim())).toString());
		L.d(TAG, "发送的文本内容为: " + messageText);
		if (TextUtils.isEmpty(reSendMessagetext)) {
			msgEditText.setText(null);
			if (TextUtils.isEmpty(messageText)) {
				String dialogText = getString(R.string.chat_dialog_not_send_null_message);
				LZDialog.showRadioDialog(this, getString(R.string.public_dialog_title), dialogText,
						getString(R.string.public_ok), 0, null);
				return;
			}
			// Only text that both starts with '[' and ends with ']' goes through
			// ChangeTextToIndex; text such as "hi [/x]" is sent as typed.
			if (messageText.startsWith("[") && messageText.endsWith("]")) {
				messageText = LZImApplication.getInstance().ChangeTextToIndex(messageText);
			}
		} else {
			messageText = reSendMessagetext;
		}
		String msgID = UUID.randomUUID().toString();
		ChatLogModel chatLogModel = new ChatLogModel();
		chatLogModel.setMsgID(msgID);
		if (chat_Key.equals("chat")) {
			chatLogModel.setMsgType("chat");
		} else if (chat_Key.equals("lzpublicgroup")) {
			chatLogModel.setMsgType("lzpublicgroup");
		} else if (chat_Key.equals("groupchat")) {
			chatLogModel.setMsgType("groupchat");
		}
		chatLogModel.setChatType("txt");
		chatLogModel.setSenderID(currentUserID);
		Date currentTime = LZDataManager.GetCurrentDateTime();
		chatLogModel.setSendTime(currentTime);
		chatLogModel.setOriginalSendTime(currentTime);
		chatLogModel.setContent("");
		chatLogModel.setContentText(messageText);
		chatLogModel.setLinkUrl("");
		chatLogModel.setFilePath("");
		chatLogModel.setSendStatus(0);
		chatLogModel.setDialogID(this.dialogID);
		// The row's index comes from LZDataManager.getChatlogMaxIndex.
		chatLogModel.setIndex(LZDataManager.getChatlogMaxIndex());
		// A single chat is addressed to userReceiveModelId; the group types pass a null recipient.
		if (chat_Key.equals("chat")) {
			ImService.imSmack.sendLZMessageToXmppServer(userReceiveModelId, chatLogModel, null); // 发送消息
		} else if (chat_Key.equals("lzpublicgroup")) {
			ImService.imSmack.sendLZMessageToXmppServer(null, chatLogModel, null); // 发送消息
		} else if (chat_Key.equals("groupchat")) {
			ImService.imSmack.sendLZMessageToXmppServer(null, chatLogModel, null); // 发送消息
		}
		// The row is stored with state 0. SendMsgUpdateStateRunnable checks it 10 seconds later on
		// the service executor and marks it failed if the stored state is still 0.
		chatLogDB.addChatLogWithModel(chatLogModel); // 添加至数据库中
		chatAdapter.addChatLogModel(chatLogModel);
		chatListView.setSelection(chatAdapter.getCount() - 1);
		chatItems += 1;
		sendMsgUpdateStateRunnable = new SendMsgUpdateStateRunnable(msgID);
		ImService.getLZIMServiceHandler().execute(sendMsgUpdateStateRunnable);
	}

	/**
	 * 发送文件
	 * 
	 * @param msg
	 *            LZEventBusMessage，包含处理该Message的信息
	 */

	private void sendFile(LZEventBusMessage msg) {
		// Builds one ChatLogModel per picked file: the file size goes in content, the file name in
		// content text, and the cache file (for pictures) or the absolute path in the path. All
		// rows appear at once, then each is saved and uploaded by its own SendFileAsyncTask on the
		// service executor.
		L.d(TAG, "发送文件开始");
		@SuppressWarnings("unchecked")
		ArrayList<FileModel> fileModelList = (ArrayList<FileModel>) msg.obj;
		final int fileModelCount = fileModelList.size();
		ChatLogModel[] chatLogModelArray = new ChatLogModel[fileModelCount];
		String type = msg.getData().getString("type");
		for (int i = 0; i < fileModelCount; i++) {
			FileModel fileModel = fileModelList.get(i);
			String msgID = UUID.randomUUID().toString();
			ChatLogModel chatLogModel = new ChatLogModel();
			chatLogModel.setMsgID(msgID);
			if (chat_Key.equals("chat")) {
				chatLogModel.setMsgType("chat");
			} else if (chat_Key.equals("lzpublicgroup")) {
				chatLogModel.setMsgType("lzpublicgroup");
			} else if (chat_Key.equals("groupchat")) {
				chatLogModel.setMsgType("groupchat");
			}
			chatLogModel.setChatType(type);
			chatLogModel.setSenderID(currentUserID);
			Date currentTime = LZDataManager.GetCurrentDateTime();
			chatLogModel.setSendTime(currentTime);
			chatLogModel.setOriginalSendTime(currentTime);
			chatLogModel.setContent(new StringBuilder(String.valueOf(fileModel.getFile().length())).toString());
			chatLogModel.setContentText(fileModel.getFile().getName());
			chatLogModel.setLinkUrl("");
			// For a picture the row points to its cache copy, and the original-send folder is
			// derived from that path later when browsing or resending.
			if (fileModel.getForUse().equals("picture")) {
				chatLogModel.setFilePath(fileModel.getFileCacheName());
			} else {
				chatLogModel.setFilePath(fileModel.getFile().getAbsolutePath());
			}
			chatLogModel.setSendStatus(0);
			chatLogModel.setDialogID(this.dialogID);
			chatLogModel.setIndex(LZDataManager.getChatlogMaxIndex());
			chatLogModelArray[i] = chatLogModel;
		}
		// 推送消息至ChatListView适配器中
		chatAdapter.addChatLogModelWithArray(chatLogModelArray);
		chatAdapter.notifyDataSetChanged();
		chatListView.setSelection(chatAdapter.getCount() - 1);
		chatItems += 1;
		chatLogList = chatAdapter.getChatLogModels();// 刷新图片浏览信息
		initChatImageBrowerData();
		for (int j = 0; j < fileModelCount; j++) {
			chatLogDB.addChatLogWithModel(chatLogModelArray[j]); // 添加至数据库中
			FileModel fileModel = fileModelList.get(j);
			ImService.getLZIMServiceHandler().execute(
					new SendFileAsyncTask(fileModel, chatLogModelArray[j], chatLogModelArray[j].getMsgID(), type));
		}
		// 清空 fileModelList 的数据 以便进行垃圾回收
		fileModelList.clear();
		msg.obj = null;
		L.d(TAG, "发送文件结束");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open emoji or function panel and consumes the key. Only when both
		// are closed does it reach the default handling, which finishes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (faceLinearLayout.getVisibility() != View.GONE || functionLayout.getVisibility() != View.GONE) {
				if (isFinishing()) {
					popupWindowDismiss();
				}
				L.d(TAG, "调用onKeyDown");
				faceFunctionLayout.setVisibility(View.GONE);
				SetFaceLayoutState(View.GONE); // 隐藏表情显示框
				SetFunctionLayoutState(View.GONE); // 隐藏"更多功能"显示框
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	// 初始化表情信息页
	private void initFacePage() {
		// Builds six emoji pages, each a GridView from getGridView, and attaches them to the pager
		// and the page indicator. The pager opens on currentPage and the emoji panel starts
		// hidden.
		chatFacelv = new ArrayList<View>();
		int pages = 6; // 一共分为6页
		chatFacePageGridView = new GridView(this);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		for (int i = 0; i < pages; i++) {
			chatFacePageGridView = getGridView(i, layoutParams);
			chatFacelv.add(chatFacePageGridView);
		}
		chatFacePageAdeapter = new ChatFacePageAdeapter(chatFacelv, faceViewPager); // 将数据放到Adapter中
		faceViewPager.setAdapter(chatFacePageAdeapter);
		faceViewPager.setCurrentItem(currentPage);
		ChatCirclePageIndicator indicator = (ChatCirclePageIndicator) findViewById(R.id.chatimage_brower_indicator);
		indicator.setViewPager(faceViewPager);
		chatFacePageAdeapter.notifyDataSetChanged();
		SetFaceLayoutState(View.GONE); // 隐藏表情显示框
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// 记录当前表情的页数
				currentPage = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Every page has seven columns and its own ChatFaceAdapter for page i. The adapters are kept
	 * in chatFaceAdapterList so removeChatMsgData can clean them. forbidenScroll stops the grid
	 * itself from scrolling on drag.
	 */
	private GridView getGridView(int i, ViewGroup.LayoutParams layoutParams) {
		GridView gv = new GridView(getApplicationContext());
		int chatColumn = Integer.parseInt(getString(R.string.chat_face_column));
		gv.setNumColumns(7);
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv.setBackgroundColor(Color.TRANSPARENT);
		gv.setCacheColorHint(Color.TRANSPARENT);
		gv.setHorizontalSpacing(1);
		gv.setVerticalSpacing(1);
		gv.setLayoutParams(layoutParams);
		gv.setGravity(Gravity.CENTER);
		ChatFaceAdapter chatFaceAdapter = new ChatFaceAdapter(i);
		chatFaceAdapterList.add(chatFaceAdapter);
		gv.setAdapter(chatFaceAdapter);
		gv.setOnTouchListener(forbidenScroll());
		// Field initializers run before onCreate, so this listener already exists when
		// initFacePage builds the pages.
		gv.setOnItemClickListener(chatFaceOnItemClickListener);
		return gv;
	}

	// 监听聊天界面表情GridView的表情点击
	private AdapterView.OnItemClickListener chatFaceOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 20 on each page acts as delete. The text from just before the caret to the
			// end is compared with "]", which matches only when the caret sits at the end. In that
			// case, and if "[/" occurs, everything from the last "[/" to the caret is removed as
			// one emoji; for example, "ab[/x]" leaves "ab". Otherwise one character before the
			// caret is removed.
			if (position == 20) {
				int selection = msgEditText.getSelectionStart();
				String text = msgEditText.getText().toString();
				if (selection > 0) {
					String text2 = text.substring(selection - 1);
					if ("]".equals(text2) && text.lastIndexOf("[/") >= 0) {
						int start = text.lastIndexOf("[/");
						int end = selection;
						msgEditText.getText().delete(start, end);
						int lineCount = msgEditText.getLineCount();
						updateInputBarFace(lineCount, inputBarViewParams);
					} else {
						msgEditText.getText().delete(selection - 1, selection);
						int lineCount = msgEditText.getLineCount();
						updateInputBarFace(lineCount, inputBarViewParams);
					}
				}
			} else {
				// Every other position selects emoji currentPage * 20 + position; for example,
				// page 2 position 5 is 45. That number indexes both mFaceMap's value order and
				// keys, so the two must stay in the same order.
				int count = currentPage * 20 + position;
				// 生成ImageSpan
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						(Integer) LZImApplication.mFaceMap.values().toArray()[count]);
				if (bitmap != null) {
					int rawHeigh = bitmap.getHeight();
					int rawWidth = bitmap.getWidth();
					// 加载表情时 设置表情往自己设置的高宽度伸缩
					faceSizeHandler();
					int lineCount = msgEditText.getLineCount();
					updateInputBarFace(lineCount, inputBarViewParams);
					// 计算比例
					float heightScale = (float) faceHeight / rawHeigh;
					float widthScale = (float) faceWidth / rawWidth;
					// 缩放图片动作
					Matrix matrix = new Matrix();
					matrix.postScale(widthScale, heightScale);
					ImageSpan imageSpan = new ImageSpan(ChatActivity.this, Bitmap.createBitmap(bitmap, 0, 0, rawWidth, rawHeigh,
							matrix, true));
					String emojiStr = keys.get(count);
					SpannableString spannableString = new SpannableString(emojiStr);
					// The image span covers the key from its "[/" up to and including its "]", so
					// the editor shows the picture while its text keeps the key.
					spannableString.setSpan(imageSpan, emojiStr.indexOf("[/"), emojiStr.indexOf("]") + 1,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					int cursorIndex = msgEditText.getSelectionStart();
					msgEditText.getText().insert(cursorIndex, spannableString);
					bitmap.recycle();
				} else {
					// If the resource could not be decoded, the key text is inserted at the caret
					// as plain text and the caret moves past it.
					String ori = msgEditText.getText().toString();
					int index = msgEditText.getSelectionStart();
					StringBuilder stringBuilder = new StringBuilder(ori);
					stringBuilder.insert(index, keys.get(count));
					msgEditText.setText(stringBuilder.toString());
					msgEditText.setSelection(index + keys.get(count).length());
				}
			}
		}
	};

	// 给表情赋高度，宽度
	private void faceSizeHandler() {
		// Only these exact resolutions change the emoji size; any other screen keeps the value
		// already in faceHeight and faceWidth.
		if (screenWidth == 720 && screenHeight == 1280) {
			faceHeight = Integer.parseInt(getString(R.string.chat_face_scale_size_xhdpi));
			faceWidth = Integer.parseInt(getString(R.string.chat_face_scale_size_xhdpi));
		} else if (screenWidth == 1080 && screenHeight == 1920) {
			faceHeight = Integer.parseInt(getString(R.string.chat_face_scale_size_xxhdpi));
			faceWidth = Integer.parseInt(getString(R.string.chat_face_scale_size_xxhdpi));
		} else if (screenWidth == 1080 && screenHeight == 1800) {
			faceHeight = Integer.parseInt(getString(R.string.chat_face_scale_size_xxhdpi_1800));
			faceWidth = Integer.parseInt(getString(R.string.chat_face_scale_size_xxhdpi_1800));
		} else if (screenWidth == 480 && screenHeight == 800) {
			faceHeight = Integer.parseInt(getString(R.string.chat_face_scale_size_default));
			faceWidth = Integer.parseInt(getString(R.string.chat_face_scale_size_default));
		} else if (screenWidth == 480 && screenHeight == 854) {
			faceHeight = Integer.parseInt(getString(R.string.chat_face_scale_size_default));
			faceWidth = Integer.parseInt(getString(R.string.chat_face_scale_size_default));
		} else if (screenWidth == 320 && screenHeight == 480) {
			faceHeight = Integer.parseInt(getString(R.string.chat_face_scale_size_mdpi));
			faceWidth = Integer.parseInt(getString(R.string.chat_face_scale_size_mdpi));
		}
	}

	/**
	 * The line count is read again from msgEditText. One line gives the fixed bar height with
	 * content centred. Two or three lines give wrap-content with content at the bottom. Four or
	 * more lines keep whatever height was set last.
	 */
	private void updateInputBarFace(int lineCount, ViewGroup.LayoutParams inputBarViewParams) {
		lineCount = msgEditText.getLineCount();
		Resources resources = getResources();
		int inputBarPaddingTop = (int) resources.getDimension(R.dimen.chat_chatitem_bottomView_paddingTop);
		int inputBarPaddingBottom = (int) resources.getDimension(R.dimen.chat_chatitem_bottomView_paddingBottom);
		int inputBarPaddingLeft = (int) resources.getDimension(R.dimen.chat_chatitem_bottomView_paddingLeft);
		int inputBarPaddingRight = (int) resources.getDimension(R.dimen.chat_chatitem_bottomView_paddingRight);
		switch (lineCount) {
		case 1:
			inputBarViewParams.height = (int) resources.getDimension(R.dimen.chat_chatitem_bottomView_height);
			inputBar.setPadding(inputBarPaddingLeft, inputBarPaddingTop, inputBarPaddingRight, inputBarPaddingBottom);
			inputBar.setGravity(Gravity.CENTER_VERTICAL);
			chat_send_message_btview.setGravity(Gravity.CENTER_VERTICAL);
			break;
		case 2:
			inputBarViewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			inputBar.setPadding(inputBarPaddingLeft, inputBarPaddingTop, inputBarPaddingRight, inputBarPaddingBottom);
			inputBar.setGravity(Gravity.BOTTOM);
			chat_send_message_btview.setGravity(Gravity.BOTTOM);
			break;
		case 3:
			inputBarViewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			inputBar.setPadding(inputBarPaddingLeft, inputBarPaddingTop, inputBarPaddingRight, inputBarPaddingBottom);
			inputBar.setGravity(Gravity.BOTTOM);
			chat_send_message_btview.setGravity(Gravity.BOTTOM);
			break;
		}
		msgEditText.setPadding(6, 0, 6, 0);
		inputBar.setLayoutParams(inputBarViewParams);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A group with exactly one member gets the no-member dialog. Otherwise isChooseFile is
		// set, so returning from the picker does not reload the list.
		if ((chat_Key.equals("lzpublicgroup") && publicGroupModelAllUserCount == 1)
				|| (chat_Key.equals("groupchat") && mixGroupModelAllUserCount == 1)) {
			LZDialog.showRadioDialog(ChatActivity.this, getString(R.string.public_dialog_title),
					getString(R.string.chat_group_no_member_notsendmsg), getString(R.string.public_ok), 0, null);
		} else {
			isChooseFile = true;
			switch (position) {
			case 0: {
				// Pending tasks in LZAsyncTask.BLOCKING_QUEUE are dropped before the photo picker
				// opens.
				LZAsyncTask.BLOCKING_QUEUE.clear();
				Intent choosePhotoIntent = new Intent(this, ChoosePhotoActivity.class);
				choosePhotoIntent.putExtra("name", "chatactivity");
				startActivityForResult(choosePhotoIntent, 2);
			}
				break;
			case 1: {
				localTempImageFileName = "";
				// The photo goes to the screenshot cache folder under a millisecond-time name.
				// That name is kept in the static field so the preview screen can find the file.
				localTempImageFileName = new StringBuilder(String.valueOf(String.valueOf((new Date()).getTime())))
						.append(".jpg").toString();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// When no app can handle the capture intent, nothing opens.
				if (intent.resolveActivity(getPackageManager()) != null) {
					File f = new File(new StringBuilder(String.valueOf(FilePathUtil.getFileScreenShotCacheDic(this)))
							.append(localTempImageFileName).toString());
					Uri u = Uri.fromFile(f);
					intent.putExtra("orientation", 0);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
					startActivityForResult(intent, 3);
				}
			}
				break;
			case 2:
				Intent chooseFileIntent = new Intent(this, ChooseFileActivity.class);
				chooseFileIntent.putExtra("name", "chatactivity");
				startActivityForResult(chooseFileIntent, 1);
				break;
			default:
				break;
			}
		}
	}

	private View.OnTouchListener forbidenScroll() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * 显示或隐藏表情控件
	 * 
	 * @param state
	 *            当值为View.GONE，表示隐藏，其它值表示显示
	 */
	private void SetFaceLayoutState(int state) {
		if (state == View.GONE) {
			faceLinearLayout.setVisibility(View.GONE);
			faceBtn.setImageResource(R.drawable.pop_btn_face_selector);
		} else {
			faceLinearLayout.setVisibility(View.VISIBLE);
			faceBtn.setImageResource(R.drawable.pop_btn_keyboard_selector);
		}
		int lineCount = msgEditText.getLineCount();
		updateInputBarFace(lineCount, inputBarViewParams);
	}

	/**
	 * 显示或隐藏"更多功能"控件
	 * 
	 * @param state
	 *            当值为View.GONE，表示隐藏，其它值表示显示
	 */
	private void SetFunctionLayoutState(int state) {
		if (state == View.GONE) {
			functionLayout.setVisibility(View.GONE);
			moreBtn.setImageResource(R.drawable.pop_btn_more_selector);
		} else {
			functionLayout.setVisibility(View.VISIBLE);
			moreBtn.setImageResource(R.drawable.pop_btn_keyboard_selector);
		}
		int lineCount = msgEditText.getLineCount();
		updateInputBarFace(lineCount, inputBarViewParams);
	}

	private void downloadImage(ChatLogModel chatLogModel) {
		downloadExecutorService.execute(new DownLoadImageAsyncTask(chatLogModel));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.d(TAG, "收到其他Activity组件返回的用户操作所需数据");
		switch (requestCode) {
		case CHATACTIVITY_CHOOSEFILE:
			if (resultCode == RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<FileModel> fileModelList = (ArrayList<FileModel>) data
						.getSerializableExtra("commitfilemodels");
				LZEventBusMessage message = new LZEventBusMessage();
				message.what = HANDLE_MESSAGE_FORSENDFILE;
				message.obj = fileModelList;
				message.getData().putString("type", "file"); // 表示该发送为文件消息
				eventBus.post(message);
				// The post runs sendFile before returning, because this method runs on the main
				// thread. The extra can then be removed from the result intent.
				data.removeCategory("commitfilemodels");
				data.removeExtra("commitfilemodels");
			}
			break;
		case CHATACTIVITY_CHOOSEPICTURE:
			if (resultCode == RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<FileModel> fileModelList = (ArrayList<FileModel>) data
						.getSerializableExtra("commitfilemodels");
				LZEventBusMessage message = new LZEventBusMessage();
				message.what = HANDLE_MESSAGE_FORSENDFILE;
				message.obj = fileModelList;
				message.getData().putString("type", "image"); // 表示该发送为图片消息
				eventBus.post(message);
				data.removeCategory("commitfilemodels");
				data.removeExtra("commitfilemodels");
			}
			break;
		case CHATACTIVITY_CHOOSETAKEPHOTO:
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this, ChatTakePhotoPreviewActivity.class);
				intent.putExtra("name", "chatactivity");
				intent.putExtra("localTempImageFileName", localTempImageFileName);
				startActivityForResult(intent, CHATACTIVITY_PRCESSCAMERAPHOTO);
			}
			break;
		// data is null when the info screen closes without setting a result. A rename updates the
		// title only while this screen is still a discussion group; a quit closes the screen.
		case SET_MIXGROUPNAME_RESULT:
			if (data != null) {
				setMixNameSuccess = data.getBooleanExtra("mod", false); // 标识是否修改讨论组名称成功
				quitMixGroup = data.getBooleanExtra("quitMixGroup", false); // 标识是否已退出讨论组
				if (setMixNameSuccess) {
					String groupid = data.getStringExtra("groupid");
					PublicGroupDB publicGroupDB = new PublicGroupDB(getApplicationContext());
					mixGroupModelName = publicGroupDB.getPublicGroupModel(groupid).getGroupName();
					if (chat_Key.equals("groupchat")) {
						titleText.setEms(mixGroupModelName.length());
						titleText.setText(mixGroupModelName);
					}

				} else if (quitMixGroup) {
					finish();
				}
			}
			break;
		case SET_PUBLICGROUPNAME_RESULT:
			if (data != null) {
				setPublicNameSuccess = data.getBooleanExtra("mod", false);
				if (setPublicNameSuccess) {
					final String groupid = data.getStringExtra("groupid");
					final PublicGroupDB publicGroupDB = new PublicGroupDB(ChatActivity.this);
					// onActivityResult already runs on the main thread, so this runnable runs at
					// once.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							publicGroupModelName = publicGroupDB.getPublicGroupModel(groupid).getGroupName();
							if (chat_Key.equals("lzpublicgroup")) {
								titleText.setEms(publicGroupModelName.length());
								titleText.setText(publicGroupModelName);
							}
						}
					});
				}
			}
			break;
		case CHATACTIVITY_PRCESSCAMERAPHOTO:
			if (resultCode == RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<FileModel> fileModelList = (ArrayList<FileModel>) data
						.getSerializableExtra("commitfilemodels");
				LZEventBusMessage message = new LZEventBusMessage();
				message.what = HANDLE_MESSAGE_FORSENDFILE;
				message.obj = fileModelList;
				message.getData().putString("type", "image"); // 表示该发送为图片消息
				eventBus.post(message);
			}
		}
	}

	/**
	 * 接收到新消息提示对话框，点击显示对应的窗口
	 * 
	 * @param msg
	 *            LZEventBusMessage，包含处理该Message的信息
	 */
	private void receiveNewMessageShowPopupWindow(LZEventBusMessage msg) {
		// Shows the popup below the title bar without focus or outside touch, and fills it with
		// the sender and text. A background runnable posts the dismiss event 5 seconds later.
		// Nothing happens once the screen is finishing.
		if (!isFinishing()) {
			showReceiveNewMsgPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			showReceiveNewMsgPopupWindow.showAsDropDown(chatTitleView);
			showReceiveNewMsgPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
			showReceiveNewMsgPopupWindow.setFocusable(false);
			showReceiveNewMsgPopupWindow.setOutsideTouchable(false);
			showReceiveNewMsgPopupWindow.update();
			@SuppressWarnings("unchecked")
			HashMap<String, Object> receiveMsgData = (HashMap<String, Object>) msg.obj;
			String msgType = receiveMsgData.get("msgType").toString();
			String senderName = receiveMsgData.get("senderName").toString();
			String contentText = receiveMsgData.get("contentText").toString();
			String id = receiveMsgData.get("id").toString();
			if (msgType.equals("chat")) {
				chatMainPopupViewMsgGroupName.setVisibility(View.GONE);
				chatMainPopupViewMsgcontent.setGravity(Gravity.CENTER);
				updatepopupViewMsgText(chatMainPopupViewMsgcontent, msgType, id, null, senderName, contentText);
			} else if (msgType.equals("groupchat") || msgType.equals("lzpublicgroup")) {
				chatMainPopupViewMsgGroupName.setVisibility(View.VISIBLE);
				String groupName = receiveMsgData.get("groupName").toString();
				chatMainPopupViewMsgGroupName.setEms(groupName.length());
				chatMainPopupViewMsgGroupName.setText(groupName);
				updatepopupViewMsgText(chatMainPopupViewMsgcontent, msgType, id, groupName, senderName, contentText);
			}
			ImService.getLZIMServiceHandler().execute(new Runnable() {
				@Override
				public void run() {
					try {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						Thread.sleep(5000);
						LZEventBusMessage message = new LZEventBusMessage();
						message.what = HANDLE_MESSAGE_RECEIVENEWMESSAGE_DISMISS_POPUPVIEW;
						eventBus.post(message);
					} catch (InterruptedException e) {
					}
				}
			});
		}
	}

	/**
	 * 根据当前语言设置"收到新消息"窗口的消息文本，并设置点击后跳转到对应会话
	 */
	private void updatepopupViewMsgText(TextView popupViewMsgText, final String msgType, final String id,
			String groupName, String sender, String msgContentText) {
		// The emoji cache is emptied first. Language setting 1 renders the text for English and 2
		// for Chinese; any other value leaves the text view unchanged. The resources' locale is
		// then set to English for 1 and Chinese otherwise, which affects later getString calls.
		LZImApplication.chatFaceCache.evictAll();
		Locale locale = Locale.CHINESE;
		switch (LZImApplication.getInstance().getSpUtil().getLZIMLanguage()) {
		case 1:
			locale = Locale.ENGLISH;
			popupViewMsgText.setText(chatAdapter.convertNormalStringToSpannableString(true,
					new StringBuilder(String.valueOf(sender)).append("：").append(msgContentText).toString(),
					LZPixelUtil.sp2px(getResources().getDimension(R.dimen.chat_main_popupview_chatContentFace_size),
							this),
					LZPixelUtil.sp2px(getResources().getDimension(R.dimen.chat_main_popupview_chatContentFace_size),
							this)), TextView.BufferType.SPANNABLE);
			break;
		case 2:
			locale = Locale.CHINESE;
			popupViewMsgText.setText(chatAdapter.convertNormalStringToSpannableString(true,
					new StringBuilder(String.valueOf(sender)).append("：").append(msgContentText).toString(),
					LZPixelUtil.sp2px(getResources().getDimension(R.dimen.chat_main_popupview_chatContentFace_size),
							this),
					LZPixelUtil.sp2px(getResources().getDimension(R.dimen.chat_main_popupview_chatContentFace_size),
							this)), TextView.BufferType.SPANNABLE);
			break;
		default:
			break;
		}
		Configuration config = getResources().getConfiguration();
		config.locale = locale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		// A tap on the popup posts a restart event with a ConcurrentHashMap of msgType and id, the
		// exact type reStartChatViewWithModel casts to.
		chatMainPopupViewLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConcurrentHashMap<String, Object> reChatData = new ConcurrentHashMap<String, Object>();
				reChatData.put("msgType", msgType);
				reChatData.put("id", id);
				LZEventBusMessage message = new LZEventBusMessage();
				message.what = HANDLE_MESSAGE_RESTART_CHATVIEW_WITH_MODEL;
				message.obj = reChatData;
				eventBus.post(message);
			}
		});
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////异步加载数据
	// ///////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 查询数据库中的多条聊天记录，用以加载到Adapter中
	 */
	private class PullDownToRefreshAsync extends LZAsyncTask<String, Void, Void> {
		/**
		 * Loads chatItems + chatPageCount rows on a worker thread; for example, 15 loaded with a
		 * page of 15 asks for 30. onPostExecute counts how many rows are new compared with the
		 * adapter and selects newPageCount - 1. In that example 15 rows are new and the list lands
		 * on index 14, the last added row, just above what was visible before.
		 */
		private LinkedList<ChatLogModel> newChatLogList;

		@Override
		protected Void doInBackground(String... params) {
			try {
				// 进行新增数据查询，并重新赋值给chatAdapter
				newChatLogList = new ChatLogDB(getApplicationContext()).getChatLogsList(dialogID, 0, chatItems
						+ chatPageCount);
			} catch (Exception e) {
				L.d(TAG, "下拉刷新加载聊天记录出现异常: " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (newChatLogList != null) {
				chatLogList = newChatLogList;
				chatItems = chatLogList.size();
			}
			if (chatLogList != null) {
				int newPageCount = chatLogList.size() - chatAdapter.getCount();
				if (newPageCount >= 1) {
					L.d(TAG, "刷新之后，滚动到：" + newPageCount);
					chatAdapter.setChatLogModels(chatLogList); // 更新聊天消息列表数据
					chatListView.setSelection(newPageCount - 1);
				}
				// The pull indicator resets only when chatLogList is not null.
				chatListPullListView.onPullDownRefreshComplete();
			}
			// 刷新完成，更新聊天图片索引列表
			initChatImageBrowerData();
		}
	}

	// //////////////////////////////
	// ////////////////////////监听器定义区///////////////////////////////////////////
	// //////////////////////////////
	private class ItemClickListener implements ChatListAdapter.CustomOnItemClickListenerdForChat {

		@Override
		public void onItemClick(int position, View v, boolean isReceiveMessage, ChatLogModel chatLogModel) {
			final int positionIndex = position;
			int viewId = v.getId();
			isChooseFile = true;
			if (isReceiveMessage) {
				switch (viewId) {
				case R.id.icon_left: {
					if (userDB == null) {
						userDB = new UserDB(ChatActivity.this);
					}
					UserModel userModel = userDB.getUserModel(chatLogModel.getSenderID());
					if (userModel != null && isReceiveMessage && chatLogModel != null) {
						Intent intent = new Intent(ChatActivity.this, ChatUserContactInfoActivity.class);
						intent.putExtra("Chat_Key", "chat"); // 标识是单人用户
						intent.putExtra("userModel", userModel);
						startActivity(intent);
						// Opening a sender's contact card also finishes this chat screen.
						finish();
					}
				}
					break;
				case R.id.chatitem_file_left:
					// 从服务器端下载文件
					L.d(TAG, "发送状态：" + chatLogModel.getSendStatus());
					final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.chatitem_file_progressbar_left);
					TextView fileState = (TextView) v.findViewById(R.id.chatitem_file_state_left);
					// State 1 opens the file, or the image browser for images. State -1 or 2 with
					// the bar hidden starts a download; a visible bar means a download is already
					// running.
					if (chatLogModel.getSendStatus() == 1) {
						String fileDiskPath = chatLogModel.getFilePath();
						boolean fileIsImage = FileUtil.checkFileIsImage(fileDiskPath);
						if (fileIsImage) {
							fileDiskPath = FilePathUtil.replaceToRecvOriDic(new StringBuilder(String.valueOf(fileDiskPath
									.substring(0, fileDiskPath.lastIndexOf("/")))).append("/")
									.append(chatLogModel.getContentText()).toString());
						}

						if (fileIsImage) {
							loadChatImageBrowerView(chatLogModel, positionIndex, isReceiveMessage);
						} else {
							FileUtil.openFile(ChatActivity.this, fileDiskPath);
						}
					} else if ((chatLogModel.getSendStatus() == -1 && progressBar.getVisibility() == View.GONE)
							|| (chatLogModel.getSendStatus() == 2 && progressBar.getVisibility() == View.GONE)) { // 显示为正在下载
						progressBar.setVisibility(View.VISIBLE);
						progressBar.setMax(100);
						progressBar.setProgress(1);
						fileState.setText(R.string.chat_file_state_downing);
						ViewGroup.LayoutParams param = v.getLayoutParams();
						param.height = LZPixelUtil.dp2px(75.0F);
						v.setLayoutParams(param);
						ImService.getLZIMServiceHandler().execute(new DownLoadFileAsyncTask(chatLogModel));
					} else if (chatLogModel.getSendStatus() == 2) {

						L.d(TAG, "文件接收失败");
					}
					break;
				case R.id.chatitem_image_image_left: {
					L.d(TAG, "点击了图片--" + chatLogModel.getFilePath());
					L.d(TAG, "图片状态--" + chatLogModel.getSendStatus());
					// A received image not yet in state 1 starts a download and shows 0%. One in
					// state 1 opens the image browser.
					if (chatLogModel.getSendStatus() != 1 && isReceiveMessage) {
						LZEventBusMessage message = new LZEventBusMessage();
						message.what = HANDLE_MESSAGE_DOWNLOAD_BEGIN;
						message.getData().putString("msgid", chatLogModel.getMsgID());
						message.getData().putString("type", "image");
						eventBus.post(message);
						downloadImage(chatLogModel);
					}
					if (chatLogModel.getSendStatus() == 1 && isReceiveMessage) {
						loadChatImageBrowerView(chatLogModel, positionIndex, isReceiveMessage);
					}
				}
					break;
				}
			} else {
				switch (viewId) {
				case R.id.chatitem_file_right:
					if (!isReceiveMessage) { // 自己是发送人,直接找本地数据库中的路径
						// 图片进入图片浏览，其它文件直接打开
						boolean fileIsImage = FileUtil.checkFileIsImage(chatLogModel.getContentText());
						if (fileIsImage) {
							loadChatImageBrowerView(chatLogModel, positionIndex, isReceiveMessage);
						} else {
							FileUtil.openFile(ChatActivity.this, chatLogModel.getFilePath());
						}
					}
					break;
				case R.id.chatitem_image_image_right:
					loadChatImageBrowerView(chatLogModel, positionIndex, isReceiveMessage);
					break;
				}
			}
		}
	}

	// //////////////////////////////
	// ////////////////////////事件监听区///////////////////////////////////////////
	// //////////////////////////////
	/**
	 * 监听文本框事件信息，当点击退出按键时，自动关闭最后打开的表情或更多功能控件
	 */
	private class MsgEditTextWidgetOnKeyListener implements View.OnKeyListener {
		/**
		 * Consumes Back only when the stored softInputMode equals SOFT_INPUT_STATE_VISIBLE,
		 * closing both panels. Otherwise it returns false so the key goes on.
		 */
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			L.d(TAG, "调用msgEditText.setOnKeyListener");
			boolean keyConsumed = false;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (params.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
					L.d(TAG, "调用msgEditText.setOnKeyListener---KEYCODE_BACK");
					faceFunctionLayout.setVisibility(View.GONE);
					SetFaceLayoutState(View.GONE); // 隐藏表情显示框
					SetFunctionLayoutState(View.GONE); // 隐藏"更多功能"显示框
					keyConsumed = true;
				}
			}
			return keyConsumed;
		}
	}

	/**
	 * 监听文本框事件信息，当输入之后发生改变时，改变输入窗口大小
	 */
	private class MsgEditTextWidgetTextChangedListener implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			int lineCount = msgEditText.getLineCount();
			updateInputBarFace(lineCount, inputBarViewParams);
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	/**
	 * 定义更新表情布局隐藏或显示运行方法实现类
	 */
	public class UpdateFaceLayoutViewStateRunnable implements Runnable {
		/**
		 * Waits 80 ms on the executor thread, then asks the main thread to open the emoji panel
		 * with state 0.
		 */
		@Override
		public void run() {
			try {
				Thread.sleep(80L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			LZEventBusMessage message = new LZEventBusMessage();
			message.what = HANDLE_MESSAGE_FACELINEARLAYOUTSTATE;
			message.getData().putInt("state", 0);
			eventBus.post(message);
		}
	}

	/**
	 * 定义更新更多功能布局隐藏或显示运行方法实现类
	 */
	public class UpdateFunctionLayoutViewStateRunnable implements Runnable {
		@Override
		public void run() {
			try {
				Thread.sleep(80L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			LZEventBusMessage message = new LZEventBusMessage();
			message.what = HANDLE_MESSAGE_FUNCTIONLAYOUTSTATE;
			message.getData().putInt("state", 0);
			eventBus.post(message);
		}
	}

	/**
	 * 文本消息发送10秒后仍处于发送中状态时，将其更新为发送失败，并更新聊天Adapter的UI状态
	 */
	public class SendMsgUpdateStateRunnable implements Runnable {
		/**
		 * Runs on the service executor and sleeps 10 seconds. If the database row still has state
		 * 0, it writes state 2 there and posts the failure so the row shows the failure icon.
		 */
		private String mMsgID;

		public SendMsgUpdateStateRunnable(String msgID) {
			mMsgID = msgID;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (chatLogDB != null
					&& chatLogDB.getChatLogModel(mMsgID) != null
					&& chatLogDB.getChatLogModel(mMsgID).getSendStatus() == 0) {
				chatLogDB.updataSendState(mMsgID, 2);
				LZEventBusMessage message = new LZEventBusMessage();
				message.getData().putString("msgid", mMsgID);
				message.getData().putString("type", "txt");
				message.getData().putInt("messagestate", 2);
				message.what = HANDLE_MESSAGE_RECEIVESENDSTATE;
				eventBus.post(message);
			}
		}
	}

	/**
	 * 从服务器端下载文件
	 * 
	 */
	public class DownLoadFileAsyncTask implements Runnable {
		/**
		 * Downloads a received file on the service executor. Progress, success and failure are
		 * reported through fixed step strings that are compared exactly.
		 */
		private ChatLogModel chatLogModelRunnable;

		public DownLoadFileAsyncTask(ChatLogModel chatLogModel) {
			chatLogModelRunnable = chatLogModel;
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			try {
				String fileName = chatLogModelRunnable.getContentText();
				final String recvFileDir = FilePathUtil.getFileRecvOriDic(ChatActivity.this);
				final String recvFileCacheDir = FilePathUtil.getFileRecvCacheDic(ChatActivity.this);
				// createUniqueFileName gives the name actually used on disk. Success stores that
				// name as the row's content text.
				final String diskFileName = FileUtil.createUniqueFileName(fileName, recvFileDir); // 获取真实存入磁盘的文件名
				String linkUrl = chatLogModelRunnable.getLinkUrl();
				String fileID = "";
				// The server file id is the part of linkUrl after its last backslash, without the
				// extension; for example, "files\abc123.pdf" gives "abc123". With no '.', the
				// whole last segment is used.
				if (linkUrl.contains(".")) {
					fileID = linkUrl.substring(linkUrl.lastIndexOf("\\") + 1, linkUrl.lastIndexOf("."));
				} else {
					fileID = linkUrl.substring(linkUrl.lastIndexOf("\\") + 1);
				}
				ILZFileTransfer fileTransfer = LZFileTransferMain.getFileTransfer();
				// 初始化fileTransfer数据
				fileTransfer.Init();

				fileTransfer.downloadFile(chatLogModelRunnable.getLinkUrl(), recvFileDir, diskFileName, fileID,
						chatLogModelRunnable, // 回调时通过obj返回该聊天消息对象
						new ILZFileTransferDownloadProgressListener() {
							@Override
							public void onDownloadProgress(String currentStep, long downProcess, File file, Object obj) {
								L.d(TAG, "curretnstep-----" + currentStep);
								String msgID = chatLogModelRunnable.getMsgID();
								ChatLogModel asynChatLogModel = (ChatLogModel) obj;
								if (currentStep.equals("ftp文件下载成功")) {
									L.d(TAG, "文件下载成功");
									String clientFilePath = file.getAbsolutePath();
									ChatLogDB chatLogDB = new ChatLogDB(ChatActivity.this);
									String compressFilePath = ""; // 压缩目录文件路径
									// 如果下载到本地的是图片，则直接进行图片压缩
									boolean fileIsImage = FileUtil.checkFileIsImage(clientFilePath);
									if (fileIsImage) {
										compressFilePath = recvFileCacheDir;
										// The compressed image goes to the receive cache under
										// "name_size_{width}_{height}.jpg". The path returned by
										// cmpressImage replaces it, and imgDownLoadOver and
										// fileDownLoadOver use that returned path.
										if (diskFileName.lastIndexOf(".") >= 0) { // 磁盘文件名称
											String oriFileName = diskFileName.substring(0,
													diskFileName.lastIndexOf("."));
											compressFilePath = new StringBuilder(String.valueOf(compressFilePath))
													.append(oriFileName).append("_size_")
													.append("{width}_{height}.jpg").toString();
										}
										L.d(TAG, "压缩路径为：" + compressFilePath);
										compressFilePath = LZBitmapUtil.cmpressImage(new StringBuilder(String
												.valueOf(recvFileDir)).append(diskFileName).toString(),
												compressFilePath, 240, 240, 5); // 进行图片压缩
										chatLogDB.updataFilePath(msgID, compressFilePath); // 更新聊天消息文件路径
									} else {
										chatLogDB.updataFilePath(msgID, clientFilePath); // 更新聊天消息文件路径
									}
									chatLogDB.updataContentText(msgID, diskFileName); // 更新聊天消息文件名称
									chatLogDB.updataSendState(msgID, 1); // 更新聊天消息为发送成功
									String serverFileID = ""; // 服务器文件ID
									if (asynChatLogModel.getLinkUrl().lastIndexOf(".") >= 0) {
										serverFileID = asynChatLogModel.getLinkUrl().substring(
												asynChatLogModel.getLinkUrl().lastIndexOf("\\") + 1,
												asynChatLogModel.getLinkUrl().lastIndexOf("."));
									} else {
										serverFileID = asynChatLogModel.getLinkUrl().substring(
												asynChatLogModel.getLinkUrl().lastIndexOf("\\") + 1);
									}
									L.d(TAG, "serverFileID的值为：" + serverFileID);
									if (ImService.imSmack != null) {
										HashMap<String, Object> otherPara = new HashMap<String, Object>();
										otherPara.put("fileid", serverFileID);
										ImService.imSmack.sendLZMessageToXmppServer(userReceiveModelId,
												asynChatLogModel, otherPara); // 发送消息
									}
									LZEventBusMessage message = new LZEventBusMessage();
									message.getData().putString("msgid", msgID);
									message.getData().putInt("messagestate", 1);
									// 将磁盘上的文件名传给Message，用于更新文件名称
									message.getData().putString("filename", diskFileName);
									message.getData().putString("filepath", clientFilePath);
									message.getData().putString("compressfilepath", compressFilePath);
									message.what = HANDLE_MESSAGE_FILEDOWNLOADOVER;
									eventBus.post(message);
								} else if (currentStep.equals("ftp文件正在下载")) { // ui更新进度条
									L.d(TAG, "-----xiazai---" + downProcess + "%");
									LZEventBusMessage message = new LZEventBusMessage();
									message.getData().putString("msgid", asynChatLogModel.getMsgID());
									message.getData().putString("type", "file");
									message.getData().putInt("progress", (int) downProcess);
									message.what = HANDLE_MESSAGE_FILEUPDATEPROGRESS;
									eventBus.post(message);
								} else if (currentStep.equals("ftp上文件不存在")) {
									LZEventBusMessage message = new LZEventBusMessage();
									message.what = HANDLE_MESSAGE_FILENOTEXISTS;
									eventBus.post(message);
								} else if (currentStep.equals("ftp文件下载失败")) { // 下载失败
									L.d(TAG, "文件下载失败");
									ChatLogDB chatLogDB = new ChatLogDB(ChatActivity.this);
									chatLogDB.updataSendState(msgID, 2); // 更新聊天消息为发送失败
									LZEventBusMessage message = new LZEventBusMessage();
									message.getData().putString("msgid", asynChatLogModel.getMsgID());
									message.getData().putInt("messagestate", 2);
									message.what = HANDLE_MESSAGE_FILEDOWNLOADOVER;
									eventBus.post(message);
								}
							}
						});
			} catch (Exception e) {
				// 通知界面下载失败
				LZEventBusMessage message = new LZEventBusMessage();
				message.getData().putString("msgid", chatLogModelRunnable.getMsgID());
				message.getData().putInt("messagestate", 2);
				message.what = HANDLE_MESSAGE_FILEDOWNLOADOVER;
				eventBus.post(message);
			}
		}
	}

	/**
	 * 删除聊天消息允许操作事件，包括重新发送和删除消息记录
	 */
	private class ReSendOrDelMsgClickListener implements ChatListAdapter.ProgressBarOnClickListener {
		/**
		 * Confirm deletes the failed row and sends it again: text through sendText, a file as a
		 * new FileModel with a new id, and an image through a runnable on the service executor.
		 * Cancel only deletes the row.
		 */
		@Override
		public void onClickListener(ProgressBar progressBar, boolean isReceiveMessage,
				final ChatLogModel chatLogModel) {
			LZDialog.showSelectDialog(ChatActivity.this, getString(R.string.chat_resend_msg),
					getString(R.string.chat_resend_msg_to), getString(R.string.public_ok),
					getString(R.string.public_delete), 0, new LZDialog.DialogClickListener() {
						@Override
						public void confirm() {
							final String chattype = chatLogModel.getChatType();
							chatLogDB.deleteByMsgID(chatLogModel.getMsgID()); // 删除对应的发送失败的对话信息
							chatAdapter.setChatLogModels(chatLogDB.getChatLogsList(dialogID, 0, chatPageCount)); // 更新ListView适配器
							if (chattype.equals("txt")) {
								sendText(chatLogModel.getContentText()); // 重新发送文本消息
								L.d(TAG, "重新发送文本内容");
							} else if (chattype.equals("file")) { // 重新发送文件
								String filePath = chatLogModel.getFilePath();
								File file = null;
								boolean fileIsImage = FileUtil.checkFileIsImage(filePath);
								if (fileIsImage) {
									// For an image file, the original-send folder holds the full
									// picture, and the stored path points at its cache copy.
									filePath = FilePathUtil.replaceToSendOriDic(new StringBuilder(String
											.valueOf(filePath.substring(0, filePath.lastIndexOf("/")))).append("/")
											.append(chatLogModel.getContentText()).toString());
									file = new File(filePath);
								} else {
									file = new File(chatLogModel.getFilePath());
								}
								ArrayList<FileModel> fileModelList = new ArrayList<FileModel>();
								FileModel fileModel = new FileModel(UUID.randomUUID().toString(), file);
								// Marking the model as a picture makes sendFile store the cache
								// path for the new row.
								if (fileIsImage) {
									fileModel.setFileCacheName(chatLogModel.getFilePath());
									fileModel.setForUse("picture");
								}
								fileModelList.add(fileModel);
								LZEventBusMessage message = new LZEventBusMessage();
								message.what = HANDLE_MESSAGE_FORSENDFILE;
								message.obj = fileModelList;
								message.getData().putString("type", "file");
								eventBus.post(message);
								L.d(TAG, "重新发送文件");
							} else if (chattype.equals("image")) { // 重新发送图片
								String filePath = chatLogModel.getFilePath();
								filePath = FilePathUtil.replaceToSendOriDic(new StringBuilder(String.valueOf(filePath
										.substring(0, filePath.lastIndexOf("/")))).append("/")
										.append(chatLogModel.getContentText()).toString());
								final File file = new File(filePath);
								ImService.getLZIMServiceHandler().execute(new Runnable() {
									@Override
									public void run() {
										ArrayList<FileModel> fileModelList = new ArrayList<FileModel>();
										FileModel fileModel = new FileModel(UUID.randomUUID().toString(), file);
										fileModel.setFileCacheName(chatLogModel.getFilePath());
										fileModel.setForUse("picture");
										fileModelList.add(fileModel);
										LZEventBusMessage message = new LZEventBusMessage();
										message.what = HANDLE_MESSAGE_FORSENDFILE;
										message.obj = fileModelList;
										message.getData().putString("type", "image");
										eventBus.post(message);
										L.d(TAG, "重新发送图片");
									}
								});
							}
							chatListView.setSelection(chatAdapter.getCount() - 1);
						}

						@Override
						public void cancel() {
							delMsgWithChatLogModel(chatLogModel); // 删除消息数据
						}
					});
		}
	}

	/**
	 * 异步发送文件
	 */
	public class SendFileAsyncTask implements Runnable {
		/**
		 * Uploads one file on the service executor. On success it sends the chat message carrying
		 * the FileModel and type; every outcome is posted back by message id.
		 */
		private FileModel mFileModel;
		private ChatLogModel mChatLogModel;
		private String mMsgID;
		private String mType;

		public SendFileAsyncTask(FileModel fileModel, ChatLogModel chatLogModel, String msgID, String type) {
			mFileModel = fileModel;
			mChatLogModel = chatLogModel;
			mMsgID = msgID;
			mType = type;
		}

		@Override
		public void run() {
			try {
				ILZFileTransfer fileTransfer = LZFileTransferMain.getFileTransfer();
				fileTransfer.Init();
				fileTransfer.uploadFile(mFileModel, FileUtil.getCurretnServerMsgFileDirectroy(),
						new ILZFileTransferUploadProgressListener() {
							// One database helper is opened per upload listener, in its instance
							// initializer, and reused for every step.
							ChatLogDB chatLogDB;
							{
								chatLogDB = new ChatLogDB(getApplicationContext());
							}

							@Override
							public void onUploadProgress(String currentStep, long uploadProcess, FileModel fileModel) {
								String protocol = LZImApplication.getInstance().getSpUtil().getFileOfflineProtocol();
								if (!protocol.equals("http") && !protocol.equals("https")) {
								}
								// Success sets state 1 in the database before the message goes to
								// the server. The UI event is posted only while the screen is not
								// finishing.
								if (currentStep.equals("ftp文件上传成功")) {
									// 将聊天消息发送状态改变为发送成功，并发送文件消息
									chatLogDB.updataSendState(mMsgID, 1);
									HashMap<String, Object> otherPara = new HashMap<String, Object>();
									otherPara.put("filemodel", fileModel);
									otherPara.put("filetype", mType);
									L.d(TAG, "文件上传成功1................");
									if (ImService.imSmack != null) {
										if (chat_Key.equals("chat")) {
											ImService.imSmack.sendLZMessageToXmppServer(userReceiveModelId,
													mChatLogModel, otherPara); // 发送消息
										} else if (chat_Key.equals("lzpublicgroup")) {
											ImService.imSmack.sendLZMessageToXmppServer(null, mChatLogModel, otherPara); // 发送消息
										} else if (chat_Key.equals("groupchat")) {
											ImService.imSmack.sendLZMessageToXmppServer(null, mChatLogModel, otherPara); // 发送消息
										}
									}
									L.d(TAG, "文件上传成功2................");
									if (!isFinishing()) {
										LZEventBusMessage message = new LZEventBusMessage();
										message.getData().putString("msgid", mMsgID);
										message.getData().putString("type", mType);
										message.getData().putInt("messagestate", 1);
										message.what = HANDLE_MESSAGE_RECEIVESENDSTATE;
										eventBus.post(message);
									}
								} else if (currentStep.equals("ftp文件正在上传")) {
									if (!isFinishing()) {
										L.d(TAG, "文件上传异步发送进度1: " + uploadProcess);
										LZEventBusMessage message = new LZEventBusMessage();
										message.getData().putString("msgid", mChatLogModel.getMsgID());
										message.getData().putString("type", mType);
										message.getData().putInt("progress", (int) uploadProcess);
										message.what = HANDLE_MESSAGE_FILEUPDATEPROGRESS;
										eventBus.post(message);
										L.d(TAG, "文件上传异步发送进度2: " + uploadProcess);
									}
								} else if (currentStep.equals("ftp文件上传失败")) {
									chatLogDB.updataSendState(mMsgID, 2);
									if (!isFinishing()) {
										LZEventBusMessage message = new LZEventBusMessage();
										message.getData().putString("msgid", mMsgID);
										message.getData().putString("type", mType);
										message.getData().putInt("messagestate", 2);
										message.what = HANDLE_MESSAGE_RECEIVESENDSTATE;
										eventBus.post(message);
										L.d(TAG, "文件上传失败，更新UI");
									}
								}
							}
						});
			} catch (IOException e) {
				chatLogDB.updataSendState(mMsgID, 2);
				if (!isFinishing()) {
					LZEventBusMessage message = new LZEventBusMessage();
					message.getData().putString("msgid", mMsgID);
					message.getData().putString("type", mType);
					message.getData().putInt("messagestate", 2);
					message.what = HANDLE_MESSAGE_RECEIVESENDSTATE;
					eventBus.post(message);
				}
			}
		}
	}

	/**
	 * 从服务器端下载图片
	 * 下载完毕，更新UI
	 * **/
	private class DownLoadImageAsyncTask implements Runnable {
		/**
		 * Downloads a received image on the download executor, compresses it into the receive
		 * cache, stores the result and reports it as HANDLE_MESSAGE_IMGDOWNLOADOVER.
		 */
		private ChatLogModel mChatLogModel;

		public DownLoadImageAsyncTask(ChatLogModel chatLogModel) {
			mChatLogModel = chatLogModel;
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			try {
				final String recvFileDir = FilePathUtil.getFileRecvOriDic(ChatActivity.this);
				final String recvFileCacheDir = FilePathUtil.getFileRecvCacheDic(ChatActivity.this);
				// Only the name part of the content text is used, so any directory part in the
				// text is dropped.
				final String diskFileName = new File(mChatLogModel.getContentText()).getName(); // 存入磁盘的文件名
				// A link with no '.' makes this substring throw, which the catch below turns into
				// a failed download.
				String fileID = mChatLogModel.getLinkUrl().substring(mChatLogModel.getLinkUrl().lastIndexOf("\\") + 1,
						mChatLogModel.getLinkUrl().lastIndexOf("."));
				ILZFileTransfer fileTransfer = LZFileTransferMain.getFileTransfer();
				// 初始化fileTransfer数据
				fileTransfer.Init();
				fileTransfer.downloadFile(mChatLogModel.getLinkUrl(), recvFileDir, diskFileName,
						fileID, mChatLogModel, new ILZFileTransferDownloadProgressListener() {
							@Override
							public void onDownloadProgress(String currentStep, long downProcess, File file, Object obj) {
								L.d(TAG, "curretnstep-----" + currentStep);
								ChatLogModel asynChatlogModel = (ChatLogModel) obj;
								if (currentStep.equals("ftp文件下载成功")) { // ftp文件下载成功
									L.d(TAG, "-----下载成功");
									String compressFilePath = recvFileCacheDir; // 缓存文件路径
									String fileName = diskFileName;
									if (fileName.lastIndexOf(".") >= 0) { // 磁盘文件名称
										String oriFileName = fileName.substring(0, fileName.lastIndexOf("."));
										compressFilePath = new StringBuilder(String.valueOf(compressFilePath))
												.append(oriFileName).append("_size_").append("{width}_{height}.jpg")
												.toString();
									}
									L.d(TAG, "压缩路径为：" + compressFilePath);
									compressFilePath = LZBitmapUtil.cmpressImage(new StringBuilder(String
											.valueOf(recvFileDir)).append(diskFileName)
											.toString(), compressFilePath, 240, 240, 5); // 进行图片压缩
									String msgID = asynChatlogModel.getMsgID();
									ChatLogDB chatLogDB = new ChatLogDB(getApplicationContext());
									chatLogDB.updataSendState(msgID, 1); // 更新发送状态为发送成功
									chatLogDB.updataFilePath(msgID, compressFilePath); // 更新文件磁盘保存路径
									chatLogDB.updataContentText(msgID, diskFileName); // 更新聊天消息文件名称
									L.d(TAG, "压缩结束");
									String serverFileID = asynChatlogModel.getLinkUrl().substring(
											asynChatlogModel.getLinkUrl().lastIndexOf("\\") + 1,
											asynChatlogModel.getLinkUrl().lastIndexOf("."));
									if (ImService.imSmack != null) {
										HashMap<String, Object> otherPara = new HashMap<String, Object>();
										otherPara.put("fileid", serverFileID);
										ImService.imSmack.sendLZMessageToXmppServer(userReceiveModelId,
												asynChatlogModel, otherPara); // 发送消息
									}
									// 发送完成后更新UI
									LZEventBusMessage message = new LZEventBusMessage();
									message.getData().putString("msgid", msgID);
									message.getData().putString("type", "image");
									message.getData().putInt("messagestate", 1);
									message.getData().putString("compressFilePath", compressFilePath);
									message.what = HANDLE_MESSAGE_IMGDOWNLOADOVER;
									eventBus.post(message);
								} else if (currentStep.equals("ftp文件正在下载")) { // ftp文件正在下载
									L.d(TAG, "-----xiazai---" + downProcess + "%");
									LZEventBusMessage message = new LZEventBusMessage();
									message.getData().putString("msgid", asynChatlogModel.getMsgID());
									message.getData().putString("type", "image");
									message.getData().putInt("progress", (int) downProcess);
									message.what = HANDLE_MESSAGE_FILEUPDATEPROGRESS;
									eventBus.post(message);
								} else if (currentStep.equals("ftp上文件不存在")) {
									LZEventBusMessage message = new LZEventBusMessage();
									message.what = HANDLE_MESSAGE_FILENOTEXISTS;
									eventBus.post(message);
								} else if (currentStep.equals("ftp文件下载失败")) { // ftp文件下载失败
									L.d(TAG, "-----下载失败");
									postImageDownloadFailed(asynChatlogModel.getMsgID());
								}
							}
						});

			} catch (Exception e) {
				e.printStackTrace();
				postImageDownloadFailed(mChatLogModel.getMsgID());
			}
		}

		/** 将图片消息标记为发送失败，并以空的压缩路径通知列表 */
		private void postImageDownloadFailed(String chatLogMsgID) {
			new ChatLogDB(getApplicationContext()).updataSendState(chatLogMsgID, 2); // 更新发送状态为发送失败
			LZEventBusMessage failedMessage = new LZEventBusMessage();
			failedMessage.getData().putString("msgid", chatLogMsgID);
			failedMessage.getData().putString("type", "image");
			failedMessage.getData().putInt("messagestate", 2);
			// 将压缩路径设置为空
			failedMessage.getData().putString("compressFilePath", "");
			failedMessage.what = HANDLE_MESSAGE_IMGDOWNLOADOVER;
			eventBus.post(failedMessage);
		}
	}

	/**
	 * The only subscriber on eventBus. EventBus 2 finds onEventMainThread by its name and always
	 * runs it on the main thread, whichever thread posted.
	 */
	protected class GoEvent {
		public void onEventMainThread(LZEventBusMessage msg) {
			L.log2File("ChatActivity.onEventMainThread.what", String.format("%s", Integer.valueOf(msg.what)));
			lzEvent(msg);
		}

		@SuppressWarnings("unchecked")
		public void lzEvent(LZEventBusMessage msg) {
			switch (msg.what) {
			case HANDLE_MESSAGE_RECEIVENEWMESSAGE: {
				receiveNewMessage(msg);
				break;
			}
			case HANDLE_MESSAGE_FACELINEARLAYOUTSTATE: {
				showFaceLinear(msg);
				break;
			}
			case HANDLE_MESSAGE_FUNCTIONLAYOUTSTATE: {
				showMoreFunction(msg);
				break;
			}
			case HANDLE_MESSAGE_RECEIVESENDSTATE: {
				receiveMessageResult(msg);
				break;
			}
			case HANDLE_MESSAGE_FORSENDFILE: {
				sendFile(msg);
				break;
			}
			case HANDLE_MESSAGE_IMGDOWNLOADOVER: {
				imgDownLoadOver(msg);
				break;
			}
			case HANDLE_MESSAGE_FILEDOWNLOADOVER: {
				fileDownLoadOver(msg);
				break;
			}
			case HANDLE_MESSAGE_FILEUPDATEPROGRESS: {
				fileUpdateProgress(msg);
				break;
			}
			case MIX_GROUP_NAME_UPDATE: {
				titleText.setText(mixGroupModelName);
			}
				break;
			case HANDLE_MESSAGE_DOWNLOAD_BEGIN: {
				imageDownloadBegin(msg);
				break;
			}
			case HANDLE_MESSAGE_RECEIVENEWMESSAGE_SHOW_POPUPVIEW: {
				receiveNewMessageShowPopupWindow(msg);
				break;
			}
			case HANDLE_MESSAGE_RECEIVENEWMESSAGE_DISMISS_POPUPVIEW: {
				popupWindowDismiss();
				break;
			}
			case HANDLE_MESSAGE_RESTART_CHATVIEW_WITH_MODEL: {
				popupWindowDismiss(); // 隐藏弹出窗口
				reStartChatViewWithModel(msg); // 重新加载对应会话的数据
				break;
			}
			// Same steps as PullDownToRefreshAsync.onPostExecute, but the list comes from msg.obj.
			case HANDLE_PULL_DOWN_TO_REFRESH: {
				// 刷新列表
				chatLogList = (LinkedList<ChatLogModel>) msg.obj;
				if (chatLogList != null) {
					int newPageCount = chatLogList.size() - chatAdapter.getCount();
					if (newPageCount >= 1) {
						L.d(TAG, "刷新之后，滚动到：" + newPageCount);
						chatAdapter.setChatLogModels(chatLogList); // 更新聊天消息列表数据
						chatListView.setSelection(newPageCount - 1);
					}
					chatListPullListView.onPullDownRefreshComplete();
				}
				// 刷新完成，更新聊天图片索引列表
				initChatImageBrowerData();
				break;
			}
			case HANDLE_RE_REGISTER_LISTENER: {
				registerIQListener();
				break;
			}
			// Binds chatLogList and scrolls to its last row, rebuilds the gallery list, and clears
			// this dialog's badge. When auto-sync is on and the network state is not 0, it also
			// requests the server history. Group member counts load on a worker thread, so the
			// send checks may briefly see 0.
			case HANDLE_INITMSG_SUCCESS: {
				chatAdapter.setChatLogModels(chatLogList);
				chatListView.setSelection(chatLogList.size() - 1);
				chatAdapter.notifyDataSetChanged();
				chatAdapter.showChatLog = true;
				chatAdapter.showChatLog_Face = true;
				chatAdapter.showChatLogPictureTypeView = true;
				initChatImageBrowerData(); // 初始化历史聊天图片
				if (isFromPopupView) {
					// 当前会话窗口如果是从PopWindow进入的，则更新会话列表窗口的badge值，并返回MainActivity
					MainActivity.mainInstance.setMessageTabBadgeCount(); // 只能设置会话列表badgecount值
					ExitAppliation.getInstance().backToMainActivity();
					setInitMsgDataListener(ChatActivity.this);
				}
				// isNeedRefreshMsgListView is set to true whether or not a sync is requested.
				LZDataManager.isNeedRefreshMsgListView = true; // 每次重新加载Activity,需要重新加载MsgListView
				chatRecentDB.updateBadgeCountTo0ByDialogID(dialogID); // 消除角标
				// 如果开启了自动同步，而且当前处于可以上网状态，则发送同步聊天记录请求
				if (LZImApplication.getInstance().getSpUtil().getChatLogAutoDownload()
						&& NetUtil.getNetWorkState(ChatActivity.this) != 0) {
					downloadChatLogByTime();
				} else {
					LZDataManager.isNeedRefreshMsgListView = true;
				}
				if (chat_Key.equals("lzpublicgroup")) {
					LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(new Runnable() {
						@Override
						public void run() {
							try {
								publicGroupModel = publicGroupDB.getPublicGroupModel(dialogID);
								if (publicGroupModel != null) {
									publicGroupModelAllUserCount = publicGroupModel.getUserList().size();
								}
							} catch (Exception e) {
							}
						}
					});
				} else if (chat_Key.equals("groupchat")) {
					L.d(TAG, "开始获取讨论组组数据-------------开始-----------------");
					LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(new Runnable() {
						@Override
						public void run() {
							try {
								mixGroupModel = publicGroupDB.getPublicGroupModel(dialogID);
								mixGroupModelAllUserCount = mixGroupModel.getUserList().size();
							} catch (Exception e) {
							}
						}
					});
				}
				break;
			}
			case HANDLE_MESSAGE_FILENOTEXISTS: {
				Toast.makeText(ChatActivity.this, R.string.chat_file_state_notexists, Toast.LENGTH_LONG).show();
				break;
			}
			// Runs the base class's loading task only if ChatBaseActivity has already created it.
			case HANDLE_INIT_MSGDATA: {
				if (initMsgDataAsyncTask != null) {
					initMsgDataAsyncTask.executeOnExecutor(LZAsyncTask.DUAL_THREAD_EXECUTOR);
				}
				break;
			}
			case HANDLE_INIT_POPUPVIEW: {
				initReceiveNewMessageShowPopupWindow();
				break;
			}
			case HANDLE_DOWNLOAD_CHATLOG_BYTIME_START: { // 自动同步聊天记录，Chatlog请求成功之后的处理工作
				downloadChatLogByTimeStart();
				break;
			}
			case HANDLE_DOWNLOAD_CHATLOG_BYTIME_SUCCESS: { // 自动同步聊天记录成功
				downloadChatLogByTimeSuccess();
				break;
			}
			case HANDLE_EXITCHATVIEW_WITH_DELCURRENTUSER: { // 群组当前成员被移出了群组
				exitChatViewWithDelCurrentUser();
				break;
			}
			}
		}
	}

}
