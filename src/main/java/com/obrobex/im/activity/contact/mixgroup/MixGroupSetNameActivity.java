/*
 * Screen for renaming a multi-person group. onResume reads a PublicGroupModel from the intent,
 * fills the name field, shows an "n/25" counter, and enables the done button only for names of 1
 * to 25 characters. Each text change posts TEXT_IS_UPDATE on a private EventBus, and the
 * main-thread handler refreshes the counter and button. Pressing done pings the server, then sends
 * a rename IQ; a successful reply posts SET_MIX_GROUP_MODEL_NAME_SUCCESS, which returns the group
 * id and a "mod" flag to the caller. A rename made on another client for the same group updates
 * the field and also sets that flag.
 */
package com.obrobex.im.activity.contact.mixgroup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZEventBusMessage;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.interfaces.IIQForMixGroupAbatract;
import com.obrobex.im.util.L;
import com.obrobex.im.view.EditTextWithDel;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * 功能描述 ：多人组，修改名称View
 */
public class MixGroupSetNameActivity extends ActivitySupport {

    private static final String TAG                             = "MixGroupSetNameActivity";
    private              PublicGroupModel mixGroupModel         = null;
    /**
     * Returned to the caller as the "mod" extra. It is set to true after a confirmed rename or a
     * matching remote rename, and the back key resets it to false.
     */
    private              boolean          mixGroupNameIsMod     = false;
    private              String           groupName             = null;
    private static final int              TEXT_IS_UPDATE        = 1;
    private static final int              SET_MIX_GROUP_MODEL_NAME_SUCCESS = 2;
    /**
     * Shared by the text watcher, the event handler and the remote-rename runnable; the handler
     * re-reads it from the field before deciding the button state.
     */
    private              int              textLength            = 0;
    private              EditTextWithDel  et_group_name         = null;
    private              TextView         tv_text_number         = null;
    private              TextView         tv_text_out_of         = null;
    private              Button           bt_del_group          = null;
    /**
     * A private bus instance, not the default one, so only the handler registered on it receives
     * this screen's messages; it is nulled again in recycleMemory.
     */
    private              EventBus eventBus                          = new EventBus();
    private              MixGroupSetNameEventHandler mixGroupSetNameEventHandler = new MixGroupSetNameEventHandler();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The result intent is set before super handles the key, and this relies on onResume
        // having already loaded mixGroupModel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.mixGroupNameIsMod = false;
            backToMixGroupInfoView(mixGroupModel.getGroupID());
        }
        return super.onKeyDown(keyCode, event);
    }

    //返回到多人组信息界面
    private void backToMixGroupInfoView(String groupid) {
        // The caller always gets RESULT_OK, even on back or cancel, and tells the cases apart only
        // by the "mod" boolean.
        Intent intent = new Intent();
        intent.putExtra("groupid", groupid);
        intent.putExtra("mod", this.mixGroupNameIsMod);
        this.setResult(Activity.RESULT_OK, intent);
        finish();
    }


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 将当前活动注册到EventBus
        this.eventBus.register(this.mixGroupSetNameEventHandler);
        setContentView(R.layout.edit_group);
        //将该Activity压入Activity栈
        ExitAppliation.getInstance().addActivity(this);
        //设置Title界面
        initSetPublicGroupModelNameTitleView();
        //设置界面
        initSetPublicGroupModelNameView();
    }

    //设置Title界面
    private void initSetPublicGroupModelNameTitleView() {
        // Fills the nav_* view fields from the base class, so it must run before any of them is
        // used below.
        super.getNavAreaControl();
        nav_titleText.setVisibility(View.VISIBLE);
        nav_text_left_btn.setVisibility(View.VISIBLE);

        nav_text_right_btn.setVisibility(View.VISIBLE);
        nav_text_right_btn.setText(getResources().getString(R.string.public_done));

        nav_titleText.setText(getResources().getString(R.string.contact_chatinfo_mixgroup_name));
        nav_text_left_btn.setText(getResources().getString(R.string.contact_chatinfo));

        nav_text_right_btn.setTextColor(Color.WHITE);

        // Both nav buttons share one listener, which tells them apart by view id.
        nav_text_right_btn.setOnClickListener(onClickListener);
        nav_text_left_btn.setOnClickListener(onClickListener);
    }

    //设置界面
    private void initSetPublicGroupModelNameView() {
        bt_del_group = (Button) findViewById(R.id.bt_del_group);
        et_group_name = (EditTextWithDel) findViewById(R.id.et_group_name);
        tv_text_number = (TextView)findViewById(R.id.tv_text_number);
        tv_text_out_of = (TextView)findViewById(R.id.tv_text_out_of);
        bt_del_group.setVisibility(View.GONE);
        tv_text_number.setTextColor(Color.BLACK);
    }

    @Override
    protected void onResume() {
        // The data is loaded before the watcher is attached, so on the first resume the initial
        // setText posts nothing, and initPublicGroupModelData sets the counter and button
        // directly. registerIQListener then points the service's group IQ callbacks at this
        // screen.
        super.onResume();
        // 更新当前活动到全局变量
        LZImApplication.getInstance().getSpUtil().setCurrentActiviry(this.getCurrentActivityName());

        //对传递过来的数据进行初始化
        initPublicGroupModelData();
        //对editText进行操作
        updateEditText();
        // 初始化IM监听器
        this.registerIQListener();
    }

    //对传递过来的数据进行初始化
    private void initPublicGroupModelData() {
        //获取相应的PublicGroupModel，属性等
        mixGroupModel = (PublicGroupModel)this.getIntent().getSerializableExtra("mixGroupModel");
        // The intent must carry a "mixGroupModel" extra; if it is missing, the cast yields null
        // and this call throws.
        groupName = mixGroupModel.getGroupName();
        String groupid = mixGroupModel.getGroupID();
        L.d(TAG, groupid);

        // Example: the name "Team" gives textLength 4, so the field is filled, the cursor goes to
        // 4, the counter reads "4/25" and the done button is enabled.
        if (!TextUtils.isEmpty(groupName)) {
            textLength = groupName.length();
            et_group_name.setText(groupName);
        }else  {
            textLength = 0;
            tv_text_number.setText("0/25");
        }

        // An empty name greys out the done button and swaps in the no-op listener.
        if (textLength <= 0) {
            nav_text_right_btn.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
            nav_text_right_btn.setClickable(false);
            nav_text_right_btn.setOnClickListener(this.notCheckedListener);
        } else if (textLength >= 25) {
            // A name of 25 or more characters puts the cursor at 25 and shows "25/25". The real
            // length is recomputed on the next edit.
            et_group_name.setSelection(25);
            tv_text_number.setText("25/25");
            nav_text_right_btn.setBackgroundResource(R.drawable.bar_button_blue2x);
            nav_text_right_btn.setClickable(true);
            nav_text_right_btn.setOnClickListener(this.onClickListener);
        } else {
            et_group_name.setSelection(textLength);
            tv_text_number.setText(textLength + "/" + 25);
            nav_text_right_btn.setBackgroundResource(R.drawable.bar_button_blue2x);
            nav_text_right_btn.setClickable(true);
            nav_text_right_btn.setOnClickListener(this.onClickListener);
        }
    }

    //对editText进行操作
    public void updateEditText(){
        et_group_name.addTextChangedListener( new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String edittext = s.toString();
                // Only the length is stored here; all view updates happen in the handler after the
                // post.
                textLength = edittext.length();
                LZEventBusMessage message = new LZEventBusMessage();
                message.what = TEXT_IS_UPDATE;
                MixGroupSetNameActivity.this.eventBus.post(message);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 按钮点击事件
     */
    private View.OnClickListener onClickListener= new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.text_left_btn :
                    if(mixGroupModel != null){
                        backToMixGroupInfoView(mixGroupModel.getGroupID());
                    }
                    break;
                case R.id.text_right_btn :
                    // The name is trimmed before the range check, but the counter counts untrimmed
                    // text. Example: "   " enables the button with length 3, yet trims to length
                    // 0, so pressing done sends nothing.
                    final String newMixGroupName = et_group_name.getText().toString().trim();
                    if (newMixGroupName.length() <= 25 && newMixGroupName.length() > 0) {
                        // The rename is sent only after the base class's server ping calls back;
                        // the findConnect value is not used.
                        MixGroupSetNameActivity.this.isConnectedWithServer(new ConnectWithServerListener() {

                            @Override
                            public void onAfterReceivePingIQ(String findConnect) {
                                // 设置新的多人组名称
                                MixGroupSetNameActivity.this.setMixGroupName(newMixGroupName);
                            }
                        });
                    }
                    break;
                default :
                    break;
            }
        }
    };

    /**
     * Installed whenever the name is empty or too long. setOnClickListener makes a view clickable
     * again, so this no-op listener, not setClickable(false), is what stops the done button from
     * acting.
     */
    private View.OnClickListener notCheckedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    @Override
    protected void onDestroy() {
        //回收相应的静态变量
        this.recycleMemory();
        // Cleanup runs before super.onDestroy, while the fields are still set.
        super.onDestroy();
    }

    //回收相应的静态变量
    private void recycleMemory(){
        //改变标志位
        LZDataManager.isNeedRefreshMsgListView = true;
        //释放该activity
        ExitAppliation.getInstance().removeActivity(this);

        //清空FaceCache
        if(LZImApplication.chatFaceCache != null){
            // chatFaceCache is a static application-wide cache, so this empties it for every
            // screen, not just this one.
            LZImApplication.chatFaceCache.evictAll();
        }
        // 将当前类从事件触发器中移除
        this.eventBus.unregister(this.mixGroupSetNameEventHandler);
        // The handler is unregistered first, then both references are dropped.
        this.mixGroupSetNameEventHandler = null;
        this.eventBus = null;
    }

    @Override
    protected void registerIQListener() {
        // If imSmack is null, no callbacks are installed, so a rename reply never reaches this
        // screen.
        if (ImService.imSmack != null) {
            // The service holds a single callback slot, and this assignment replaces whatever
            // listener another screen installed there.
            ImService.imSmack.iIQForMixGroupInterface = new IIQForMixGroupAbatract() {
                @Override
                public void receiveIQForMod(boolean issuccess, String groupid) {
                    // A failed rename posts nothing, so the screen stays open with the typed text.
                    if (issuccess) {
                        LZEventBusMessage message = new LZEventBusMessage();
                        message.what = SET_MIX_GROUP_MODEL_NAME_SUCCESS;
                        // The group id travels in obj so the handler can return it to the caller.
                        message.obj = groupid;
                        MixGroupSetNameActivity.this.eventBus.post(message);
                    }

                }

                @Override
                public void receiveIQForSetQuitPCAndAndroidOnLine() {
                    // When the other client signals a quit, the activity stack is unwound via
                    // ExitAppliation instead of returning a result.
                    ExitAppliation.getInstance().finishToMixGroupListActivityWithSetMixGroupName();
                }


                @Override
                public void receiveIQForSetModMixGroupPCAndAndroidOnLine(String groupid, String groupname) {
                    if (mixGroupModel == null) return;
                    // 不处于相关多人组界面时不做处理
                    if (!mixGroupModel.getGroupID().equals(groupid)) return;
                    mixGroupNameIsMod = true;
                    groupName = groupname;
                    // The callback's view changes are run on the UI thread via runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(groupName)) {
                                textLength = groupName.length();
                                // setText fires the watcher, which posts TEXT_IS_UPDATE, so the
                                // handler refreshes the counter and button for the new name.
                                et_group_name.setText(groupName);
                                et_group_name.setSelection(groupName.length());
                            } else {
                                textLength = 0;
                                tv_text_number.setText("0/25");
                                et_group_name.setSelection(textLength);
                            }
                        }
                    });
                }
            };
        }
    }

    // 设置新的多人组名称
    private void setMixGroupName(final String newMixGroupName) {
        String groupid = mixGroupModel.getGroupID();

        // The reply comes back asynchronously through receiveIQForMod; nothing here waits for it.
        HashMap<String,Object> otherPara = new HashMap<String,Object>();
        otherPara.put("groupid", groupid);
        otherPara.put("groupname", newMixGroupName);
        otherPara.put("renamestate", 1);
        // 调用接口
        MixGroupSetNameActivity.this.imService.sendLZIQToXmppServer(R.string.iq_lztype_lzmixgroup,
                R.string.iq_lztype_lzmixgroup_proce_mod, otherPara);
    }

    /**
     * Receives this screen's bus messages and applies the counter, button and result logic.
     */
    protected class MixGroupSetNameEventHandler {
        /**
         * greenrobot EventBus calls onEventMainThread on the main thread, so lzEvent may touch
         * views directly.
         */
        public void onEventMainThread(LZEventBusMessage msg){

            L.log2File(TAG + ".onEventMainThread.what", String.format("%s", Integer.valueOf(msg.what)));

            lzEvent(msg);
        }
        public void lzEvent(LZEventBusMessage msg){
            switch (msg.what) {
                case TEXT_IS_UPDATE :
                    // This first write uses the length from the watcher and is overwritten by
                    // every branch except the empty one. Example: clearing the field gives
                    // textLength 0, so the counter shows "0/25".
                    tv_text_number.setText(textLength + "/" + 25);
                    //刷新数据
                    textLength = et_group_name.getText().length();
                    if (textLength <= 0) {
                        tv_text_out_of.setVisibility(View.GONE);
                        tv_text_number.setTextColor(Color.BLACK);
                        //有效字符为空
                        nav_text_right_btn.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
                        nav_text_right_btn.setClickable(false);
                        nav_text_right_btn.setOnClickListener(notCheckedListener);
                    } else if (textLength > 25) {
                        tv_text_out_of.setVisibility(View.VISIBLE);
                        tv_text_number.setText(textLength + "/" + 25);
                        tv_text_number.setTextColor(Color.RED);
                        //设置不可点击
                        nav_text_right_btn.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
                        nav_text_right_btn.setClickable(false);
                        nav_text_right_btn.setOnClickListener(notCheckedListener);
                    } else {
                        tv_text_out_of.setVisibility(View.GONE);
                        tv_text_number.setText(textLength + "/" + 25);
                        tv_text_number.setTextColor(Color.BLACK);
                        //有效字符不为空
                        nav_text_right_btn.setBackgroundResource(R.drawable.bar_button_blue2x);
                        nav_text_right_btn.setClickable(true);
                        nav_text_right_btn.setOnClickListener(onClickListener);
                    }
                    break;
                case SET_MIX_GROUP_MODEL_NAME_SUCCESS :
                    // Marks the name as changed so the caller receives mod=true along with the
                    // group id from the reply.
                    mixGroupNameIsMod = true;
                    String groupid = (String) msg.obj;
                    backToMixGroupInfoView(groupid);
                    break;
                default :break;
            }

        }

    }

}
