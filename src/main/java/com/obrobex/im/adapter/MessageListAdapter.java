package com.obrobex.im.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.bean.ChatRecentModel;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.util.LZPixelUtil;
import com.obrobex.im.view.LZRecycleRelativeLayout;
import com.obrobex.im.view.LZRecyclingImageView;
import com.obrobex.im.view.LZRecyclingTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;

import org.jivesoftware.smack.packet.Presence;

/**
 * 消息Adapter
 */
public class MessageListAdapter extends LZBaseAdapter
{
    private ArrayList<ChatRecentModel> chatRecentModels;// 消息数据源
    private CustomOnItemClickListenerdForMessageItem mOnItemClickListener;// listView点击事件处理类
    private String currentUserID;
    private Context applicationContext;
    /**
     * Shared decode options, reused for every face bitmap; ALPHA_8 is only a preferred config, so
     * the decoder may still return another one.
     */
    private BitmapFactory.Options options = new BitmapFactory.Options();
    private Configuration config;
    private int messageItemChatText_FaceSize;
    private static final String TAG = "MessageListAdapter";

    // 固定头
    private String imageType;
    private String fileType;
    private String folderType;

    /**
     * 主消息内部Holder，优化Item的展示性能
     */
    public static class HoldView
    {
        LZRecycleRelativeLayout message_item_view;
        LZRecyclingImageView message_head_icon;// 头像
        LZRecyclingImageView message_head_icon_top;// 头像置顶
        LZRecyclingImageView message_head_icon_mode;// 在线模式：在线、忙碌、离开
        LZRecyclingTextView message_title_text;// 会话标题
        LZRecyclingTextView message_descript_text;// 会话描述
        LZRecyclingTextView message_time;// 时间
        LZRecyclingTextView message_count_text;// 未读条数

        public HoldView(View view)
        {
            message_item_view = (LZRecycleRelativeLayout) view.findViewById(R.id.message_item_view);
            message_head_icon = (LZRecyclingImageView) view.findViewById(R.id.message_item_head_icon);
            message_head_icon_top = (LZRecyclingImageView) view.findViewById(R.id.message_item_head_icon_top);
            message_head_icon_mode = (LZRecyclingImageView) view.findViewById(R.id.message_item_head_icon_mode);
            message_title_text = (LZRecyclingTextView) view.findViewById(R.id.message_item_title_text);
            message_descript_text = (LZRecyclingTextView) view.findViewById(R.id.message_item_descript_text);
            message_time = (LZRecyclingTextView) view.findViewById(R.id.message_item_time);
            message_count_text = (LZRecyclingTextView) view.findViewById(R.id.message_item_count_text);
            
        }
    }

