/*
 * Lets the user rename or delete one contact group passed in by the caller, then reports back
 * whether the group list needs reloading. Every change to the name box posts a message to the
 * handler. The handler redraws the "n/25" counter and enables the done button only for 1 to 25
 * characters. Done and delete send a group request through the shared IM connection. The reply
 * arrives on the listener registered in onResume, which posts a success message; the handler then
 * sets a true update flag as the result and closes the screen. Back, the left button and both
 * success paths return RESULT_OK with that flag.
 */
package com.obrobex.im.activity.contact.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.bean.UserGroupModel;
import com.obrobex.im.interfaces.IIQForMyGroupAbstract;
import com.obrobex.im.util.L;
import com.obrobex.im.view.EditTextWithDel;
import com.obrobex.im.view.LZDialog;

import java.util.HashMap;

public class ContactEditUserGroupActivity extends Activity
{

    private TextView titleTextWidget;
    private Button backToUserGroupManagerBt;
    private Button finishBt;
    private EditTextWithDel contact_edit_usergroupname;
    private TextView contact_edit_text_number;
    private TextView contact_edit_text_out_of;
    private Button contact_edit_remove_usergroup;

    // 存储文本框字符的长度
    private int textLength = 0;

    // 更新文本框数字
    private final int TEXT_IS_UPDATE = 1;

    // 编辑分组成功
    private final int HANDLER_MOD_GROUP_SUCCESS = 2;

    /**
     * 删除分组成功
     */
    private final int HANDLER_DELETE_GROUP_SUCCESS = 3;

    /**
     * Group being edited, taken from the intent; its ID keys both the rename and the delete
     * requests.
     */
    private UserGroupModel userGroupModel;

    private String contactGroupName;

    /**
     * Returned to the caller under the same extra key; starts as the value passed in and becomes
     * true once the server confirms a rename or delete.
     */
    private boolean isNeedUpdateUserGroup = false;

    /**
     * Kept so recycleMemory can tell whether the connection's single listener slot still holds
     * this screen's listener.
     */
    private IIQForMyGroupAbstract iqForMyGroupListener;

    /**
     * Created on the activity's thread during construction, so messages posted from the text
     * watcher or the IQ callbacks are handled on that thread, where the views may be touched.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what)
            {
                case TEXT_IS_UPDATE:

                    // 更新分组名称的文本框数字
                    textLength = contact_edit_usergroupname.getText().length();
                    // The length is re-read from the box rather than carried in the message.
                    // Worked cases: 12 characters give "12/25" in black with done enabled; 30 give
                    // "30/25" in red with the over-limit label shown and done disabled; 0 gives
                    // "0/25" with done disabled.
                    contact_edit_text_number.setText(textLength + "/" + 25);

                    if (textLength <= 0)
                    {
                        contact_edit_text_out_of.setVisibility(View.GONE);
                        contact_edit_text_number.setTextColor(Color.BLACK);

                        finishBt.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
                        finishBt.setClickable(false);
                        // Taps on done now go to the empty listener, so nothing is sent while the
                        // name is empty.
                        finishBt.setOnClickListener(notCheckedListener);
                    } else if (textLength > 25)
                    {
                        contact_edit_text_out_of.setVisibility(View.VISIBLE);

                        contact_edit_text_number.setText(textLength + "/" + 25);
                        contact_edit_text_number.setTextColor(Color.RED);

                        finishBt.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
                        finishBt.setClickable(false);
                        // Same as the empty case: taps go to the empty listener while the name is
                        // over 25 characters.
                        finishBt.setOnClickListener(notCheckedListener);
                    } else
                    {
                        contact_edit_text_out_of.setVisibility(View.GONE);

                        contact_edit_text_number.setText(textLength + "/" + 25);
                        contact_edit_text_number.setTextColor(Color.BLACK);

                        // Done is live only in this range, but the click handler checks the
                        // trimmed name again. A name of only spaces, such as two spaces counting
                        // as 2, enables the button yet sends nothing.
                        finishBt.setBackgroundResource(R.drawable.bar_button_blue2x);
                        finishBt.setClickable(true);
                        finishBt.setOnClickListener(onClickListener);
                    }
                    break;

                case HANDLER_MOD_GROUP_SUCCESS:

                    synchronized (this)
                    {
                        // A confirmed rename sets the flag true so the manager screen reloads its
                        // groups from the database when it resumes.
                        isNeedUpdateUserGroup = true;
                        Intent intentMod = new Intent();
                        intentMod.putExtra("isNeedUpdateUserGroup", isNeedUpdateUserGroup);
                        setResult(RESULT_OK, intentMod);
                    }

                    finish();

                    break;

                case HANDLER_DELETE_GROUP_SUCCESS:

                    synchronized (this)
                    {
                        // Same result as a rename: the caller only learns that the list changed,
                        // not which group went.
                        isNeedUpdateUserGroup = true;
                        Intent intentDel = new Intent();
                        intentDel.putExtra("isNeedUpdateUserGroup", isNeedUpdateUserGroup);
                        setResult(RESULT_OK, intentDel);
                    }

                    finish();

                    break;

                default:
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_edit_usergroup);

        ExitAppliation.getInstance().addActivity(this);

        // The flag passed down by the manager is carried through, so leaving without any change
        // returns what was given.
        isNeedUpdateUserGroup = getIntent().getBooleanExtra("isNeedUpdateUserGroup", false);

        // Views are found first because initUserGroupData fills the name box and sets the done
        // button, and both need the widgets.
        initContactGroupEditTitleView();
        initContactGroupEditView();
        initUserGroupData();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The watcher is attached after onCreate has filled the box, so the initial setText posts
        // no counter update; the first counter comes from initUserGroupData.
        updateEditText();

        // Registering again on each resume makes this screen's listener the one in the shared slot
        // whenever the screen comes back to the front.
        registerIQListener();
    }

    /**
     * 监听Iq返回
     */
    private void registerIQListener()
    {
        // Failed results are ignored: nothing is posted, the screen stays open and the user may
        // try again.
        iqForMyGroupListener = new IIQForMyGroupAbstract()
        {

            @Override
            public void receiveIQForMod(boolean modGroupResult)
            {
                if (modGroupResult)
                {
                    L.d("ContactGroupEditActivity", "修改分组成功");

                    Message message = new Message();
                    message.what = HANDLER_MOD_GROUP_SUCCESS;
                    handler.sendMessage(message);

                }
            }

            @Override
            public void receiveIQForDelete(boolean deleteGroupResult, String groupid)
            {
                if (deleteGroupResult)
                {
                    L.d("ContactGroupEditActivity", "成功删除了分组");
                    Message message = new Message();
                    message.what = HANDLER_DELETE_GROUP_SUCCESS;
                    message.obj = groupid;
                    handler.sendMessage(message);
                }

            }
        };
        // The connection holds one listener in this field, so assigning here replaces whatever
        // listener was set before.
        ImService.imSmack.iIQForMyGroupInterface = iqForMyGroupListener;

    }

