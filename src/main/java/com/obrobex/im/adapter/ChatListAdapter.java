/*
 * Turns a LinkedList of ChatLogModel entries into chat rows. Each row inflates one layout with a
 * left side for other users' messages and a right side for the current user's. getView hides both
 * sides, then setTextView, setFileTypeView or setPictureTypeView reveal the parts that fit the
 * model's chattype and sendstatus. Whether a row shows its send time is fixed as models enter the
 * list, by resetIsShowSendTime or the add methods, which share preDateTime as the time of the last
 * stamped message. Clicks, long clicks and taps on a failed-send indicator are handed to listeners
 * the owner sets.
 */
package com.obrobex.im.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.bean.ChatLogModel;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.FileUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.util.LZPixelUtil;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.view.LZRecyclingImageView;
import com.obrobex.im.view.LZRecyclingTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.regex.Matcher;

import loadimage.ImageLoader;

/**
 * 聊天室列表适配器
 */
public class ChatListAdapter extends LZBaseAdapter {

	private static final String TAG = "ChatListAdapter";

	/**
	 * Held by reference, not copied: the add and clean methods change the caller's list, and
	 * setChatLogModels swaps it. It must not be null when the constructor or setChatLogModels
	 * runs, because both call size() on it through resetIsShowSendTime.
	 */
	private LinkedList<ChatLogModel> chatLogModels; // 要显示的消息对象

	/**
	 * 是否显示Log
	 */
	public boolean showChatLog = false;
	/**
	 * 是否显示图片类型消息的View
	 */
	public boolean showChatLogPictureTypeView = false;

	/**
	 * 是否重新加载聊天的表情
	 */
	public boolean showChatLog_Face = false;

	/**
	 * 聊天表情图像的宽度
	 */
	public int faceWidth;
	/**
	 * 聊天表情图像的高度
	 */
	public int faceHeight;

	/**
	 * 文件类型图片的尺寸
	 */
	private int fileType_ImageSize;

	/**
	 * 聊天信息发送时间的前一个条信息的时间
	 */
	private Date preDateTime;

	/** 初始化低内存消耗的参数 **/
	private BitmapFactory.Options options = new BitmapFactory.Options();
	/**
	 * 发送失败时进度条被点击的监听器
	 */
	private ProgressBarOnClickListener progressBarOnClickListener;
	/**
	 * 聊天项目长按事件监听器
	 */
	private ChatItemViewOnLongClickListener mChatItemViewOnLongClickListener;

	/**
	 * 监听器 当聊天项目被点击时，触发该监听器
	 */
	private CustomOnItemClickListenerdForChat mOnItemClickListener;



	/**
	 * Read once in the constructor from the chat_isshowusername string resource; getView compares
	 * it with "1" for every row to decide whether a received message may show the sender's name.
	 */
	private String chatIsShowUserName;
	/**
	 * Application context, used to read the name resource and as the context of every ImageSpan
	 * built for a face.
	 */
	private Context applicationContext;
	/**
	 * Application-level Resources: dimensions and face bitmaps are read from it, and
	 * setFileTypeViewLeft writes a locale into its configuration, which then applies to later
	 * lookups through this same object.
	 */
	private Resources mResources;
	/**
	 * 当前应用的多语言设置
	 */
	private int languageType;
	/**
	 * IM自身的缓存文件类
	 */
	private LZSharePreferenceUtil mSpUtil;

	/**
	 * 清空当前adapter的Data值
	 */
	public void cleanChatAdapterData() {
		// Dropping preDateTime makes the next message added through addChatLogModel or the array
		// methods show its send time, as if it were the first one.
		if (preDateTime != null) {
			
			preDateTime = null;
		}

		// removeCallbacksAndMessages(null) removes every pending callback and message posted to
		// this handler, so no queued work for it runs after the clear.
		if(UserHeadIconDownLoadHandler != null){
			UserHeadIconDownLoadHandler.removeCallbacksAndMessages(null);
		}

	}

	@Override
	public int getCount() {
		// A null list gives zero rows here instead of an exception.
		return chatLogModels != null ? chatLogModels.size() : 0;
	}


	/**
	 * @param chatLogModels
	 * @param spUtil
	 */
	public ChatListAdapter(LinkedList<ChatLogModel> chatLogModels,
						   LZSharePreferenceUtil spUtil) {
		// The list must be non-null, since resetIsShowSendTime below calls size() on it.
		this.chatLogModels = chatLogModels;

		mSpUtil = spUtil;
		// The language setting is read once; setFileTypeViewLeft uses this copy, so a later change
		// to the preference is not seen by this adapter.
		languageType = spUtil.getLZIMLanguage();

		// Runs before any row is drawn so every model already in the list has its isShowSendTime
		// flag decided; it needs chatLogModels assigned just above.
		resetIsShowSendTime();

		applicationContext = LZImApplication.getInstance()
				.getApplicationContext();
		chatIsShowUserName = applicationContext
				.getString(R.string.chat_isshowusername);

		mResources = LZImApplication.getInstance().getResources();

		// Face sizes in pixels as getDimension returns them, truncated to int; setTextView passes
		// these values through LZPixelUtil.sp2px before faces are scaled.
		faceWidth = (int) LZImApplication.getInstance()
				.getResources()
				.getDimension(R.dimen.chat_chatitem_chatface_width);
		faceHeight = (int) LZImApplication.getInstance()
				.getResources()
				.getDimension(R.dimen.chat_chatitem_chatface_height);

		// Used as both target width and height, through LZPixelUtil.dp2px, when file thumbnails
		// are loaded.
		fileType_ImageSize = (int) LZImApplication.getInstance()
				.getResources()
				.getDimension(
						R.dimen.chat_chatitem_fileView_fileicon_size);

		// These options are reused for every face bitmap decoded in
		// convertNormalStringToSpannableString, with ALPHA_8 set as the preferred bitmap config
		// for those decodes.
		options.inPreferredConfig = Bitmap.Config.ALPHA_8;
	}

