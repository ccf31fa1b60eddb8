/*
 * Shows one conversation's stored chat history 15 messages per page, with first, previous, next
 * and last buttons and a delete button. onCreate builds the views, works out the dialog ID from
 * the intent extras, reads the first page from ChatLogDB and attaches a ChatListAdapter. The page
 * buttons move two counters and start LoadChatLogAsync, whose onPostExecute swaps the adapter's
 * list and rebuilds the image list that the in-app pager browses. Deletion is sent to the server
 * through ImService.imSmack, and the success callback registered in onResume posts to handler,
 * which empties the list and disables every button. onDestroy releases shared queues, caches and
 * all references.
 */
package com.obrobex.im.activity.contact.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.contact.ChatUserContactInfoActivity;
import com.obrobex.im.adapter.ChatListAdapter;
import com.obrobex.im.bean.ChatLogModel;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.ChatLogDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.interfaces.IIQForChatLogAbatract;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.NetUtil;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import loadimage.ImageLoader;

public class ChatLogActivity  extends Activity implements View.OnClickListener {
	/**
	 * The what-code the delete callback posts; it is the only code handler acts on.
	 */
	private static final int HANDLE_DELETE_CHATLOG_SUCCESS = 0x000001;
	
	/**
	 * Number of 15-message pages, ceil(count/15); 0 means no history and keeps loadChatLogPage
	 * from querying.
	 */
	private int mMaxPages = 0;//最大页数
	/**
	 * Page index used for the database offset (mCurrentPage-1)*15; 1 is offset 0, where the screen
	 * opens.
	 */
	private int mCurrentPage = 0;//当前页数
	/**
	 * Page number shown to the user, kept mirrored so that chatLogItemPage + mCurrentPage equals
	 * mMaxPages + 1 after each navigation; with 3 pages, offset 0 is labelled 3 and offset 30 is
	 * labelled 1.
	 */
	private int chatLogItemPage = 0;
	
	/**
	 * Conversation key that is queried and deleted: LZDataManager.GetDialogID of the contact and
	 * current user, or the public group's ID.
	 */
	private String dialogID;//消息ID
	private String chatLogKey;//key
	private String currentUserID;
	
	private Button chatlog_backbt;//返回
	private TextView chatlog_record_edit, chatlog_record_text;//当前页\最大页
	private LZPullToRefreshListView chatListPullListView;
	private ListView chatListView;
	private ImageButton history_firstx, history_prex, history_nextx, history_lastx, history_delx;//功能
	
	private ChatLogDB chatLogDB;//消息数据库
	private UserModel userModel;//好友\临时好友/讨论组/会议对象
	private UserDB userDB;
	private PublicGroupModel publicGroupModel;//公开房间对象
	private LinkedList<ChatLogModel> chatLogModels = new LinkedList<ChatLogModel>();//消息集合
	/**
	 * Image messages of the current page only, in list order; its indices are what the image pager
	 * receives.
	 */
	private ArrayList<ChatLogModel> chatImageBrowerModelArrayList = new ArrayList<ChatLogModel>();//消息图片集合
	
	private ChatListAdapter chatAdapter;//适配器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_log);
		ExitAppliation.getInstance().addActivity(this);
		LZImApplication.getInstance().addNowTabActivity(this);
		