    private void initUserGroupData()
    {
        // A "userGroupModel" extra with a non-null group name is required, or this throws. It is
        // read once in onCreate, so edits survive a pause and resume.
        userGroupModel = (UserGroupModel) getIntent().getSerializableExtra("userGroupModel");

        contactGroupName = userGroupModel.getGroupName();
        textLength = contactGroupName.length();

        // 加载分组数据
        contact_edit_usergroupname.setText(contactGroupName);
        contact_edit_usergroupname.setSelection(textLength);
        contact_edit_text_number.setText(textLength + "/" + 25);

        // In onCreate the watcher is not attached yet, so the done button is set here.
        // This branch only distinguishes empty from non-empty.
        if (textLength <= 0)
        {
            finishBt.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
            finishBt.setClickable(false);
            finishBt.setOnClickListener(notCheckedListener);
        } else
        {
            finishBt.setBackgroundResource(R.drawable.bar_button_blue2x);
            finishBt.setClickable(true);
            finishBt.setOnClickListener(onClickListener);
        }
    }

    // 计算文本长度
    public void updateEditText()
    {

        // Each text change posts a TEXT_IS_UPDATE message rather than touching the views directly;
        // the handler does the redraw.
        contact_edit_usergroupname.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String edittext = s.toString();
                textLength = (edittext).length();

                Message message = new Message();
                message.what = TEXT_IS_UPDATE;
                handler.sendMessage(message);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }

        });

    }

    private void initContactGroupEditTitleView()
    {

        titleTextWidget = (TextView) findViewById(R.id.title_text);

        backToUserGroupManagerBt = (Button) findViewById(R.id.text_left_btn);

        finishBt = (Button) findViewById(R.id.text_right_btn);

        titleTextWidget.setText(getString(R.string.contact_edit_usergroup));
        backToUserGroupManagerBt.setText(getString(R.string.contact_edit_admin_usergroup));
        finishBt.setText(getString(R.string.public_done));

        // 限制返回按钮的文字字数
        if (backToUserGroupManagerBt.getText().toString().length() > 8)
        {
            // Worked case: a 10-character label keeps its first 8 characters and gains "...", 11
            // characters shown in all.
            backToUserGroupManagerBt.setText(getString(R.string.contact_edit_admin_usergroup).toString().substring(0, 8) + "...");

        }

        backToUserGroupManagerBt.setOnClickListener(onClickListener);
        // Done starts on the full listener; initUserGroupData then picks its listener from the
        // loaded name.
        finishBt.setOnClickListener(onClickListener);

    }

    private void initContactGroupEditView()
    {
        contact_edit_usergroupname = (EditTextWithDel) findViewById(R.id.contact_edit_usergroupname);

        contact_edit_text_number = (TextView) findViewById(R.id.contact_edit_text_number);
        contact_edit_text_out_of = (TextView) findViewById(R.id.contact_edit_text_out_of);

        contact_edit_remove_usergroup = (Button) findViewById(R.id.contact_edit_remove_usergroup);
        // The delete button shares the same listener, which tells the three buttons apart by view
        // ID.
        contact_edit_remove_usergroup.setOnClickListener(onClickListener);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back returns the flag just like the left button, so the manager learns of changes
        // whichever way the user leaves.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            synchronized (this)
            {
                Intent intent = new Intent();
                intent.putExtra("isNeedUpdateUserGroup", isNeedUpdateUserGroup);
                setResult(RESULT_OK, intent);
            }
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Set on done while the name is empty or too long, so taps do nothing.
     */
    private View.OnClickListener notCheckedListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {

        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.text_left_btn:

                    synchronized (this)
                    {
                        Intent intent = new Intent();
                        intent.putExtra("isNeedUpdateUserGroup", isNeedUpdateUserGroup);
                        setResult(RESULT_OK, intent);
                    }

                    finish();

                    break;
                case R.id.text_right_btn:
                    // Trimmed before the length test, so the name sent has no leading or trailing
                    // spaces.
                    String groupname = contact_edit_usergroupname.getText().toString().trim();
                    if (groupname.length() <= 25 && groupname.length() > 0)
                    {
                        modGroupItem(groupname);
                    }

                    break;
                case R.id.contact_edit_remove_usergroup:

                    // Deletion needs confirming in the dialog; cancel leaves everything as it is.
                    LZDialog.showSelectDialog(
                            ContactEditUserGroupActivity.this,
                            getString(R.string.public_dialog_title),
                            getString(R.string.contact_edit_usergroup_dialog_delete),
                            getString(R.string.public_ok),
                            getString(R.string.public_cancel), 0,
                            new LZDialog.DialogClickListener()
                            {
                                @Override
                                public void confirm()
                                {
                                    // Uses the group ID from the intent's model, not the text in
                                    // the name box.
                                    deleteGroupItem(userGroupModel.getGroupID());
                                }

                                @Override
                                public void cancel()
                                {

                                }
                            });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 修改分组
     * 
     * @param groupname
     */
    private synchronized void modGroupItem(String groupname)
    {

        // Without a live connection nothing is sent and no reply will come, so the screen stays
        // open.
        if (ImService.imSmack != null)
        {
            String groupid = userGroupModel.getGroupID();
            HashMap<String, Object> otherPara = new HashMap<String, Object>();

            otherPara.put("groupid", groupid);
            otherPara.put("groupname", groupname);
            // The reply comes back later through receiveIQForMod; this method does not wait for
            // it.
            ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzmygroup, R.string.iq_lztype_lzmygroup_proce_mod, otherPara);
        }
    }

    private synchronized void deleteGroupItem(String groupid)
    {
        if (ImService.imSmack != null)
        {
            HashMap<String, Object> otherPara = new HashMap<String, Object>();
            otherPara.put("groupid", groupid);
            ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzmygroup, R.string.iq_lztype_lzmygroup_proce_delete, otherPara);
        }
    }

    @Override
    protected void onDestroy()
    {
        recycleMemory();
        super.onDestroy();
    }

    private void recycleMemory()
    {
        ExitAppliation.getInstance().removeActivity(this);

        titleTextWidget.setText(null);
        backToUserGroupManagerBt.setText(null);
        backToUserGroupManagerBt.setOnClickListener(null);
        finishBt.setText(null);
        finishBt.setOnClickListener(null);
        contact_edit_remove_usergroup.setText(null);
        contact_edit_remove_usergroup.setOnClickListener(null);
        contact_edit_remove_usergroup = null;
        titleTextWidget = null;
        backToUserGroupManagerBt = null;

        contact_edit_usergroupname = null;
        contact_edit_text_number = null;
        contact_edit_text_out_of = null;

        textLength = 0;

        userGroupModel = null;
        contactGroupName = null;

        notCheckedListener = null;
        onClickListener = null;

        // The shared slot is cleared only if it still holds this screen's listener, so a listener
        // set by another screen after this one stays in place.
        if (ImService.imSmack != null && ImService.imSmack.iIQForMyGroupInterface == iqForMyGroupListener)
        {
            ImService.imSmack.iIQForMyGroupInterface = null;
        }
        iqForMyGroupListener = null;

        // Pending messages are dropped before the handler is nulled, so a queued counter update or
        // success message cannot run against the nulled views.
        handler.removeCallbacksAndMessages(null);
        handler = null;

    }

}