    /**
     * Passing null to removeCallbacksAndMessages drops every pending callback and message of that
     * handler, so no queued head icon work runs after this call.
     */
    public void removeCallbacksAndMessagesForAdapter()
    {
        if (UserHeadIconDownLoadHandler != null)
        {
            UserHeadIconDownLoadHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 消息Item回调处理类，主要分：点击事件和删除事件
     */
    public interface CustomOnItemClickListenerdForMessageItem
    {
        /**
         * @param view Item视图
         * @param chatRecentModel 消息model
         * @param actionFlag 0：点击，1：删除
         * @param position
         */
        public void onItemClick(View view, ChatRecentModel chatRecentModel, int actionFlag, int position);
    }

    /**
     * The bracketed labels come from hostContext strings, so an image label string "X" is stored
     * as "[X]". The face size is read as pixels and truncated to int.
     */
    public MessageListAdapter(Context hostContext, ArrayList<ChatRecentModel> chatRecentModels)
    {
        this.currentUserID = LZImApplication.getInstance().getSpUtil().getCurrentUserID();
        this.applicationContext = LZImApplication.getInstance().getApplicationContext();
        this.chatRecentModels = chatRecentModels;
        this.messageItemChatText_FaceSize = (int) applicationContext.getResources().getDimension(
                R.dimen.message_item_chattext_face_size);
        this.config = applicationContext.getResources().getConfiguration();

        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        this.imageType = "[" + hostContext.getString(R.string.public_image) + "]";
        this.fileType = "[" + hostContext.getString(R.string.public_file) + "]";
        this.folderType = "[" + hostContext.getString(R.string.public_folder) + "]";
    }

    /**
     * 外部刷新Adapter，清空LastContent缓存
     */
    public void setChatRecentModels(ArrayList<ChatRecentModel> chatRecentModels)
    {
        // The cache is a static, app-wide object keyed by dialogid, so access is synchronized on
        // it. It must be emptied whenever the list is replaced, or rows would keep showing text
        // built from the old lastContent.
        synchronized (LZImApplication.chatTextCharSequenceCache)
        {
            LZImApplication.chatTextCharSequenceCache.evictAll();
        }

        this.chatRecentModels = chatRecentModels;

        // Notify only after the new list is in place, so getCount and getItem already read from
        // it.
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return chatRecentModels.size();
    }

    @Override
    public Object getItem(int position)
    {
        return chatRecentModels.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position, so ids are not stable when rows are added, removed or reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final ChatRecentModel chatRecentModel = (ChatRecentModel) getItem(position);
        HoldView holdView = null;
        if (convertView == null)
        {
            convertView = LZImApplication.getLayoutInflater().inflate(R.layout.message_main_item, null);
            holdView = new HoldView(convertView);
            convertView.setTag(holdView);
        }
        else
        {
            holdView = (HoldView) convertView.getTag();
        }

        // A recycled convertView keeps the previous row's state, and the branches below set these
        // views only under some conditions. Resetting them first keeps a row from showing another
        // row's icons or text.
        holdView.message_head_icon_top.setVisibility(View.GONE);
        holdView.message_head_icon_mode.setVisibility(View.GONE);
        holdView.message_title_text.setText("");
        holdView.message_descript_text.setText("");

        // Type 99 marks a conversation row. Any other type is read through getTaskModel(), which
        // must then be non-null.
        if (chatRecentModel.type == 99)
        {
            if (chatRecentModel != null)
            {
                TextUtils.isEmpty(chatRecentModel.lastContent);
            }
            // msgType must be non-null because equals is called on it. A msgType other than the
            // three handled ones leaves the title and description empty.
            if (chatRecentModel.msgType.equals("chat"))
            {
                String onLineMode = chatRecentModel.userModelOnLineMode;
                boolean userModelIsOnLine = chatRecentModel.userModelIsOnLine;
                // An online user gets a mode icon only for away or dnd; any other mode shows none.
                // An offline user gets the top icon instead.
                if (userModelIsOnLine)
                {
                    if (!TextUtils.isEmpty(onLineMode) && onLineMode.equals(Presence.Mode.away.toString()))// 离开
                    {
                        holdView.message_head_icon_mode.setImageResource(R.drawable.headicon_away);
                        holdView.message_head_icon_mode.setVisibility(View.VISIBLE);
                    }
                    else if (!TextUtils.isEmpty(onLineMode) && onLineMode.equals(Presence.Mode.dnd.toString()))// 忙碌
                    {
                        holdView.message_head_icon_mode.setImageResource(R.drawable.headicon_dnd);
                        holdView.message_head_icon_mode.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    holdView.message_head_icon_top.setVisibility(View.VISIBLE);
                }
                String receiveUseID = LZDataManager.GetReceiveUserIDByDialogID(chatRecentModel.dialogid,
                        currentUserID);
                String userName_Ext = chatRecentModel.title;
                holdView.message_head_icon.setTag(receiveUseID);
                // 如果titile有数据，那么就重新更新标题
                if (!TextUtils.isEmpty(userName_Ext))
                {
                    // The width in ems equals the character count, so a 4-character title gets a
                    // width of 4 ems.
                    holdView.message_title_text.setEms(userName_Ext.length());
                    holdView.message_title_text.setText(userName_Ext);
                }
                // 同步更新消息内容，放入缓存
                CharSequence textContent = LZImApplication.chatTextCharSequenceCache.get(chatRecentModel.dialogid);
                if (textContent != null)
                {
                    holdView.message_descript_text.setText(textContent);
                }
                else
                {
                    chatRecentModel.lastContent = chatRecentModel.lastContent == null ? "" : chatRecentModel.lastContent;
                    textContent = convertNormalStringToSpannableString(applicationContext, chatRecentModel.lastContent,
                            LZPixelUtil.sp2px(messageItemChatText_FaceSize, applicationContext), LZPixelUtil.sp2px(
                                    messageItemChatText_FaceSize, applicationContext));
                    LZImApplication.chatTextCharSequenceCache.put(chatRecentModel.dialogid, textContent);

                    holdView.message_descript_text.setText(textContent);
                    L.d(TAG, "消息内容为: " + textContent);
                }
                // The head icon is requested at 160 by 160.
                ImageOperateBll.getInstance()
                        .loadUserHeadIcon(receiveUseID, holdView.message_head_icon, 160, 160);
                holdView.message_descript_text.setText(
                        convertNormalStringToSpannableString(
                                applicationContext,
                                chatRecentModel.getLastContent(),
                                LZPixelUtil.sp2px(messageItemChatText_FaceSize, applicationContext),
                                LZPixelUtil.sp2px(messageItemChatText_FaceSize, applicationContext)),
                        TextView.BufferType.SPANNABLE);
            }
            else if (chatRecentModel.msgType.equals("lzpublicgroup"))
            {
                String publicGroupName = chatRecentModel.title;
                holdView.message_head_icon.setImageResource(R.drawable.list_groupheadx);
                if (!TextUtils.isEmpty(publicGroupName))
                {
                    holdView.message_title_text.setEms(publicGroupName.length());
                    holdView.message_title_text.setText(publicGroupName);
                }
                groupMsgWithChatType(chatRecentModel, holdView.message_descript_text, chatRecentModel.lastContent);

            }
            else if (chatRecentModel.msgType.equals("groupchat"))
            {
                String mixGroupName = chatRecentModel.title;
                holdView.message_head_icon.setImageResource(R.drawable.list_chatheadx);

                if (!TextUtils.isEmpty(mixGroupName))
                {
                    holdView.message_title_text.setEms(mixGroupName.length());
                    holdView.message_title_text.setText(mixGroupName);
                }
                groupMsgWithChatType(chatRecentModel, holdView.message_descript_text, chatRecentModel.lastContent);
            }
            // 如果错误msgType，那么就什么都不做

            // 展示时间
            showSendTime(holdView.message_time, chatRecentModel.sendtime);
        }
        else
        {
            // Task type 0 is a task and 1 is a reminder. For any other type the title stays empty
            // and the head icon keeps whatever the recycled view last had.
            if (chatRecentModel.getTaskModel().getType() == 0)// 任务
            {
                holdView.message_head_icon.setImageDrawable(LZImApplication.taskIcon);
                holdView.message_title_text.setText(R.string.message_item_task);
            }
            else if (chatRecentModel.getTaskModel().getType() == 1)// 提醒
            {
                holdView.message_head_icon.setImageDrawable(LZImApplication.remindIcon);
                holdView.message_title_text.setText(R.string.message_item_remind);
            }
            // The description is the fixed prefix string followed by the task title.
            holdView.message_descript_text
                    .setText((new StringBuilder()).append(
                            holdView.message_descript_text.getContext().getString(
                                    R.string.message_item_taskremind_descript)).append(
                            chatRecentModel.getTaskModel().getTitle()).toString());
            holdView.message_time.setText(LZDateUtil.date2Str(chatRecentModel.getSendTime(), "MM-dd"));
        }
        // A count of 1 to 99 is shown as the number, 100 or more as "99+" (150 gives "99+"), and 0
        // or less hides the badge.
        int number = chatRecentModel.badgecount;
        if (number > 0)
        {
            holdView.message_count_text.setVisibility(View.VISIBLE);
            if (number >= 100)
            {
                holdView.message_count_text.setText("99+");
            }
            else
            {
                holdView.message_count_text.setText((new StringBuilder()).append(number).toString());
            }
        }
        else
        {
            holdView.message_count_text.setVisibility(View.GONE);
        }

        return convertView;
    }

    // 将方法抽取出来,通过传递 ChatRecentModel与上下文content上下文是为了获取需要的值
    private void groupMsgWithChatType(ChatRecentModel chatRecentModel, TextView groupMsgDescriptText, String lastcontent)
    {
        CharSequence textContent;
        textContent = LZImApplication.chatTextCharSequenceCache.get(chatRecentModel.dialogid);
        if (textContent != null)
        {
            groupMsgDescriptText.setText(textContent);
        }
        else
        {
            textContent = convertNormalStringToSpannableString(groupMsgDescriptText.getContext(),
                    (new StringBuilder()).append(chatRecentModel.senderName).append("：").append(lastcontent)
                            .toString(),
                    LZPixelUtil.sp2px(messageItemChatText_FaceSize, groupMsgDescriptText.getContext()),
                    LZPixelUtil.sp2px(messageItemChatText_FaceSize, groupMsgDescriptText.getContext()));
            LZImApplication.chatTextCharSequenceCache.put(chatRecentModel.dialogid, textContent);
            groupMsgDescriptText.setText(textContent);
        }
    }

    /**
     * 将字符串中的正文转化为可以显示的文案：比如[微笑]-->图形显示
     * 
     * @param context上下文
     * @return
     */
    private CharSequence convertNormalStringToSpannableString(Context context, String message, int faceWidth,
            int faceHeight)
    {
        String hackTxt = LZImApplication.getInstance().ChangeIndexToText(message);
        if (hackTxt.startsWith("[") && hackTxt.endsWith("]"))
        {
            new StringBuilder(hackTxt).append(" ").toString();
        }
        SpannableString value = SpannableString.valueOf(hackTxt);

        Matcher localMatcher = LZImApplication.EMOTION_URL.matcher(value);
        while (localMatcher.find())
        {
            String textValue = localMatcher.group(0);
            int start = localMatcher.start();
            int end = localMatcher.end();
            // Only matches up to 7 characters long are looked up. The 4-character "[微笑]"
            // qualifies.
            if (end - start < 8)
            {
                if (LZImApplication.mFaceMap.containsKey(textValue))
                {
                    int resource = LZImApplication.mFaceMap.get(textValue);
                    // 通过图片资源id来得到bitmap，用一个bitmap来创建一个ImageSpan
                    Bitmap bitmap = BitmapFactory.decodeResource(applicationContext.getResources(), resource,
                            options);

                    bitmap = Bitmap.createScaledBitmap(bitmap, faceWidth, faceHeight, true);// 通过调整大小获得新的bitmap

                    ImageSpan span = new ImageSpan(applicationContext, bitmap);
                    // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the image
                    // span.
                    value.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        return value;
    }

    /**
     * sendDate must be non-null. The same calendar day shows HH:mm. One day earlier, counted on
     * dates with the time of day removed, shows the yesterday string. Every older date ends up as
     * yyyy-MM-dd, whichever branch matches.
     */
    private void showSendTime(TextView textView, final Date sendDate)
    {
        Date currentTime = LZDataManager.GetCurrentDateTime();
        Calendar cMonth = Calendar.getInstance();
        cMonth.setTime(currentTime);
        cMonth.add(Calendar.MONTH, -1);
        // 一年前的时间
        Calendar cYear = Calendar.getInstance();
        cYear.setTime(currentTime);
        cYear.add(Calendar.YEAR, -1);

        double diffDates = LZDateUtil.getDiffDates(LZDateUtil.removeDateHms(currentTime),
                LZDateUtil.removeDateHms(sendDate));
        // Same-day test on year, month and day of month in the default time zone, so 23:59
        // yesterday is not treated as today.
        if (sendDate.getYear() == currentTime.getYear() && sendDate.getMonth() == currentTime.getMonth()
                && sendDate.getDate() == currentTime.getDate())
        {
            // 当前天显示HH:mm
            textView.setText(LZDateUtil.date2Str(sendDate, "HH:mm"));
        }
        // 1.昨天：（格式:昨天
        else if (diffDates == 1)
        {
            textView.setText(textView.getContext().getString(
                    R.string.contact_chatinfo_publicgroup_files_order_time_yesterday));
        }
        else if (diffDates <= 7)
        {
            textView.setText(LZDateUtil.date2Str(sendDate, "yyyy-MM-dd"));
        }
        else if (cMonth.getTime().before(sendDate))
        {
            textView.setText(LZDateUtil.date2Str(sendDate, "yyyy-MM-dd"));
        }
        else if (cYear.getTime().before(sendDate))
        {
            textView.setText(LZDateUtil.date2Str(sendDate, "yyyy-MM-dd"));
        }
        else
        {
            textView.setText(LZDateUtil.date2Str(sendDate, "yyyy-MM-dd"));
        }
    }

    /**
     * 单击事件Item
     */
    @Override
    protected void customItemClick(View view, Object chatRecentModel, int position)
    {
        // The listener must be set before a click arrives, since it is not null-checked here.
        // actionFlag 0 means click.
        mOnItemClickListener.onItemClick(view, (ChatRecentModel) chatRecentModel, 0, position);
    }

    /**
     * 删除Item
     */
    @Override
    protected void customItemDelete(View view, Object chatRecentModel, int position)
    {
        // actionFlag 1 means delete. The listener must already be set.
        mOnItemClickListener.onItemClick(view, (ChatRecentModel) chatRecentModel, 1, position);
    }

    public void setCustomOnItemClickListenerdForMsgItem(CustomOnItemClickListenerdForMessageItem onItemClickListener)
    {
        this.mOnItemClickListener = onItemClickListener;
    }
}
