/*
 * Fills a ListView with task and reminder rows from a LinkedList of TaskModel, and reuses row
 * views through a HoldView stored in each view's tag. getView sets the title, the content, the
 * send date as yyyy-MM-dd, an unread marker, and a detail icon whose drawable depends on whether
 * the model has a URL. Tapping that icon reports action 5 to the registered listener, and
 * customItemClick and customItemDelete report actions 0 and 1 through the same listener.
 * setTaskModels swaps in a new list and redraws.
 */
package com.obrobex.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.bean.TaskModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.LZDateUtil;

import java.util.LinkedList;

public class MessageTaskAdapter extends BaseAdapter
{
    /**
     * The caller's list is kept by reference, so getCount and getItem read it directly and later
     * changes to it appear after the next redraw.
     */
    private LinkedList<TaskModel> taskModels;// 任务和提醒的信息源
    private CustomOnItemClickListenerdForMessageTask mOnItemClickListener;// listView点击事件处理类

    public MessageTaskAdapter(Context hostContext, LinkedList<TaskModel> taskModels)
    {
        this.taskModels = taskModels;
    }

    @Override
    public int getCount()
    {
        return taskModels.size();
    }

    @Override
    public Object getItem(int position)
    {
        return taskModels.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final TaskModel taskModel = (TaskModel) getItem(position);
        HoldView holdView = null;
        // The first time a row is built it is inflated and its child views are looked up once; a
        // recycled row gets them back from its tag.
        if (convertView == null)
        {
            convertView = LZImApplication.getLayoutInflater().inflate(R.layout.message_task_item, null);
            holdView = new HoldView(convertView);
            convertView.setTag(holdView);
        }
        else
        {
            holdView = (HoldView) convertView.getTag();
        }

        // Both branches set visibility, so a recycled row never keeps the previous item's read
        // state.
        if (taskModel.getReaded())
        {
            holdView.imgIsReaded.setVisibility(View.GONE);
        }
        else
        {
            holdView.imgIsReaded.setVisibility(View.VISIBLE);
        }

        String taskContent = taskModel.getContent();

        holdView.taskTitle.setText(taskModel.getTitle());
        // Sets the width in ems to the character count, so 12 characters give 12 ems; content must
        // be non-null because length() is called on it.
        holdView.taskContent.setEms(taskContent.length());
        holdView.taskContent.setText(taskContent);
        holdView.taskSendDate.setText(LZDateUtil.date2Str(taskModel.getSendDateTime(), "yyyy-MM-dd"));

        // Any non-empty URL selects the enabled drawable, while null or "" selects the disabled
        // one. The click handler below is attached in both cases.
        if (!TextUtils.isEmpty(taskModel.getUrl()))// 有链接
        {
            holdView.imgReadInfo.setImageResource(R.drawable.list_right_edit);
        }
        else
        {
            holdView.imgReadInfo.setImageResource(R.drawable.list_right_edit_disable);
        }
        // These finals are captured by the handler, which is replaced on every bind so that it
        // reports the current item rather than the one a recycled view showed before.
        final View finalConvertView =convertView;
        final TaskModel finalTtaskModel = taskModel;
        holdView.imgReadInfo.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // With no listener set, the tap is ignored.
                if (mOnItemClickListener!=null)
                {
                    mOnItemClickListener.onItemClick(finalConvertView, finalTtaskModel, 5,
                            position);
                }
            }
        });
        return convertView;
    }

    /**
     * 外面刷新taskModels
     * 
     * @param taskModels
     */
    public void setTaskModels(LinkedList<TaskModel> taskModels)
    {
        this.taskModels = taskModels;
        // Makes the ListView call getCount and getView again against the new list.
        notifyDataSetChanged();
    }

    private static class HoldView
    {
        ImageView imgIsReaded;// 标记是否已读
        RelativeLayout relativeLayout;// 详情查看内容
        TextView taskTitle;// 任务、提醒标题
        TextView taskContent;// 任务、提醒主要内容
        TextView taskSendDate;// 任务、提醒发送时间
        ImageView imgReadInfo;// 是否显示“查看详情”
        Button btnDel;// 删除按钮

        public HoldView(View view)
        {
            imgIsReaded = (ImageView) view.findViewById(R.id.message_task_item_isreaded);
            relativeLayout = (RelativeLayout) view.findViewById(R.id.message_task_item_view);
            taskTitle = (TextView) view.findViewById(R.id.message_task_item_title_text);
            taskContent = (TextView) view.findViewById(R.id.message_taks_item_descript_text);
            taskSendDate = (TextView) view.findViewById(R.id.message_taks_item_time);
            imgReadInfo = (ImageView) view.findViewById(R.id.message_task_item_readinfo);
            btnDel = (Button) view.findViewById(R.id.message_taks_item_del);
        }
    }

    /**
     * 单击事件Item
     */
    protected void customItemClick(View view, Object taskModel, int position)
    {
        // There is no null check here, so the listener must be set before this is called.
        mOnItemClickListener.onItemClick(view, (TaskModel) taskModel, 0, position);
    }

    /**
     * 删除Item
     */
    protected void customItemDelete(View view, Object taskModel, int position)
    {
        mOnItemClickListener.onItemClick(view, (TaskModel) taskModel, 1, position);
    }

    /**
     * 任务Item回调处理类，主要分：点击事件、删除事件和查看详情
     */
    public interface CustomOnItemClickListenerdForMessageTask
    {
        /**
         * @param view Item视图
         * @param taskModel 任务、提醒model
         * @param actionFlag 0：点击，1：删除，5：查看详情
         * @param position
         */
        public void onItemClick(View view, TaskModel taskModel, int actionFlag, int position);
    }

    public void setCustomOnItemClickListenerdForMessageTask(
            CustomOnItemClickListenerdForMessageTask onItemClickListener)
    {
        // Passing null turns off the detail-icon callback, but the two protected methods above
        // would then throw.
        this.mOnItemClickListener = onItemClickListener;
    }
}