		initChatLogView();
		initChatLogData();
	}
	
	/**
	 * 获取当前Activity的名字
	 * @return
	 */
	private String getCurrentActivityName() {
		String contextString = toString();
		// Relies on the default Object.toString() form "package.Class@hash".
		// "com.obrobex.im.activity.contact.chat.ChatLogActivity@1a2b" yields "ChatLogActivity". An
		// overridden toString without "@" would break the substring.
		return contextString.substring(contextString.lastIndexOf(".") + 1, contextString.indexOf("@"));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().onActivityResume();
		//保存当前页面的名字
		LZImApplication.getInstance().getSpUtil().setCurrentActiviry(getCurrentActivityName());
		// Re-registered on each resume because imSmack holds a single listener field, so whichever
		// screen resumed last receives the delete result.
		registerIQListener();
	}
	
	//删除消息记录回调
	protected void registerIQListener() {
		ImService.imSmack.iIQForChatLogInterface = new IIQForChatLogAbatract() {
			
			@Override
			public void receiveIQForDeleteChatLog(boolean deleteChatLogResult) {
				// Only a true result is posted, so a failed delete leaves the screen unchanged;
				// posting through handler moves the UI work onto the main thread whatever thread
				// the callback arrives on.
				if(deleteChatLogResult) {
					Message message = new Message();
					message.what=HANDLE_DELETE_CHATLOG_SUCCESS;
					handler.sendMessage(message);
				}
			}
			
		};
	}
	
	/**
	 * 初始化消息控件
	 */
	private void initChatLogView() {
		chatlog_backbt = (Button) findViewById(R.id.chatlog_backbt);
		chatlog_record_edit = (TextView) findViewById(R.id.chatlog_record_edit);
		chatlog_record_text = (TextView) findViewById(R.id.chatlog_record_text);
		
		chatListPullListView = (LZPullToRefreshListView) findViewById(R.id.msg_listView);
		chatListPullListView.setPullRefreshEnabled(true);
		chatListView = chatListPullListView.getRefreshableView();
		//防止点击listView View没动作释放无效
		chatListView.setClickable(false);

		history_firstx = (ImageButton) findViewById(R.id.history_firstx);
		history_prex = (ImageButton) findViewById(R.id.history_prex);
		history_nextx = (ImageButton) findViewById(R.id.history_nextx);
		history_lastx = (ImageButton) findViewById(R.id.history_lastx);
		history_delx = (ImageButton) findViewById(R.id.history_delx);
		
		chatlog_backbt.setOnClickListener(this);
		history_firstx.setOnClickListener(this);
		history_prex.setOnClickListener(this);
		history_nextx.setOnClickListener(this);
		history_lastx.setOnClickListener(this);
		history_delx.setOnClickListener(this);
	}
	
	/**
	 * 初始化消息数据
	 */
	private void initChatLogData() {
		currentUserID = LZImApplication.getInstance().getSpUtil().getCurrentUserID();
		chatLogDB = new ChatLogDB(getApplicationContext());
		userDB = new UserDB(getApplicationContext());
		
		// Precondition: the intent must carry chatLog_Key, since a missing key makes equals throw;
		// a value matching neither branch leaves dialogID null.
		chatLogKey = (String) getIntent().getSerializableExtra("chatLog_Key");
		if(chatLogKey.equals("search_usermodel_chatLog")) {
			userModel = (UserModel) getIntent().getSerializableExtra("userModel");
			dialogID = LZDataManager.GetDialogID(userModel.getUserID(), currentUserID);
		} else if(chatLogKey.equals("search_publicGroupModel_chatLog")) {
			publicGroupModel = (PublicGroupModel) getIntent().getSerializableExtra("publicGroupModel");
			dialogID = publicGroupModel.getGroupID();
		}
		
		//查询消息记录
		chatLogModels = chatLogDB.getChatLogsList(dialogID, 0, 15);
		// Must follow every change of chatLogModels so image indices match the visible rows.
		initChatImageBrowerData();
		
		chatAdapter = new ChatListAdapter(chatLogModels, LZImApplication.getInstance().getSpUtil());
		chatAdapter.setCustomOnItemClickListenerdForChat(new ItemClickListener());
		chatAdapter.showChatLog = true;
		chatAdapter.showChatLogPictureTypeView = true;
		chatAdapter.showChatLog_Face = true;
		chatListView.setAdapter(chatAdapter);
		
		// Example: 40 stored messages give ceil(40/15.0) = ceil(2.67) = 3 pages; 0 messages give
		// 0.
		mMaxPages = (int)Math.ceil(chatLogDB.getChatLogsCount(dialogID)*1.0f / 15);
		mCurrentPage=mMaxPages;
		// The second assignment wins, so the screen always opens at mCurrentPage 1, offset 0,
		// labelled with mMaxPages.
		mCurrentPage = 1;
		// No history: every button, delete included, is disabled and shown with its pressed image.
		if(mMaxPages == 0){
			history_firstx.setClickable(false);
			history_prex.setClickable(false);
			history_nextx.setClickable(false);
			history_lastx.setClickable(false);
			history_delx.setClickable(false);
			
			history_firstx.setImageResource(R.drawable.history_firstx_pressed);
			history_prex.setImageResource(R.drawable.history_prex_pressed);
			history_nextx.setImageResource(R.drawable.history_nextx_pressed);
			history_lastx.setImageResource(R.drawable.history_lastx_pressed);
			history_delx.setImageResource(R.drawable.history_delx_pressed);
		} else if (mMaxPages == 1) {
			history_firstx.setClickable(false);
			history_prex.setClickable(false);
			history_nextx.setClickable(false);
			history_lastx.setClickable(false);
			
			history_firstx.setImageResource(R.drawable.history_firstx_pressed);
			history_prex.setImageResource(R.drawable.history_prex_pressed);
			history_nextx.setImageResource(R.drawable.history_nextx_pressed);
			history_lastx.setImageResource(R.drawable.history_lastx_pressed);
		}
		// Opening at offset 0 means next and last never have anywhere to go at start, whatever the
		// page count; with two or more pages prev and first keep their layout state.
		history_nextx.setClickable(false);
		history_lastx.setClickable(false);
		history_nextx.setImageResource(R.drawable.history_nextx_pressed);
		history_lastx.setImageResource(R.drawable.history_lastx_pressed);
		chatlog_record_text.setText("/" + mMaxPages);
		chatlog_record_edit.setText(" " + mMaxPages);
		chatLogItemPage = mMaxPages;
		loadChatLogPage();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.chatlog_backbt:
				this.finish();
				break;
			case R.id.history_firstx:
				onFirstChatLog();
				break;
			case R.id.history_prex:
				onPrevChatLog();
				break;
			case R.id.history_nextx:
				onNextChatLog();
				break;
			case R.id.history_lastx:
				onLastChatLog();
				break;
			case R.id.history_delx:
				// Delete is offered only when NetUtil reports a non-zero network state, because
				// the request goes to the server; otherwise the tap does nothing.
				if (NetUtil.getNetWorkState(this) != 0) {
					//有网络时确认后删除聊天记录
					LZDialog.showSelectDialog(this, getString(R.string.public_dialog_title), getString(R.string.chatlog_deletechatlog_dialog), getString(R.string.public_ok), getString(R.string.public_cancel), 
							0, new LZDialog.DialogClickListener() {
								
								@Override
								public void confirm() {
									deleteChatLog();
								}

								@Override
								public void cancel() {
								}
							});
				}
				break;
		}
	}
    
	/**
	 * 上一页
	 */
	private void onPrevChatLog(){
		// Previous moves to a larger offset: mCurrentPage grows by one and the label shrinks by
		// one. With 3 pages it goes from 1 (label 3) to 2 (label 2), then to 3 (label 1), where
		// prev and first are disabled.
		int old = mCurrentPage;
		mCurrentPage++;
		
		history_prex.setImageResource(R.drawable.history_prex);
		history_firstx.setImageResource(R.drawable.history_firstx);
		history_lastx.setImageResource(R.drawable.history_lastx);
		history_nextx.setImageResource(R.drawable.history_nextx);
		history_delx.setImageResource(R.drawable.history_delx);
		
		history_prex.setClickable(true);
		history_firstx.setClickable(true);
		history_lastx.setClickable(true);
		history_nextx.setClickable(true);
		history_delx.setClickable(true);
        
        // At the deepest offset prev and first are disabled, while next and last are enabled
        // again.
        if(mCurrentPage >= mMaxPages){
            
        	history_prex.setClickable(false);
        	history_firstx.setClickable(false);
        	history_prex.setImageResource(R.drawable.history_prex_pressed);
        	history_firstx.setImageResource(R.drawable.history_firstx_pressed);
            
        	history_lastx.setClickable(true);
        	history_nextx.setClickable(true);
        	history_lastx.setImageResource(R.drawable.history_lastx);
        	history_nextx.setImageResource(R.drawable.history_nextx);
        }
        // Always true after the increment, so the label counter changes and a load is attempted;
        // loadChatLogPage checks the new index against 1..mMaxPages before querying.
        if (old != mCurrentPage) {
        	chatLogItemPage --;
        	loadChatLogPage();
        }
	}
	
	/**
	 * 下一页
	 */
	private void onNextChatLog(){
		// Nothing happens unless there are at least two pages.
		if (mMaxPages > 1) {
			int old = mCurrentPage; 
	        // Next moves back toward offset 0: mCurrentPage falls by one and the label rises by
	        // one.
	        mCurrentPage--;
	        if(mMaxPages > 1){
	        	history_prex.setImageResource(R.drawable.history_prex);
	        	history_firstx.setImageResource(R.drawable.history_firstx);
	        	history_lastx.setImageResource(R.drawable.history_lastx);
	        	history_nextx.setImageResource(R.drawable.history_nextx);
	        	history_delx.setImageResource(R.drawable.history_delx);
	        	
	        	history_prex.setClickable(true);
	        	history_firstx.setClickable(true);
	        	history_lastx.setClickable(true);
	        	history_nextx.setClickable(true);
	        	history_delx.setClickable(true);
	        }
	        // Reaching offset 0, the highest label, disables next and last but keeps delete
	        // enabled.
	        if(mCurrentPage <= 1){
	            
	        	history_lastx.setImageResource(R.drawable.history_lastx_pressed);
	        	history_nextx.setImageResource(R.drawable.history_nextx_pressed);
	        	history_delx.setImageResource(R.drawable.history_delx);
	        	history_delx.setClickable(true);
	        	
	        	history_lastx.setClickable(false);
	        	history_nextx.setClickable(false);
	        }
	        if(old != mCurrentPage){
	        	chatLogItemPage ++;
	            loadChatLogPage();
	        }
		}
	}

	/**
	 * 第一页
	 */
	private void onFirstChatLog(){
		// First jumps to the deepest offset, (mMaxPages-1)*15, which is labelled 1.
		mCurrentPage = mMaxPages;
        chatLogItemPage = 1;
        
        history_firstx.setClickable(false);
        history_prex.setClickable(false);
        history_prex.setImageResource(R.drawable.history_prex_pressed);
        history_firstx.setImageResource(R.drawable.history_firstx_pressed);
        
        history_nextx.setClickable(true);
        history_lastx.setClickable(true);
        history_nextx.setImageResource(R.drawable.history_nextx);
        history_lastx.setImageResource(R.drawable.history_lastx);
        loadChatLogPage();
	}
	
	/**
	 * 最后一页
	 */
	private void onLastChatLog(){
		// Last returns to offset 0, labelled mMaxPages, the page shown on opening.
		mCurrentPage = 1;
        chatLogItemPage = mMaxPages;
        
        history_firstx.setClickable(true);
        history_prex.setClickable(true);
        
        history_firstx.setImageResource(R.drawable.history_firstx);
        history_prex.setImageResource(R.drawable.history_prex);
        
        history_nextx.setClickable(false);
        history_lastx.setClickable(false);
        
        history_nextx.setImageResource(R.drawable.history_nextx_pressed);
        history_lastx.setImageResource(R.drawable.history_lastx_pressed);
        loadChatLogPage();
	}
	
	private void loadChatLogPage(){
        // No query runs with zero pages, the state after a delete, or with an index outside
        // 1..mMaxPages; the label is set before the background read finishes.
        if(mMaxPages >= 1 && mCurrentPage >=1 && mCurrentPage <= mMaxPages){
        	chatlog_record_edit.setText(" " + chatLogItemPage);
        	new LoadChatLogAsync().execute();
        }
    }
	
	/**
	 * 设置Item点击事件
	 */
	private class ItemClickListener implements ChatListAdapter.CustomOnItemClickListenerdForChat{
		
		@Override
		public void onItemClick(int position, View v, boolean isReceiveMessage, 
				ChatLogModel chatLogModel) {
			if(chatLogModel == null) {
				return ;
			}
			final int positionIndex = position;
			int viewId = v.getId();
			// Received messages react to avatar, file and image views; sent messages react only to
			// file and image views.
			if(isReceiveMessage) {
				switch (viewId) {
				case R.id.icon_left://单聊头像
					// recycleMemory nulls userDB, so it is recreated here before the lookup.
					if (userDB == null) {
						userDB = new UserDB(getApplicationContext());
					}
					
					// Contact info opens only if the sender is in the local user table, otherwise
					// the tap is ignored; this screen finishes after starting it.
					UserModel userModel = userDB.getUserModel(chatLogModel.getSenderID());
					if (userModel != null) {
						if(isReceiveMessage && chatLogModel != null){
							Intent intent = new Intent(ChatLogActivity.this, ChatUserContactInfoActivity.class);
							intent.putExtra("Chat_Key", "chat");
							intent.putExtra("userModel", userModel);
							startActivity(intent);
							ChatLogActivity.this.finish();
						}
					}
					
					break;
				case R.id.chatitem_file_left://文件
					// Only messages with send status 1 are opened: images go to the in-app
					// browser, other files to an external viewer through FileUtil.openFile with
					// the stored path.
					if(chatLogModel.getSendStatus() == 1) {
						String fileDiskPath = chatLogModel.getFilePath();//得到文件路径
				        boolean fileIsImage = FileUtil.checkFileIsImage(fileDiskPath);//判断是否为图片类型
				        if (fileIsImage) {
				        	fileDiskPath = fileDiskPath.substring(0, fileDiskPath.lastIndexOf("/")) + "/" + chatLogModel.getContentText();
				        	fileDiskPath = FilePathUtil.replaceToRecvOriDic(fileDiskPath);//用源图片替换掉文件路径
				        }
				        if(fileIsImage) {
				        	loadChatImageBrowerView(chatLogModel, positionIndex, isReceiveMessage);
				        } else {
				        	FileUtil.openFile(ChatLogActivity.this, fileDiskPath);
				        }
					}
					break;
				case R.id.chatitem_image_image_left://图片
					if(chatLogModel.getSendStatus() == 1) {
						if(isReceiveMessage) {
							loadChatImageBrowerView(chatLogModel, positionIndex, isReceiveMessage);
						}
					}
					break;
				default:
					break;
				}
			} else {
				switch (viewId) {
				case R.id.chatitem_file_right://文件
					if(!isReceiveMessage) {
						// For sent files the image test uses the message text as the file name,
						// not the stored path.
						if(FileUtil.checkFileIsImage(chatLogModel.getContentText())){
							loadChatImageBrowerView(chatLogModel, positionIndex, isReceiveMessage);
						} else{
							FileUtil.openFile(ChatLogActivity.this, chatLogModel.getFilePath());
						}
					}
					break;
				case R.id.chatitem_image_image_right://图片
					// Sent images open without a status check.
					loadChatImageBrowerView(chatLogModel, positionIndex, isReceiveMessage);
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * 完成图片浏览
	 * @param chatLogModel
	 * @param positionIndex
	 * @param isReceiveMessage
	 */
	private void loadChatImageBrowerView(ChatLogModel chatLogModel, int positionIndex, boolean isReceiveMessage){
		// With SDK_VERSION 10 or lower the file goes to an external app instead of the pager.
		if(LZImApplication.SDK_VERSION <=10) {//android 2.3.3及2.3.5版本以下用外置应用浏览图片
			String filepath = chatLogModel.getFilePath();
			FileUtil.openFile(this, filepath);
		} else {//android 2.3.3及2.3.5版本以上用app内置应用浏览图片
			if(chatImageBrowerModelArrayList == null){
				return;
			}
			ArrayList<String> chatImageBrowerUrlArrayList =  new ArrayList<String>();
			// One path is built per image on the current page, so the pager can swipe across all
			// of them.
			int urlArrayLength = chatImageBrowerModelArrayList.size();
			for(int i = 0; i < urlArrayLength; i ++){//获得聊天记录中的多张图片词条
				ChatLogModel theChatLogModel = chatImageBrowerModelArrayList.get(i);
				// The adapter row position is replaced by the clicked message's index in the image
				// list, matched by msgid; if no entry matches, the row position is passed
				// unchanged.
				if(theChatLogModel.msgid.equals(chatLogModel.msgid)) {
					positionIndex = i;
				}
				String contentText = theChatLogModel.getContentText();
				String filepath = theChatLogModel.getFilePath();
				/***原图大小后面加上_ori (为发送图片)***，拷贝时已处理*/	
				int sendFlag = (theChatLogModel.senderid.equals(currentUserID) ? 0 : 1);
				// The path is the stored file's directory plus the message text: stored
				// /a/b/thumb.jpg with text pic.jpg gives /a/b/pic.jpg. Each stored path must
				// contain a slash, or substring(0, -1) throws.
				filepath = filepath.substring(0, filepath.lastIndexOf("/")) + "/" + contentText;
				// Images sent by the current user map to the sent-originals directory; received
				// ones map only when send status is 1, otherwise the path stays as built.
				if(sendFlag == 0) {
					filepath = FilePathUtil.replaceToSendOriDic(filepath);
				} else if(theChatLogModel.sendstatus == 1){
					filepath = FilePathUtil.replaceToRecvOriDic(filepath);
				}
				chatImageBrowerUrlArrayList.add(filepath);
			}
			Intent intent = new Intent(this, ChatImageBrowerPagerActivity.class);
			intent.putExtra("image_urls", chatImageBrowerUrlArrayList);
			// image_index is a position in image_urls, not in the chat list.
			intent.putExtra("image_index", positionIndex);
			intent.putExtra("from_activityname", "chatactivity");
			startActivity(intent);
		}
    }
	
	/**
	 * 加载图片到浏览
	 */
	private void initChatImageBrowerData(){
		// A new list is built on each call; an entry needs a non-empty file path and message text,
		// and the image test runs on the text.
		if(chatImageBrowerModelArrayList != null) {
			chatImageBrowerModelArrayList.clear();
			chatImageBrowerModelArrayList = null;
		}
		chatImageBrowerModelArrayList = new ArrayList<ChatLogModel>();
		boolean fileIsImage = false;
		for (ChatLogModel chatLogModel : chatLogModels) {
			if(chatLogModel == null) {
				continue;
			}
			String contentText = chatLogModel.getContentText();
			String filepath = chatLogModel.getFilePath();
			if(!TextUtils.isEmpty(filepath) && !TextUtils.isEmpty(contentText)) {
				fileIsImage = FileUtil.checkFileIsImage(contentText);
				if(fileIsImage){//查看文件是否是图片类型的，
					chatImageBrowerModelArrayList.add(chatLogModel);
				}
			}
		}
	}
	
	/**
	 * 异步加载聊天消息
	 */
	private class LoadChatLogAsync extends LZAsyncTask<String, Void, Void> {
		/**
		 * Field initialisers run when the task is created on the main thread, so the query uses
		 * the database, dialog and page of that moment; later clicks, or recycleMemory nulling
		 * those fields, do not change it.
		 */
		private final ChatLogDB db = chatLogDB;
		private final String id = dialogID;
		private final int page = mCurrentPage;
		private LinkedList<ChatLogModel> loaded;

		@Override
		protected Void doInBackground(String... params) {
			//查询消息记录
			loaded = db.getChatLogsList(id, (page - 1) * 15, 15);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Any exception here, such as a null chatAdapter after recycleMemory, is caught and
			// ignored, and the rest of the update is skipped.
			try {
				// The whole list is replaced, and the image list is rebuilt from it before the
				// adapter receives it.
				chatLogModels = loaded;
				initChatImageBrowerData();
				chatAdapter.setChatLogModels(chatLogModels);
				// Scrolls to the last row; an empty page gives setSelection(-1).
				chatListView.setSelection(chatLogModels.size() - 1);
				L.d("ChatLogListActivity", "当前页为:  " + mCurrentPage);
				L.d("ChatLogListActivity", "共" + mMaxPages + " 页聊天记录");
			} catch (Exception e) {
				
			} finally{
				// Runs whether or not the update threw, and marks the task cancelled.
				this.cancel(true);
			}
		}
	}
	
	/**
	 * 删除消息
	 */
	private void deleteChatLog() {
		// Without a server connection nothing is sent and no result ever arrives.
		if(ImService.imSmack!=null){
			HashMap<String, Object> otherPara = new HashMap<String, Object>();
			otherPara.put("userid", currentUserID);
			// Both keys send the dialog ID as groupid; a key matching neither sends only userid.
			if(chatLogKey.equals("search_usermodel_chatLog")) {
				otherPara.put("groupid", dialogID);
			} else if(chatLogKey.equals("search_publicGroupModel_chatLog")) {
				otherPara.put("groupid", dialogID);
			}
			
			// The result is not returned here; it arrives later through the listener set in
			// registerIQListener.
			ImService.imSmack.sendLZIQToXmppServer(
					R.string.iq_lztype_lzchatlog, R.string.iq_lztype_lzchatlog_proce_deletechatlog, otherPara);
		}
		
	}
	
	/**
	 * Created along with the activity on the main thread, so its no-argument constructor binds it
	 * to the main Looper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLE_DELETE_CHATLOG_SUCCESS:
				// Locks on the cache object itself while evicting every cached chat text, which
				// holds entries from other conversations too.
				synchronized (LZImApplication.chatTextCharSequenceCache) {
					LZImApplication.chatTextCharSequenceCache.evictAll();
				}
				LZDataManager.isNeedRefreshMsgListView = true;
				// The adapter is only touched when rows exist.
				if (chatLogModels.size() > 0) {
					chatLogModels.clear();
					chatAdapter.setChatLogModels(chatLogModels);
					chatAdapter.notifyDataSetChanged();
				}
				history_firstx.setClickable(false);
				history_prex.setClickable(false);
				history_nextx.setClickable(false);
				history_lastx.setClickable(false);
				history_delx.setClickable(false);
				
				history_firstx.setImageResource(R.drawable.history_firstx_pressed);
				history_prex.setImageResource(R.drawable.history_prex_pressed);
				history_nextx.setImageResource(R.drawable.history_nextx_pressed);
				history_lastx.setImageResource(R.drawable.history_lastx_pressed);
				history_delx.setImageResource(R.drawable.history_delx_pressed);
				// With both counters at 0, loadChatLogPage refuses every later load, and the
				// labels read 0 and /0.
				mCurrentPage=0;
				mMaxPages =0;
				chatlog_record_text.setText("/" + mMaxPages);
				chatlog_record_edit.setText(""+mCurrentPage);
				break;

			default:
				break;
			}
		};
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().onActivityResume();
	}
	
	@Override
	protected void onDestroy() {
		// References are released before the framework teardown runs.
		recycleMemory();
		super.onDestroy();
	}
	
	/**
	 * 释放内存
	 */
	private void recycleMemory() {
		// BLOCKING_QUEUE and sHandler are static on LZAsyncTask, so this drops pending tasks and
		// posted results of every screen, not only this one's.
		LZAsyncTask.BLOCKING_QUEUE.clear();			//防止界面OOM，在退出界面时清空后台下载队列
		if(LZAsyncTask.sHandler!=null){
			LZAsyncTask.sHandler.removeCallbacksAndMessages(null);
		}
		// chatFaceCache is static as well, so the face cache is emptied for the whole app.
		LZImApplication.chatFaceCache.evictAll();	//防止界面OOM，在退出界面时清空生成表情集合缓存
		ExitAppliation.getInstance().removeActivity(this);
		LZImApplication.getInstance().removeNowTabActivity(this);
		
		//释放实例
		if(publicGroupModel!=null){
			publicGroupModel = null;
		}
		if(userModel!=null){
			userModel = null;
		}
		
		if(chatLogDB!=null){
			chatLogDB = null;
		}
		if(userDB!=null){
			userDB = null;
		}
		
		//置NULL
		if( !TextUtils.isEmpty(dialogID)){
			dialogID = null;
		}
		if( !TextUtils.isEmpty(chatLogKey)){
			chatLogKey = null;
		}
		if( !TextUtils.isEmpty(currentUserID)){
			currentUserID = null;
		}
		// Queued messages are removed first, so a delete result posted just before destroy is
		// never handled.
		if(handler!=null){
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		
		mCurrentPage=0;
		mMaxPages=0;
		if(chatLogModels!=null){
			chatLogModels.clear();
			chatLogModels=null;
		}
		if(chatImageBrowerModelArrayList!=null){
			chatImageBrowerModelArrayList.clear();
			chatImageBrowerModelArrayList=null;
		}
		
		//回收资源
		if(chatAdapter!=null){
			chatAdapter.setCustomOnItemClickListenerdForChat(null);
			chatAdapter = null;
		}
		
		if(chatListPullListView!=null){
			chatListPullListView.recycle();
			chatListPullListView = null;
		}
		
		if(chatListView!=null){
			chatListView.setOnScrollListener(null);
			chatListView.setAdapter(null);
			chatListView = null;
		}
		
		// The button fields must still be set here; they are nulled only after their listeners are
		// detached.
		chatlog_backbt.setOnClickListener(null);
		history_firstx.setOnClickListener(null);
		history_prex.setOnClickListener(null);
		history_nextx.setOnClickListener(null);
		history_lastx.setOnClickListener(null);
		history_delx.setOnClickListener(null);
		
		chatlog_record_edit=null;
		chatlog_record_text=null;
		chatlog_backbt=null;
		history_firstx=null;
		history_prex=null;
		history_nextx=null;
		history_lastx=null;
		history_delx=null;
		
		/**强制进行一次系统垃圾回收*/
		ImService.getLZIMServiceHandler().execute(new Runnable() {
			
			@Override
			public void run() {
				System.gc();
				L.d("ChatLogListActivity", "释放聊天记录窗口占用的内存");
			}
		});
	}
	
}