	@Override
	public Object getItem(int position) {
		// Throws IndexOutOfBoundsException for a position outside the list; LinkedList.get walks
		// the list, so the cost grows with the position.
		return chatLogModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an id is tied to a place in the list, not to a
		// message.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 将要显示的信息
		ViewHolder holdView;
		// A row is inflated with a null parent only when none is offered for reuse; otherwise the
		// ViewHolder kept in the tag is reused, so any view state set below may carry over from
		// the message the row last showed.
		if (convertView == null) {
			convertView = LZImApplication
					.getLayoutInflater()
					.inflate(R.layout.chat_item_view, null);
			holdView = new ViewHolder(convertView);
			convertView.setTag(holdView);
		} else {
			holdView = (ViewHolder) convertView.getTag();
		}

		boolean isSysShowUserName;

		// isSysShowUserName is true unless the resource is exactly "1"; with the condition below,
		// a sender name is therefore shown only when the resource is "1", msgtype is not "chat",
		// and the message was received.
		if (chatIsShowUserName.equals("1"))
			isSysShowUserName = false;
		else
			isSysShowUserName = true;


		// 以chatLogModel变量来存储选中的ChatLogModel
		final ChatLogModel chatLogModel = chatLogModels.get(position);

		// 待发送的消息类型
		final String msgType = chatLogModel.msgtype;

		// 判断该消息式接收到的 还是发送的 senderid 如果是发送的消息 则
		// isReceiveMessage=false 是接收到的消息 isReceiveMessage=true
		final boolean isReceiveMessage = chatLogModel.senderid
				.equals(mSpUtil.getCurrentUserID()) ? false
				: true;

		// 一旦为接收到的消息 则将子项目 userName绑定的内容设置成该ChatLogModel的sender
		if (isSysShowUserName || msgType.equals("chat") || !isReceiveMessage) {
			// 不显示用户名称
			holdView.chatItemUserNameLeft
					.setVisibility(View.GONE);
		} else// 显示头用户名称
		{
			holdView.chatItemUserNameLeft
					.setVisibility(View.VISIBLE);

			holdView.chatItemUserNameLeft
					.setText(chatLogModel.sender);
		}

		// 聊天时 接收到的消息是接收方的 发送出的消息是发送方的
		holdView.chatItemViewLeft.setVisibility(View.GONE);
		// Both sides start hidden on every bind because a reused row may still show the other
		// side; the helpers below make visible only the side they fill.
		holdView.chatItemViewRight
				.setVisibility(View.GONE);

		// Only OutOfMemoryError is caught, so when bitmap work runs out of memory the row is
		// returned with whatever was set before the error, while other exceptions still propagate
		// to the caller.
		try {

			// With showChatLog false nothing else is bound and the row is returned with both sides
			// hidden.
			if (showChatLog) {

				// Only one of these two ids is filled, depending on direction; the other stays
				// empty.
				String senderID = "";
				String reseverID = "";

				//头像用户
				if (isReceiveMessage)
				{
					// 聊天接收方
					senderID = chatLogModel.senderid;

					// 聊天接收方头像显示
					holdView.headLeft.setTag(senderID);
					// The head view's tag is set to the user id just before the load, so a reused
					// head view carries the id of the user it was last asked to show.
					ImageOperateBll.getInstance()
							.loadUserHeadIcon(senderID,
									holdView.headLeft, 100, 100);

				} else {
					// 聊天发送方
					reseverID = mSpUtil.getCurrentUserID();

					// 聊天发送方头像显示
					holdView.headRight.setTag(reseverID);
					// Sent messages always show the current user's icon on the right, requested at
					// 100 by 100 like the received side.
					ImageOperateBll.getInstance()
							.loadUserHeadIcon(reseverID,
									holdView.headRight, 100, 100);
				}

				// 消息类型
				String chatType = chatLogModel.chattype;
				// Text rows go to setTextView; an exception thrown there is swallowed so the row
				// still gets its time labels and head listener below.
				if (chatType.equals("txt")) {
					try {
						if (isReceiveMessage)
							setTextView(holdView, chatLogModel, senderID,
									isReceiveMessage, chatType, position);
						else
							setTextView(holdView, chatLogModel, reseverID,
									isReceiveMessage, chatType, position);
					} catch (Exception e) {
						// 文本消息显示异常时忽略
					}
				}

				// file and folder share the file layout; image rows are built only when
				// showChatLogPictureTypeView is also true, otherwise no content helper runs for an
				// image message.
				if (chatType.equals("file") || chatType.equals("folder"))// 文件项目
				{
					setFileTypeView(position, holdView, chatLogModel,
							isReceiveMessage);
				} else if (chatType.equals("image")
						&& showChatLogPictureTypeView) {
					setPictureTypeView(position, holdView, chatLogModel,
							isReceiveMessage, chatType);
				}

				// Both time labels are hidden first so a reused row drops an old timestamp; only
				// this message's side gets the formatted sendtime, and only when isShowSendTime
				// was set by resetIsShowSendTime or an add method.
				holdView.timeLeft.setVisibility(View.GONE);
				holdView.timeRight.setVisibility(View.GONE);

				if (chatLogModel.isShowSendTime) {
					// 消息发送时间
					if (isReceiveMessage) {
						holdView.chatItemViewLeft
								.setVisibility(View.VISIBLE);

						holdView.timeLeft
								.setText(LZDateUtil
										.date2Str(chatLogModel.sendtime));
						holdView.timeLeft
								.setVisibility(View.VISIBLE);

					} else {
						holdView.chatItemViewRight
								.setVisibility(View.VISIBLE);
						holdView.timeRight
								.setText(LZDateUtil
										.date2Str(chatLogModel.sendtime));
						holdView.timeRight
								.setVisibility(View.VISIBLE);
					}
				}

				final ChatLogModel finalChatLogModel = chatLogModel;

				//如果是接收到的消息 绑定头像的点击事件
				if (isReceiveMessage) {
					// Only received messages get a head click listener; it passes the position,
					// the left head view, the direction and the model, and mOnItemClickListener is
					// checked at click time, so a listener set later still receives it.
					holdView.chatItemViewLeft
							.setVisibility(View.VISIBLE);
					final ImageView finalUserHeadIcon = holdView.headLeft;
					final boolean finalIsRecevieMessage = isReceiveMessage;
					holdView.headLeft
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									L.d(TAG,
											"------"
													+ finalChatLogModel
															.getContentText());
									if (mOnItemClickListener != null)
										mOnItemClickListener
												.onItemClick(
														position,
														finalUserHeadIcon,
														finalIsRecevieMessage,
														finalChatLogModel);
								}
							});
				}
			}
		} catch (OutOfMemoryError e) {
			// 内存不足时忽略
		} // catch End

		return convertView;
	}

	/**
	 * 设置最新的ChatLogModel列表
	 * 
	 * @param chatLogModels
	 */
	public void setChatLogModels(LinkedList<ChatLogModel> chatLogModels) {
		// Replaces the list by reference and recomputes the time flags over it; preDateTime ends
		// as the time of the last stamped model, so later add calls continue from there. An empty
		// list leaves preDateTime unchanged.
		this.chatLogModels = chatLogModels;
		resetIsShowSendTime();

		// 通知视图加载数据
		notifyDataSetChanged();
	}

	/**
	 * Returns the live list, not a copy; changes made through it bypass the time-flag rule and are
	 * not announced to the view.
	 */
	public LinkedList<ChatLogModel> getChatLogModels() {
		return chatLogModels;
	}

	/**
	 * 清空ChatLogModel列表信息
	 */
	public void cleanChatLogModels() {
		// 如果当前的ChatLogMoels不为空时
		if (chatLogModels.size() > 0) {
			// 首先清空队列，并通知视图加载数据
			chatLogModels.clear();
			// The refresh is skipped when the list was already empty; preDateTime is not reset
			// here, so only cleanChatAdapterData makes the next message show its time again.
			notifyDataSetChanged();
		}
	}

	/**
	 * 往ChatLogModels中插入一个ChatLogModel值
	 * 
	 * @param chatLogModel
	 */
	public void addChatLogModel(ChatLogModel chatLogModel) {
		// 当chatLogModels列表不为空，且要加入的ChatLogModel也不为空时，有效添加ChatLogModel
		if (chatLogModels != null && chatLogModel != null) {
			// 当前记录的信息的发送时间是否要显示
			if (preDateTime == null) {
				// Example: with preDateTime null, a message at minute 0 is stamped and becomes the
				// reference; one at minute 2 stays unstamped if getDiffMinute reports 2, and one
				// at minute 4 is stamped because the gap is taken against minute 0, not minute 2.
				chatLogModel.setIsShowSendTime(true);
				preDateTime = chatLogModel.getSendTime();
			} else if (preDateTime != null) {
				// 消息发送时间间隔达到3分钟时显示时间
				if (LZDateUtil.getDiffMinute(chatLogModel.getSendTime(),
						preDateTime) >= 3) {
					// The gap is always measured from the last stamped message, so with
					// getDiffMinute reporting elapsed minutes, messages arriving one minute apart
					// get a stamp every third minute.
					chatLogModel.setIsShowSendTime(true);
					preDateTime = chatLogModel.getSendTime();
				}
			}

			// Appended at the end; a null model or a null list makes the whole call a no-op, with
			// no refresh.
			chatLogModels.add(chatLogModel);
			// 通知视图加载数据
			notifyDataSetChanged();
		}
	}

	/**
	 * 往ChatLogModels中插入ChatLogModel列表值
	 * 
	 * @param chatLogModelArray
	 */
	public void addChatLogModelWithArray(ChatLogModel[] chatLogModelArray) {
		// 当chatLogModels列表不为空，且ChatLogModel数组既不为空时，有效添加ChatLogModel
		if (chatLogModels != null && chatLogModelArray.length != 0) {
			// A null array throws from the length check above; an empty array does nothing.
			ChatLogModel chatLogModel;
			int chatLogModelArrayLength = chatLogModelArray.length;
			// 遍历ChatLogMode对象列表从而插入
			for (int i = 0; i < chatLogModelArrayLength; i++) {
				// 取出数组中的每一个ChatLogModel对象 如果chatLogModel对象不为空 则有效的添加
				chatLogModel = chatLogModelArray[i];
				// Null entries are skipped and leave preDateTime as it was.
				if (chatLogModel != null) // ChatLogModel对象不为空时
				{
					// 当前记录的信息的发送时间是否要显示
					if (preDateTime == null) {
						chatLogModel.setIsShowSendTime(true);
						preDateTime = chatLogModel.getSendTime();
					} else if (preDateTime != null) {
						// 消息发送时间间隔达到3分钟时显示时间
						if (LZDateUtil.getDiffMinute(
								chatLogModel.getSendTime(), preDateTime) >= 3) {
							chatLogModel.setIsShowSendTime(true);
							preDateTime = chatLogModel.getSendTime();
						}
					}

					// Unlike addChatLogModel, neither this method nor the ArrayList variant calls
					// notifyDataSetChanged, so the rows refresh only when the caller notifies the
					// adapter.
					chatLogModels.add(chatLogModel);
				}
			}// 遍历完毕的
		}
	}

	/**
	 * 往ChatLogModels中插入ChatLogModel列表值
	 * 
	 * @param chatLogModelArrayList
	 *            arrayList类型的 ChatLogModel
	 */
	public void addChatLogModelWithArrayList(
			ArrayList<ChatLogModel> chatLogModelArrayList) {
		// 当chatLogModels列表不为空，且ChatLogModel数组既不为空时，有效添加ChatLogModel
		if (chatLogModels != null && chatLogModelArrayList.size() != 0) {
			ChatLogModel chatLogModel;
			// The size is read once before the loop, so the list passed in must not change while
			// it is copied; a null list throws from size() in the check above.
			int chatLogModelArraySize = chatLogModelArrayList.size();
			// 遍历ChatLogMode对象列表从而插入
			for (int i = 0; i < chatLogModelArraySize; i++) {
				// 取出列表中的每一个ChatLogModel对象 如果chatLogModel对象不为空 则有效的添加
				chatLogModel = chatLogModelArrayList.get(i);
				// Same stamping rule as addChatLogModel, continuing from the preDateTime left by
				// earlier calls.
				if (chatLogModel != null) // ChatLogModel对象不为空时
				{
					// 当前记录的信息的发送时间是否要显示
					if (preDateTime == null) {
						chatLogModel.setIsShowSendTime(true);
						preDateTime = chatLogModel.getSendTime();
					} else if (preDateTime != null) {
						// 消息发送时间间隔达到3分钟时显示时间
						if (LZDateUtil.getDiffMinute(
								chatLogModel.getSendTime(), preDateTime) >= 3) {
							chatLogModel.setIsShowSendTime(true);
							preDateTime = chatLogModel.getSendTime();
						}
					}

					chatLogModels.add(chatLogModel);
				}
			}// 遍历完毕的
		}
	}

	/**
	 * 将一般的String属性的字符串转换成SpannableString属性字符串
	 * 
	 * @param isRecevieMsg
	 *            是否是接收信息
	 * @param message
	 *            要转换的字符串
	 * @param faceWidth
	 *            表情的宽度
	 * @param faceHeight
	 *            表情的高度
	 * @return
	 */
	public CharSequence convertNormalStringToSpannableString(
			boolean isRecevieMsg, String message, int faceWidth, int faceHeight) {
		// Both branches call ChangeIndexToText in the same way, so direction does not change the
		// result.
		String hackTxt = "";
		// 将消息中的表情索引转换为表情文本
		if (isRecevieMsg)
			hackTxt = LZImApplication.getInstance().ChangeIndexToText(
					message);
		else
			hackTxt = LZImApplication.getInstance().ChangeIndexToText(
					message);
		// A converted text that starts with "[" and ends with "]" gets one trailing space before
		// any span is applied.
		if (hackTxt.startsWith("[") && hackTxt.endsWith("]")) {
			hackTxt = hackTxt + " ";
		}
		SpannableString value = SpannableString.valueOf(hackTxt);

		// Each regex match is a candidate face code; matches of 8 or more characters, or text not
		// found in mFaceMap, stay plain text.
		Matcher localMatcher = LZImApplication.EMOTION_URL.matcher(value);
		while (localMatcher.find()) {
			String textValue = localMatcher.group(0);
			int start = localMatcher.start();
			int end = localMatcher.end();

			//如果在存储的表情中 存在获取到的表情字符的话
			if ((end - start < 8) && (LZImApplication.mFaceMap.containsKey(textValue))) {
				//如果从聊天表情缓存中获取到指定的表情存储的bitmap 的话 d直接将将bitmap添加到imageSpan中
				if (LZImApplication.chatFaceCache.get(textValue) != null) {
					// Cache hit: the stored bitmap is reused as it is, so its size is whatever
					// faceWidth and faceHeight were at the call that first decoded this code.
					ImageSpan localImageSpan = new ImageSpan(
							applicationContext,
							LZImApplication.chatFaceCache.get(textValue));
					value.setSpan(localImageSpan, start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				else//其次将bitmap添加到imageSpan中,并且将该bitmap存储在缓存中
				{
					// Cache miss: the resource id from mFaceMap is decoded with the shared
					// options, scaled with filtering to faceWidth by faceHeight pixels, and stored
					// in the application-wide chatFaceCache under the face text.
					LZImApplication.chatFaceCache.put(
							textValue,
							Bitmap.createScaledBitmap(BitmapFactory
									.decodeResource(
											mResources,
											LZImApplication.mFaceMap.get(textValue),
											options), faceWidth, faceHeight,
									true));

					ImageSpan localImageSpan = new ImageSpan(applicationContext,
							LZImApplication.chatFaceCache.get(textValue));
					value.setSpan(localImageSpan, start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps each face span from growing over text inserted at its
		// edges.
		return value;
	}

	/**
	 * 显示文本信息内容
	 * 
	 * @param holdView
	 * @param chatLogModel
	 * @param senderID
	 *            发送者ID
	 * @param isRecevieMsg
	 * @param chatType
	 * @param position
	 */
	private void setTextView(final ViewHolder holdView,
			final ChatLogModel chatLogModel, final String senderID,
			boolean isRecevieMsg, String chatType, int position) {
		// Text rows hide both file layouts first, because a reused row may have shown a file.
		holdView.fileLayoutLeft.setVisibility(View.GONE);
		holdView.fileLayoutRight.setVisibility(View.GONE);

		//如果是接收方发来的消息
		if (isRecevieMsg) {
			holdView.progressBarCircleLeft.setVisibility(View.GONE);
			holdView.chatItemViewLeft.setVisibility(View.VISIBLE);
			holdView.textMsgLeft.setVisibility(View.VISIBLE);
			holdView.textMsgRight.setVisibility(View.GONE);
			holdView.imageLayoutLeft.setVisibility(View.GONE);
			// Converted text is cached per message id in an application-wide cache, so spans are
			// built once per id; if a message's contenttext changes while its id stays, its cache
			// entry must be removed for the new text to show.
			CharSequence textContent = LZImApplication.chatTextCharSequenceCache
					.get(chatLogModel.getMsgID());
			if (textContent != null)
				holdView.textMsgLeft.setText(textContent);
			else {
				// Face size is passed through LZPixelUtil.sp2px with the view's context; for face
				// codes already in chatFaceCache this size has no effect.
				textContent = convertNormalStringToSpannableString(
						isRecevieMsg,
						chatLogModel.contenttext,
						LZPixelUtil.sp2px(faceWidth,
								holdView.textMsgLeft.getContext()),
						LZPixelUtil.sp2px(faceHeight,
								holdView.textMsgLeft.getContext()));
				LZImApplication.chatTextCharSequenceCache.put(
						chatLogModel.getMsgID(), textContent);

				holdView.textMsgLeft.setText(textContent);

			}
		} else {
			holdView.chatItemViewRight.setVisibility(View.VISIBLE);
			holdView.textMsgLeft.setVisibility(View.GONE);
			holdView.textMsgRight.setVisibility(View.VISIBLE);
			holdView.imageLayoutRight.setVisibility(View.GONE);
			holdView.textMsgRight.setText("");

			CharSequence textContent = LZImApplication.chatTextCharSequenceCache
					.get(chatLogModel.getMsgID());
			if (textContent != null)
				holdView.textMsgRight.setText(textContent);
			else {
				textContent = convertNormalStringToSpannableString(
						isRecevieMsg,
						chatLogModel.contenttext,
						LZPixelUtil.sp2px(faceWidth,
								holdView.textMsgLeft.getContext()),
						LZPixelUtil.sp2px(faceHeight,
								holdView.textMsgLeft.getContext()));

				LZImApplication.chatTextCharSequenceCache.put(
						chatLogModel.getMsgID(), textContent);
				holdView.textMsgRight.setText(textContent);
			}
		}

		// Only sent messages show a status indicator: 0 is sending, 1 sent, 2 failed, and any
		// other value leaves the right bar as the reused row had it.
		int sendStatus = chatLogModel.sendstatus;

		// 聊天信息的发送状态
		if (!isRecevieMsg){
			switch (sendStatus) {
				case 0:// 发送中
					// While sending, the bar is resized to the sending size and given the
					// application-wide chatMsgSenddingDrawable, after the current indeterminate
					// drawable's bounds are copied onto it so the swap keeps the same drawing
					// area. Being one shared Drawable, its bounds are rewritten by every row bound
					// in this state.
					holdView.progressBarCircleRight
							.setVisibility(View.VISIBLE);

					// 当发送方的状态是 正在发送的时候，调整进度条的尺寸
					ViewGroup.LayoutParams params = holdView.progressBarCircleRight
							.getLayoutParams();
					params.width = (int) mResources
							.getDimension(R.dimen.chat_chatitem_progressbar_sending_msg_size);
					params.height = (int) mResources
							.getDimension(R.dimen.chat_chatitem_progressbar_sending_msg_size);
					holdView.progressBarCircleRight.setLayoutParams(params);

					// 重新加载正在发送状态的动画图片
					LZImApplication.chatMsgSenddingDrawable.setBounds(holdView.progressBarCircleRight
							.getIndeterminateDrawable().getBounds());
					holdView.progressBarCircleRight
							.setIndeterminateDrawable(LZImApplication.chatMsgSenddingDrawable);
					break;
				case 1:// 发送成功
					// INVISIBLE hides the bar but keeps its space in the layout.
					holdView.progressBarCircleRight
							.setVisibility(View.INVISIBLE);
					break;
				case 2:// 发送失败
					// A failed send uses separate width and height dimensions and a freshly loaded
					// chat_send_fail drawable, given the current drawable's bounds.
					holdView.progressBarCircleRight
							.setVisibility(View.VISIBLE);

					// 当发送方的状态是 发送失败的时候，调整进度条的尺寸
					ViewGroup.LayoutParams sendFailedParams = holdView.progressBarCircleRight
							.getLayoutParams();
					sendFailedParams.width = (int) mResources
							.getDimension(R.dimen.chat_chatitem_progressbar_width);
					sendFailedParams.height = (int) mResources
							.getDimension(R.dimen.chat_chatitem_progressbar_height);
					holdView.progressBarCircleRight
							.setLayoutParams(sendFailedParams);

					// 加载发送失败状态的图片
					Drawable dSendFailed = holdView.progressBarCircleRight
							.getResources().getDrawable(
									R.drawable.chat_send_fail);
					dSendFailed.setBounds(holdView.progressBarCircleRight
							.getIndeterminateDrawable().getBounds());
					holdView.progressBarCircleRight
							.setIndeterminateDrawable(dSendFailed);

					break;
				default:
					break;
			}// end swtich

			// Only a failed send gets the retry listener; it hands the bar, the direction flag and
			// the model to progressBarOnClickListener, looked up at click time.
			if (sendStatus == 2) // 当发送状态为 发送失败的时候，赋与 holdView.progressBarCircleRight 一个监听
			{
				final ProgressBar finalProgressBar = holdView.progressBarCircleRight;
				holdView.progressBarCircleRight
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (progressBarOnClickListener != null)
									progressBarOnClickListener
											.onClickListener(
													finalProgressBar,
													isRecevieMsg,
													chatLogModel);
							}
						});
			}
		}// 普通文本消息显示状态结束 end

		// 赋与holdView.textMsgLeft 一个长按的处理事件
		holdView.textMsgLeft
				.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Both text views get a long-click listener on every text row; they pass
						// null as the view and return false, so the long click is not consumed and
						// other long-click handling on the view can still run.
						if (mChatItemViewOnLongClickListener != null)
							mChatItemViewOnLongClickListener
									.onLongClick(null, chatLogModel);
						return false;
					}
				});

		holdView.textMsgRight
				.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (mChatItemViewOnLongClickListener != null)
							mChatItemViewOnLongClickListener
									.onLongClick(null, chatLogModel);
						return false;
					}
				});

	}

	/**
	 * 设置左侧 消息发送时为 文件类型时 的View类型
	 * 
	 * @param position
	 * @param holdView
	 * @param chatLogModel
	 * @param isReceiveMessage
	 */
	private void setFileTypeViewLeft(int position, final ViewHolder holdView,
			final ChatLogModel chatLogModel, final boolean isReceiveMessage) {
		// Only setFileTypeView calls this, and only for received messages, so isReceiveMessage is
		// always true here.
		holdView.chatItemViewLeft.setVisibility(View.VISIBLE);
		holdView.fileLayoutLeft.setVisibility(View.VISIBLE);
		holdView.fileImageViewLeft.setVisibility(View.VISIBLE);
		holdView.fileStateLeft.setVisibility(View.VISIBLE);

		// Both circular bars are hidden; received files report their state through fileStateLeft
		// instead.
		holdView.progressBarCircleRight.setVisibility(View.GONE);
		holdView.progressBarCircleLeft.setVisibility(View.GONE);

		String filePath = chatLogModel.filepath;
		String fileName = chatLogModel.contenttext;
		int sendStatus = chatLogModel.sendstatus;

		L.d(TAG, "-------------------" + fileName);
		// 是否是图片
		boolean fileIsImage = FileUtil.checkFileIsImage(fileName);

		holdView.fileNameLeft.setEllipsize(TextUtils.TruncateAt.END);
		// The name view's width is set in ems to the name's character count, with end ellipsizing
		// for names that still do not fit.
		holdView.fileNameLeft.setEms(fileName.length());
		holdView.fileNameLeft.setText(fileName);
		// content must hold the file size as a decimal long; otherwise Long.parseLong throws
		// NumberFormatException, which getView does not catch.
		holdView.fileSizeLeft.setText(FileUtil.changeLongToFileSize(Long
				.parseLong(chatLogModel.content)));
		// 初始化文件TypeView的状态为空字符
		holdView.fileStateLeft.setText("");
		// 设置文件的缩略图
		if (fileIsImage) {
			// For image files the thumbnail follows sendstatus: -1 and 0 show the
			// morefunctionImage placeholder, 1 loads filePath at the file icon size with
			// chat_images_default as the default resource, 2 shows chat_images_failed, and other
			// values leave the reused image.
			switch (sendStatus) {
				case -1:
					holdView.fileImageViewLeft
							.setImageDrawable(LZImApplication.morefunctionImage);
					break;
				case 0:
					holdView.fileImageViewLeft
							.setImageDrawable(LZImApplication.morefunctionImage);
					break;
				case 1:
					holdView.fileProgressLeft.setVisibility(View.GONE);
					holdView.fileImageViewLeft
							.setScaleType(ImageView.ScaleType.CENTER_CROP);
					ImageLoader.getInstance().loadImage(
							filePath,
							holdView.fileImageViewLeft,
							LZPixelUtil.dp2px(fileType_ImageSize),
							LZPixelUtil.dp2px(fileType_ImageSize),
							R.drawable.chat_images_default);
					break;
				case 2:
					holdView.fileImageViewLeft
							.setImageResource(R.drawable.chat_images_failed);
					break;
				default:
					break;
			}
		} else {
			// Other files get an icon FileUtil picks from the name, fitted inside the view.
			FileUtil.setFileIcon(holdView.fileImageViewLeft, fileName);
			holdView.fileImageViewLeft.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// 设置文件的下载进度
		if (!isReceiveMessage) {
		}// 发送消息的文件类型 不加以处理
		else {
			// languageType 1 picks English and 2 Chinese; any other value keeps Chinese and sets
			// no state text. Both branches set the same strings: -1 chat_file_state_nodown, 1
			// downfinish, 2 downfail, while 0 leaves the state empty.
			Locale locale = Locale.CHINESE;
			switch (languageType)
			{
				case 1:
					locale = Locale.ENGLISH;
					switch (sendStatus) {
						case -1:
							holdView.fileProgressLeft
									.setVisibility(View.GONE);
							holdView.fileStateLeft
									.setText(R.string.chat_file_state_nodown);
							break;
						case 1:
							holdView.fileProgressLeft
									.setVisibility(View.GONE);
							holdView.fileStateLeft
									.setText(R.string.chat_file_state_downfinish);
							break;
						case 2:
							holdView.fileProgressLeft
									.setVisibility(View.GONE);
							holdView.fileStateLeft
									.setText(R.string.chat_file_state_downfail);
							break;
						default:
							break;
					}// end switch
					break;
				case 2:
					locale = Locale.CHINESE;
					switch (sendStatus) {
						case -1:
							holdView.fileProgressLeft
									.setVisibility(View.GONE);
							holdView.fileStateLeft
									.setText(R.string.chat_file_state_nodown);
							break;
						case 1:
							holdView.fileProgressLeft
									.setVisibility(View.GONE);
							holdView.fileStateLeft
									.setText(R.string.chat_file_state_downfinish);
							break;
						case 2:
							holdView.fileProgressLeft
									.setVisibility(View.GONE);
							holdView.fileStateLeft
									.setText(R.string.chat_file_state_downfail);
							break;
						default:
							break;
					}// end switch
					break;
			}// end switch
			// The chosen locale is written into the configuration of the application Resources
			// held in mResources, after the state text above was already set; updateConfiguration
			// affects lookups made through that Resources object from then on.
			Configuration config = mResources.getConfiguration();
			config.locale = locale;
			mResources.updateConfiguration(config,
					mResources.getDisplayMetrics());
		}
		final RelativeLayout fileLayout = holdView.fileLayoutLeft;
		// 文件类项目长按事件
		holdView.fileLayoutLeft
				.setOnLongClickListener(new View.OnLongClickListener() {
					// Returning true consumes the press only when a listener is set, so with a
					// listener the layout's click handler does not also fire for that long press.
					@Override
					public boolean onLongClick(View v) {
						if (mChatItemViewOnLongClickListener != null) {
							mChatItemViewOnLongClickListener.onLongClick(
									fileLayout, chatLogModel);
							return true;
						}
						return false;
					}
				});
		// 文件类项目点击事件
		holdView.fileLayoutLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A click reports the position, the file layout, the direction and the model.
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(position, fileLayout,
							isReceiveMessage, chatLogModel);
				}
			}
		});
	}

	/**
	 * 设置右侧 消息发送时为 文件类型时 的ViewHolder类型
	 * 
	 * @param position
	 * @param holdView
	 * @param chatLogModel
	 * @param isReceiveMessage
	 */
	private void setFileTypeViewRight(int position, final ViewHolder holdView,
			final ChatLogModel chatLogModel, final boolean isReceiveMessage) {
		// Only setFileTypeView calls this, and only for sent messages, so isReceiveMessage is
		// always false here and both the thumbnail load and the status block below run.
		holdView.chatItemViewLeft.setVisibility(View.GONE);
		holdView.chatItemViewRight.setVisibility(View.VISIBLE);
		holdView.fileLayoutRight.setVisibility(View.VISIBLE);

		holdView.progressBarCircleRight.setVisibility(View.GONE);
		holdView.fileProgressRight.setVisibility(View.GONE);

		String filePath = chatLogModel.filepath;
		String fileName = chatLogModel.contenttext;
		int sendStatus = chatLogModel.sendstatus;

		holdView.progressBarCircleRight.setVisibility(View.GONE);

		L.d(TAG, "-------------------" + fileName);
		// 是否是图片
		boolean fileIsImage = FileUtil.checkFileIsImage(fileName);

		holdView.fileNameRight.setEllipsize(TextUtils.TruncateAt.END);
		holdView.fileNameRight.setEms(fileName.length());
		holdView.fileNameRight.setText(fileName);
		// Same rule as the left side: content must parse as a long.
		holdView.fileSizeRight.setText(FileUtil.changeLongToFileSize(Long
				.parseLong(chatLogModel.content)));
		// 初始化文件TypeView的状态为空字符
		holdView.fileStateRight.setText("");
		// 设置文件的缩略图
		if (fileIsImage) {
			if (!isReceiveMessage) {
				holdView.fileImageViewRight
						.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ImageLoader.getInstance().loadImage(filePath,
						holdView.fileImageViewRight,
						LZPixelUtil.dp2px(fileType_ImageSize),
						LZPixelUtil.dp2px(fileType_ImageSize),
						R.drawable.chat_images_default);
			}
		} else {
			FileUtil.setFileIcon(holdView.fileImageViewRight, fileName);
			holdView.fileImageViewRight.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// 设置文件的发送进度
		if (!isReceiveMessage)// 发送出的消息类型
		{
			L.d(TAG, "显示文件的发送状态");
			// The state label is shown and set for statuses 0 to 2; any other value leaves it
			// empty from the reset above.
			holdView.fileStateRight.setVisibility(View.VISIBLE);
			switch (sendStatus) {
				case 0:// 发送中
					holdView.progressBarCircleRight
							.setVisibility(View.VISIBLE);

					// 当发送方的状态是 正在发送的时候，重新绑定正在发送的动画图片

					LZImApplication.chatMsgSenddingDrawable
							.setBounds(holdView.progressBarCircleRight
									.getIndeterminateDrawable().getBounds());

					ViewGroup.LayoutParams params = holdView.progressBarCircleRight
							.getLayoutParams();
					params.width = (int) mResources
							.getDimension(R.dimen.chat_chatitem_progressbar_sending_msg_size);
					params.height = (int) mResources
							.getDimension(R.dimen.chat_chatitem_progressbar_sending_msg_size);
					holdView.progressBarCircleRight.setLayoutParams(params);

					holdView.progressBarCircleRight
							.setIndeterminateDrawable(LZImApplication.chatMsgSenddingDrawable);

					holdView.fileProgressRight
							.setVisibility(View.VISIBLE);
					// setMax parses content as a long, like the size line above, and holds a
					// value above 2147483647 at the int maximum.
					holdView.fileProgressRight.setMax((int) Math.min(Long
							.parseLong(chatLogModel.getContent()), Integer.MAX_VALUE));
					// While sending, the file layout height is set to 75 dp; the other statuses do
					// not set the height, so a reused layout keeps the last height it was given.
					ViewGroup.LayoutParams param = holdView.fileLayoutRight
							.getLayoutParams();
					param.height = LZPixelUtil
							.dp2px(75.0f);
					holdView.fileLayoutRight.setLayoutParams(param);
					holdView.fileStateRight.setText(R.string.chat_file_state_sending);
					break;
				case 1:// 发送成功
					holdView.progressBarCircleRight
							.setVisibility(View.GONE);
					holdView.fileStateRight.setText(R.string.chat_file_state_sendfinish);
					holdView.fileProgressRight
							.setVisibility(View.GONE);
					break;
				case 2:// 发送失败
					holdView.progressBarCircleRight
							.setVisibility(View.VISIBLE);

					// 当发送方的状态是 发送失败的时候，加载发送失败状态的图片
					ViewGroup.LayoutParams sFailedParams = holdView.progressBarCircleRight
							.getLayoutParams();
					// A failed file send uses the progressbar_height dimension for both the bar's
					// width and its height.
					sFailedParams.width = (int) mResources
							.getDimension(R.dimen.chat_chatitem_progressbar_height);
					sFailedParams.height = (int) mResources
							.getDimension(R.dimen.chat_chatitem_progressbar_height);
					holdView.progressBarCircleRight.setLayoutParams(sFailedParams);

					Drawable dSendFailed = holdView.progressBarCircleRight
							.getResources().getDrawable(R.drawable.chat_send_fail);
					dSendFailed.setBounds(holdView.progressBarCircleRight
							.getIndeterminateDrawable().getBounds());
					holdView.progressBarCircleRight
							.setIndeterminateDrawable(dSendFailed);
					holdView.fileStateRight.setText(R.string.chat_file_state_sendfail);
					L.d(TAG, "显示发送失败");
					break;
				default:
					break;
			}// end switch
			// Only status 2 attaches the retry listener, which passes the bar, the direction and
			// the model.
			if (sendStatus == 2 && !isReceiveMessage) // 当发送状态为
														// 发送失败的时候，赋与
														// holdView.progressBarCircleRight
														// 一个监听
			{
				final ProgressBar finalProgressBar = holdView.progressBarCircleRight;
				holdView.progressBarCircleRight
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (progressBarOnClickListener != null)
									progressBarOnClickListener
											.onClickListener(
													finalProgressBar,
													isReceiveMessage,
													chatLogModel);
							}
						});
			}

		}// end 设置文件的发送进度结束
		// Right-side file rows get a click listener here but no long-click listener.
		final RelativeLayout fileLayout = holdView.fileLayoutRight;
		// 文件类项目点击事件
		holdView.fileLayoutRight
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnItemClickListener != null) {
							mOnItemClickListener.onItemClick(position,
									fileLayout, isReceiveMessage, chatLogModel);
						}
					}
				});
	}

	/**
	 * 当传输的消息类型为 文件（folder,file）时的View显示
	 * 
	 * @param position
	 * @param holdView
	 * @param chatLogModel
	 * @param isReceiveMessage
	 */
	private void setFileTypeView(int position, final ViewHolder holdView,
			final ChatLogModel chatLogModel, final boolean isReceiveMessage) {
		// 因为是发送文件类消息 所以应该隐藏文本 图像 消息类型的View
		holdView.imageLayoutLeft.setVisibility(View.GONE);
		// Image and text views on both sides are hidden so a reused row shows only the file layout
		// this call fills.
		holdView.imageLayoutRight.setVisibility(View.GONE);
		holdView.textMsgLeft.setVisibility(View.GONE);
		holdView.textMsgRight.setVisibility(View.GONE);

		// Direction alone picks the side: received files go left, sent ones right.
		if (isReceiveMessage) // 文件类的接收方消息处理
		{
			setFileTypeViewLeft(position, holdView, chatLogModel,
					isReceiveMessage);
		} else {
			setFileTypeViewRight(position, holdView, chatLogModel,
					isReceiveMessage);
		}
	}

	/**
	 * 左侧 当消息类型为 图片时 的View显示
	 */
	private void setPictureTypeViewLeft(int position, final ViewHolder holdView,
			final ChatLogModel chatModel, boolean isRecevieMsg, String chatType) {
		// Only setPictureTypeView calls this, and only for received messages, so isRecevieMsg is
		// true here and the branch below depends only on sendstatus.
		holdView.chatItemViewLeft.setVisibility(View.VISIBLE);
		holdView.progressBarCircleLeft.setVisibility(View.GONE);
		holdView.fileProgressLeft.setVisibility(View.GONE);
		holdView.imageLayoutLeft.setVisibility(View.VISIBLE);
		holdView.textMsgLeft.setVisibility(View.GONE);
		holdView.fileLayoutLeft.setVisibility(View.GONE);

		String filePath = chatModel.filepath;
		int sendStatus = chatModel.sendstatus;

		// 接收到且已下载的图片 根据文件名中的尺寸设定ImageView的大小
		if (isRecevieMsg && sendStatus == 1)
		{
			holdView.imageProgressTextLeft.setVisibility(View.GONE);
			// filePath must carry the size as _size_<width>_<height> before its last dot:
			// pic_size_800_600.jpg gives "800_600", width 800, height 600. A path without "_size_"
			// loads nothing and leaves the view as it was; a malformed size part throws from
			// substring or parseInt.
			if (!TextUtils.isEmpty(filePath)
					&& filePath.lastIndexOf("_size_") >= 0) {
				String widthAndHeight = filePath.substring(
						filePath.lastIndexOf("_size_") + 6,
						filePath.lastIndexOf("."));
				int separteIndex = widthAndHeight.indexOf("_");
				int width = Integer.parseInt(widthAndHeight.substring(0,
						separteIndex));
				int height = Integer.parseInt(widthAndHeight
						.substring(separteIndex + 1));

				ViewGroup.LayoutParams param = holdView.imageImageViewLeft
						.getLayoutParams();
				param.width = 0;
				param.height = 0;
				// The longer side becomes 120 dp and the other keeps the ratio with a 40 dp floor:
				// 800 by 600 gives 600*120/800 = 90, so 120 by 90 dp; 100 by 900 gives 100*120/900
				// = 13, raised to 40, so 40 by 120 dp. Equal sides take the else branch, so two
				// zero sides throw ArithmeticException there.
				if (width > height) {
					int newHeight = height * 120 / width;
					param.width = LZPixelUtil.dp2px(120);
					if (newHeight > 40)
						param.height = LZPixelUtil
								.dp2px(newHeight);
					else
						param.height = LZPixelUtil.dp2px(40);
				}
				else {
					int newWidth = width * 120 / height;
					param.height = LZPixelUtil.dp2px(120);
					if (newWidth > 40)
						param.width = LZPixelUtil.dp2px(newWidth);
					else
						param.width = LZPixelUtil.dp2px(40);
				}

				// 更新IView的参数
				holdView.imageImageViewLeft.setLayoutParams(param);
				// The load asks for the same pixel size just given to the view.
				ImageLoader.getInstance().loadImage(filePath,
						holdView.imageImageViewLeft, param.width,
						param.height, R.drawable.chat_images_default);
			}
		}// 已下载图片
		else {
			// Any status other than a finished download shows the default picture; the progress
			// text is hidden for every status except 0, where its visibility is left unchanged,
			// and status 2 swaps in chat_images_failed.
			holdView.imageImageViewLeft
					.setImageResource(R.drawable.chat_images_default);
			if (sendStatus != 0)
				holdView.imageProgressTextLeft.setVisibility(View.GONE);
			if (sendStatus == 2) // 图片发送失败
				holdView.imageImageViewLeft
						.setImageResource(R.drawable.chat_images_failed);
		}

		final ChatLogModel receiveChatLogModel = chatModel;

		// 当点击图片时，注册一个监听器，该监听器将回调出该View 以及对应的ChatLogModel
		holdView.imageImageViewLeft
				.setOnClickListener(new View.OnClickListener() {
					// A tap on the picture reports the position, the image view, the direction and
					// the model.
					@Override
					public void onClick(View v) {
						if (mOnItemClickListener != null) {
							mOnItemClickListener.onItemClick(position,
									holdView.imageImageViewLeft, isRecevieMsg,
									receiveChatLogModel);
						}
					}
				});
	}

	/**
	 * 右侧 当消息类型为 图片时 的View显示
	 */
	private void setPictureTypeViewRight(int position,
			final ViewHolder holdView, final ChatLogModel chatModel,
			boolean isRecevieMsg, String chatType) {
		// Only setPictureTypeView calls this, and only for sent messages, so isRecevieMsg is false
		// here: the status switch always runs and the image-load condition below is always true.
		holdView.chatItemViewLeft.setVisibility(View.GONE);
		holdView.chatItemViewRight.setVisibility(View.VISIBLE);
		holdView.imageLayoutRight.setVisibility(View.VISIBLE);
		holdView.textMsgRight.setVisibility(View.GONE);
		holdView.fileLayoutRight.setVisibility(View.GONE);

		// 重置右侧的发送状态View
		holdView.progressBarCircleRight.setVisibility(View.GONE);
		holdView.imageProgressTextRight.setText("");
		// The bar is hidden, its progress text cleared and the bar put back into indeterminate
		// mode before the status decides what to show.
		holdView.progressBarCircleRight.setIndeterminate(true);

		int sendStatus = chatModel.sendstatus;

		if (!isRecevieMsg)// 显示发送出的消息类型
		{

			switch (sendStatus) {
				case 0:// 发送中
					holdView.progressBarCircleRight
							.setVisibility(View.VISIBLE);

					// 当发送方的状态是 正在发送的时候，重新加载正在发送状态的动画图片

					ViewGroup.LayoutParams params = holdView.progressBarCircleRight
							.getLayoutParams();
					params.width = (int) mResources
							.getDimension(R.dimen.chat_chatitem_progressbar_sending_msg_size);
					params.height = (int) mResources
							.getDimension(R.dimen.chat_chatitem_progressbar_sending_msg_size);
					holdView.progressBarCircleRight.setLayoutParams(params);

					LZImApplication.chatMsgSenddingDrawable
							.setBounds(holdView.progressBarCircleRight
									.getIndeterminateDrawable().getBounds());

					holdView.progressBarCircleRight
							.setIndeterminateDrawable(LZImApplication.chatMsgSenddingDrawable);

					// While sending, the progress text starts at 0%; no other code in this class
					// changes it apart from the clear above.
					holdView.imageProgressTextRight.setText("0%");
					holdView.imageProgressTextRight
							.setVisibility(View.VISIBLE);
					break;
				case 1:// 发送成功
					holdView.progressBarCircleRight
							.setVisibility(View.GONE);
					break;
				case 2:// 发送失败
					holdView.progressBarCircleRight
							.setVisibility(View.VISIBLE);

					// 当发送方的状态是 发送失败的时候，加载发送失败状态的图片
					ViewGroup.LayoutParams sendFailedParams = holdView.progressBarCircleRight
							.getLayoutParams();
					// The failed state uses the same width and height dimensions and
					// chat_send_fail drawable as failed text rows.
					sendFailedParams.width = (int) mResources
							.getDimension(R.dimen.chat_chatitem_progressbar_width);
					sendFailedParams.height = (int) mResources
							.getDimension(R.dimen.chat_chatitem_progressbar_height);
					holdView.progressBarCircleRight
							.setLayoutParams(sendFailedParams);

					Drawable dSendFailed = holdView.progressBarCircleRight
							.getResources().getDrawable(
									R.drawable.chat_send_fail);
					dSendFailed.setBounds(holdView.progressBarCircleRight
							.getIndeterminateDrawable().getBounds());
					holdView.progressBarCircleRight
							.setIndeterminateDrawable(dSendFailed);
					break;
				default:
					break;
			}
		} // 如果不是接收到的消息

		// 加载图片
		String filePath = chatModel.filepath;
		// 已下载的图片 或者为发送出的消息
		if (!isRecevieMsg || sendStatus == 1)
		{
			// Same size-from-name rule as the left picture: the longer side is 120 dp and the
			// shorter keeps the ratio with a 40 dp floor.
			if (!TextUtils.isEmpty(filePath)
					&& filePath.lastIndexOf("_size_") >= 0) {
				String widthAndHeight = filePath.substring(
						filePath.lastIndexOf("_size_") + 6,
						filePath.lastIndexOf("."));
				int separteIndex = widthAndHeight.indexOf("_");
				int width = Integer.parseInt(widthAndHeight.substring(0,
						separteIndex));
				int height = Integer.parseInt(widthAndHeight
						.substring(separteIndex + 1));

				ViewGroup.LayoutParams param = holdView.imageImageViewRight
						.getLayoutParams();
				param.width = 0;
				param.height = 0;
				if (width > height) {
					int newHeight = height * 120 / width;
					param.width = LZPixelUtil.dp2px(120);
					if (newHeight > 40)
						param.height = LZPixelUtil
								.dp2px(newHeight);
					else
						param.height = LZPixelUtil.dp2px(40);
				}
				else {
					int newWidth = width * 120 / height;
					param.height = LZPixelUtil.dp2px(120);
					if (newWidth > 40)
						param.width = LZPixelUtil.dp2px(newWidth);
					else
						param.width = LZPixelUtil.dp2px(40);
				}

				// 更新IView的参数
				holdView.imageImageViewRight.setLayoutParams(param);

				ImageLoader.getInstance().loadImage(filePath,
						holdView.imageImageViewRight, param.width,
						param.height, R.drawable.chat_images_default);
			}
		}

		// 当发送失败的时候，赋与 holdView.progressBarCircleRight 一个监听
		if (!isRecevieMsg && sendStatus == 2) {
			// The retry listener is attached only for a failed send and reports the bar, the
			// direction and the model.
			final ProgressBar finalProgressBar = holdView.progressBarCircleRight;
			holdView.progressBarCircleRight
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (progressBarOnClickListener != null)
								progressBarOnClickListener.onClickListener(
										finalProgressBar, isRecevieMsg,
										chatModel);
						}
					});
		}

		// 当点击图片时，注册一个监听器，该监听器将回调出该View 以及对应的ChatLogModel
		holdView.imageImageViewRight
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnItemClickListener != null) {
							mOnItemClickListener.onItemClick(position,
								holdView.imageImageViewRight, isRecevieMsg,
								chatModel);
						}
					}
				});

	}

	/**
	 * 当消息类型为 图片时 的View显示
	 * 
	 * @param position
	 * @param holdView
	 */
	private void setPictureTypeView(int position, final ViewHolder holdView,
			final ChatLogModel chatLogModel, boolean isRecevieMsg,
			String chatType) {
		// Direction alone picks the side; getView calls this only when chattype is image and
		// showChatLogPictureTypeView is true.
		if (isRecevieMsg) {
			setPictureTypeViewLeft(position, holdView, chatLogModel,
					isRecevieMsg, chatType);
		} else {
			setPictureTypeViewRight(position, holdView, chatLogModel,
					isRecevieMsg, chatType);
		}
	}

	/**
	 * 设置ChatLogModel项目前是否显示发送时间（原则 两条信息之间的发送间隔不小于3分钟 ） 数量为chatLogModels的大小
	 */
	private void resetIsShowSendTime() {
		// A null list throws here. Models are walked in order: the first is always stamped and
		// becomes preDateTime, and each later one is stamped when getDiffMinute against
		// preDateTime reaches 3, moving preDateTime to it. Flags are only ever set to true, so a
		// model stamped earlier keeps its time.
		int chatLogCount = chatLogModels.size();

		for (int i = 0; i < chatLogCount; i++) {
			// 对数据集明细中的时间进行处理:第一条消息要显示时间，
			if (i == 0) {
				chatLogModels.get(i).setIsShowSendTime(true);
				preDateTime = chatLogModels.get(i).getSendTime();
			} else {
				// 消息发送时间间隔达到3分钟时显示时间
				if (LZDateUtil.getDiffMinute(chatLogModels.get(i)
						.getSendTime(), preDateTime) >= 3) {
					chatLogModels.get(i).setIsShowSendTime(true);
					preDateTime = chatLogModels.get(i).getSendTime();
				}
			}
		}
	}

	/**
	 * Called for taps on a received head, a file layout or a picture; view is the view that was
	 * tapped.
	 */
	public interface CustomOnItemClickListenerdForChat
	{
		void onItemClick(int position, View view, boolean isReceiveMessage,
						 ChatLogModel chatLogModel);
	}

	public CustomOnItemClickListenerdForChat getOnItemClickListener() {
		return mOnItemClickListener;
	}

	// 当chatItem项目被长按的时候，回调该方法（参数是子项目的View和对应位置的ChatlogModel对象）
	public interface ChatItemViewOnLongClickListener {
		/**
		 * chatItem is null when the long click came from a text view, and the file layout when it
		 * came from a received file row.
		 */
		void onLongClick(View chatItem, ChatLogModel chatLogModel);
	}

	// 当发送失败的进度条被点击的时候，回调的接口 参数是当前progressBar、是否为接收的消息，以及对应的ChatLogModel
	public interface ProgressBarOnClickListener {
		/**
		 * Fired only from the right-side bar of a failed send, so isRecevieMsg is false in every
		 * call made from this class.
		 */
		void onClickListener(ProgressBar progressBar, boolean isRecevieMsg,
							 ChatLogModel chatLogModel);
	}

	/**
	 * 设定ListView中的子项目被长按的时候触发的事件
	 * 
	 * @param listener
	 */
	public void setOnChatItemViewLongClickListener(
			ChatItemViewOnLongClickListener listener) {
		// Listener fields are read when the event fires, not when a row is bound, so setting or
		// replacing a listener takes effect on rows already shown.
		mChatItemViewOnLongClickListener = listener;
	}

	/**
	 * 设定ListView中的子项目被点击的时候触发的事件
	 * 
	 * @param listener
	 */
	public void setCustomOnItemClickListenerdForChat(
			CustomOnItemClickListenerdForChat listener) {
		mOnItemClickListener = listener;
	}


	public ProgressBarOnClickListener getProgressBarOnClickListener() {
		return progressBarOnClickListener;
	}

	public void setProgressBarOnClickListener(
			ProgressBarOnClickListener progressBarOnClickListener) {
		// Replacing this listener also reaches retry taps on rows already bound, since their
		// handlers read the field at click time.
		this.progressBarOnClickListener = progressBarOnClickListener;
	}

	// 缓存子项目中的控件，避免重用View时重复调用findViewById
	public static class ViewHolder {
		/**
		 * Holds the views of one inflated chat_item_view row, looked up once in the constructor
		 * and kept in the row's tag; left fields serve received messages and right fields sent
		 * ones.
		 */
		private RelativeLayout chatItemViewLeft;
		private RelativeLayout chatItemViewRight;
		// 接受到信息的 姓名
		private LZRecyclingTextView chatItemUserNameLeft;
		private LZRecyclingImageView headLeft;
		private LZRecyclingImageView headRight;
		private LZRecyclingTextView timeLeft;
		private LZRecyclingTextView timeRight;
		private LZRecyclingTextView textMsgLeft;
		private LZRecyclingTextView textMsgRight;
		private ImageView imageViewLeft;
		private ImageView imageViewRight;
		private ProgressBar progressBarCircleLeft;
		private ProgressBar progressBarCircleRight;

		private RelativeLayout fileLayoutLeft;
		private RelativeLayout fileLayoutRight;
		private ImageView fileImageViewLeft;
		private ImageView fileImageViewRight;
		// 文件名字
		private TextView fileNameLeft;
		private TextView fileNameRight;
		// 文件大小
		private TextView fileSizeLeft;
		private TextView fileSizeRight;
		// 文件状态（文件 发送或接收的）
		private TextView fileStateLeft;
		private TextView fileStateRight;
		private ProgressBar fileProgressLeft;
		private ProgressBar fileProgressRight;

		private RelativeLayout imageLayoutLeft;
		private RelativeLayout imageLayoutRight;
		private LZRecyclingImageView imageImageViewLeft;
		private LZRecyclingImageView imageImageViewRight;
		// 图片状态
		private TextView imageProgressTextLeft;
		private TextView imageProgressTextRight;

		/**
		 * Each lookup casts to the declared type, so the layout's ids must resolve to views of
		 * those types; an id the layout lacks leaves its field null.
		 */
		public ViewHolder(View view) {
			chatItemViewLeft = (RelativeLayout) view
					.findViewById(R.id.chat_itemview_left);
			chatItemViewRight = (RelativeLayout) view
					.findViewById(R.id.chat_itemview_right);
			chatItemUserNameLeft = (LZRecyclingTextView) view
					.findViewById(R.id.chatitem_username_left); // 接受到信息的
																// 姓名
			headLeft = (LZRecyclingImageView) view
					.findViewById(R.id.icon_left);
			headRight = (LZRecyclingImageView) view
					.findViewById(R.id.icon_right);
			timeLeft = (LZRecyclingTextView) view
					.findViewById(R.id.datetime_left);
			timeRight = (LZRecyclingTextView) view
					.findViewById(R.id.datetime_right);
			textMsgLeft = (LZRecyclingTextView) view
					.findViewById(R.id.chatitem_txt_left);
			textMsgRight = (LZRecyclingTextView) view
					.findViewById(R.id.chatitem_txt_right);
			progressBarCircleLeft = (ProgressBar) view
					.findViewById(R.id.chat_progressbar_left);
			progressBarCircleRight = (ProgressBar) view
					.findViewById(R.id.chat_progressbar_right); // 发送状态显示

			fileLayoutLeft = (RelativeLayout) view
					.findViewById(R.id.chatitem_file_left);
			fileLayoutRight = (RelativeLayout) view
					.findViewById(R.id.chatitem_file_right);
			fileImageViewLeft = (ImageView) view
					.findViewById(R.id.chatitem_file_image_left);
			fileImageViewRight = (ImageView) view
					.findViewById(R.id.chatitem_file_image_right);
			fileNameLeft = (TextView) view
					.findViewById(R.id.chatitem_file_name_left); // 文件名字
			fileNameRight = (TextView) view
					.findViewById(R.id.chatitem_file_name_right);
			fileSizeLeft = (TextView) view
					.findViewById(R.id.chatitem_file_size_left); // 文件大小
			fileSizeRight = (TextView) view
					.findViewById(R.id.chatitem_file_size_right);
			fileStateLeft = (TextView) view
					.findViewById(R.id.chatitem_file_state_left); // 文件状态（文件
			// 发送或接收的） left
			fileStateRight = (TextView) view
					.findViewById(R.id.chatitem_file_state_right); // 文件状态（文件
			// 发送或接收的） Right
			fileProgressLeft = (ProgressBar) view
					.findViewById(R.id.chatitem_file_progressbar_left);
			fileProgressRight = (ProgressBar) view
					.findViewById(R.id.chatitem_file_progressbar_right);

			imageLayoutLeft = (RelativeLayout) view
					.findViewById(R.id.chatitem_image_left);
			imageLayoutRight = (RelativeLayout) view
					.findViewById(R.id.chatitem_image_right);
			imageImageViewLeft = (LZRecyclingImageView) view
					.findViewById(R.id.chatitem_image_image_left);
			imageImageViewRight = (LZRecyclingImageView) view
					.findViewById(R.id.chatitem_image_image_right);
			imageProgressTextLeft = (TextView) view
					.findViewById(R.id.chatitem_image_progress_left); // 图片状态 left
			imageProgressTextRight = (TextView) view
					.findViewById(R.id.chatitem_image_progress_right); // 图片状态 right
		}
	}
}
