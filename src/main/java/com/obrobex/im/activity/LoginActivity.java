/*
 * Runs the login screen of the messaging client. onCreate compares the app-info table's stored
 * version with the installed versionCode and reads the persisted logged-in flag; it then either
 * forwards straight to MainActivity or builds the form through initView, which prefills it from
 * the preference helper. Pressing Login runs loginToXmppServer, which checks the fields, saves
 * them, starts the 20-second ConnectionOutTimeProcess watchdog and the progress dialog, and asks
 * imService to log in. Results come back through connectionStatusChanged, which stops the watchdog
 * and either opens MainActivity or shows a mapped error. If the watchdog expires first, it posts
 * LOGIN_OUT_TIME to mHandler. The touch, text and keyboard-size listeners share the three fields'
 * clickable flags to decide which clear button and cursor are shown.
 */
package com.obrobex.im.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.bll.SoftWareUpdateBll;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.AppInfoDB;
import com.obrobex.im.db.LZIMDBHelper;
import com.obrobex.im.util.DialogUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.NetUtil;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZLoginInputMethodLayout;
import com.obrobex.im.view.LZLoginInputMethodLayout.OnSizeChangedListener;

import java.util.Locale;

/**
 * 类描述：登录流程 Activity
 */
public class LoginActivity extends ActivitySupport implements OnClickListener {
    /**
     * Log tag passed to L.d in this class.
     */
    private static final String TAG = "LoginActivity";
    /**
     * 登录按钮
     */
    private Button mLoginBtn;
    /**
     * 服务器地址设置
     */
    private ImageView mSetLoginServer;
    /**
     * Inline server-address row and its divider line, shown or hidden in initView according to the
     * server-enable setting.
     */
    private RelativeLayout setServerLayout;
    private View setServerLine;
    /**
     * 用户输入控件
     */
    private EditText et_uername, et_password, et_server;
    /**
     * 清除按钮
     */
    private Button clean_uername, clean_password, clean_server;
    /**
     * 版本号控件
     */
    private TextView lzIMCurrentVersion;
    /**
     * The touch and keyboard listeners are kept in fields so that onDestroy can drop its
     * references to them.
     */
    private EditTextUserNameOnTouchListener editTextUserNameOnTouchListener;

    private EditTextPasswordOnTouchListener editTextPasswordOnTouchListener;
    private EditTextServerOnTouchListener editTextServerOnTouchListener;
    /** 监听输入法拉起的布局变化 **/
    private InputMethodSizeChangeListener inputMethodSizeChangeListener;
    /**
     * 登录超时消息码
     */
    private static final int LOGIN_OUT_TIME = 0;

    /**
     * Activity布局Layout对象
     **/
    private LZLoginInputMethodLayout loginLayout;
    /**
     * 输入内容布局LinearLayout对象
     **/
    private LinearLayout login_btlayout;
    /**
     * logo对象图片对象LinearLayout
     **/
    private LinearLayout login_imlogoview;

    /**
     * Created in onCreate before initView, which reads the current version name from it for the
     * version label.
     */
    private SoftWareUpdateBll imUpdateBll;
    /**
     * 登陆超时控制对象
     */
    private ConnectionOutTimeProcess mLoginOutTimeProcess;
    /**
     * Progress dialog shown while a login is in flight; connectionStatusChanged ignores every
     * callback unless this dialog is showing.
     */
    private Dialog loginDialog;
    /**
     * Cleared when the screen is opened after a logout-button press or a forced logout, so
     * initView does not refill the saved password.
     */
    private boolean isAutoInitPwd = true;
    /**
     * Created on the UI thread during construction, so it handles messages there; the watchdog
     * thread cannot touch views and posts LOGIN_OUT_TIME here instead.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOGIN_OUT_TIME:
                    // The watchdog is stopped first so that it cannot post a second timeout, and
                    // then the dialog is closed before the error is shown.
                    if (mLoginOutTimeProcess != null && mLoginOutTimeProcess.running) {
                        mLoginOutTimeProcess.stop();
                    }
                    if (loginDialog != null && loginDialog.isShowing()) {
                        loginDialog.dismiss();
                    }
                    LZDialog.showRadioDialog(LoginActivity.this, getString(R.string.public_dialog_title),
                            getString(R.string.login_connect_error), getString(R.string.public_ok),
                            8, null);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LZImApplication.mSpUtil = null;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Both versions default to 1. If the package lookup fails and the table holds no version,
        // 1 < 1 is false, so the saved login name is kept.
        int currentVersionCode = 1;
        int appInfoVersion = 1;
        try {// 获取当前版本号码
            // Reads the versionCode of the package named by the app_identifier string resource.
            currentVersionCode = this.getPackageManager().getPackageInfo(getString(R.string.app_identifier), 0).versionCode;
        } catch (NameNotFoundException e) {
            L.e("获取版本号出错", e.getMessage());
        }
        // 判断是当前版本号 与 AppInfo表版本号大小
        AppInfoDB appInfoDB = new AppInfoDB(this);
        String strDBVersion = appInfoDB.getAppInfoValue(this.getString(R.string.appinfo_version));// 获取AppInfo表的版本号
        if (!TextUtils.isEmpty(strDBVersion)) {
            // Integer.parseInt throws NumberFormatException on a non-numeric stored value, and
            // nothing here catches it.
            appInfoVersion = Integer.parseInt(strDBVersion);
        }
        // Example: table version 3 and installed versionCode 4 clear the previous login name;
        // equal values leave it alone.
        if (appInfoVersion < currentVersionCode) {// 清空上次登录名称
            getSpUtil().setPreUserLoginName("");
        }
        // 判断程序是否登录成功
        boolean isLoginIn = getSpUtil().getAppIsLoginIn();
        L.d(TAG, "IsLoginIn:" + (isLoginIn ? "true" : "false"));
        // The form is skipped only when the logged-in flag is set and the table version is not
        // behind the installed one, so after an upgrade (3 < 4) the user goes through the form
        // again.
        if (isLoginIn && (appInfoVersion >= currentVersionCode)) {
            // 重置数据库单例对象
            LZIMDBHelper.lzimdbHelper = null;
            getSpUtil().setLoginId("");
            getSpUtil().setIsNeedUpdateVersion(false);
            LZDataManager.isNeedCheckVersion = true;
            LZDataManager.isNeedShowAlertInMainActivity = true;
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            getSpUtil().setLoginIsAsny(true);
            startActivity(intent);
            // Finishing here keeps this screen out of the back stack once MainActivity is open.
            finish();
        } else {
            // Both logout extras wipe the stored password; only a forced logout also explains
            // itself with a dialog.
            if (getIntent().getBooleanExtra("isclicklogoutbtn", false)) {
                isAutoInitPwd = false;
                getSpUtil().setUserPassWord("");
            }
            if (getIntent().getBooleanExtra("otherloginout", false)) {
                isAutoInitPwd = false;
                getSpUtil().setUserPassWord("");
                LZDialog.showRadioDialog(this, this.getString(R.string.public_dialog_title),
                        this.getString(R.string.public_systemnotice_loginout), this.getString(R.string.public_ok),
                        8, null);
            }
            // Must be created before initView, which reads the current version name from it.
            imUpdateBll = new SoftWareUpdateBll(this);
            initView();
        }
    }

    /**
     * 布局所涉及视图控制
     */
    private void initView() {
        // The custom root layout reports keyboard show and hide as size changes, which are handled
        // by InputMethodSizeChangeListener.
        this.loginLayout = (LZLoginInputMethodLayout) this.findViewById(R.id.login_layout);
        this.login_btlayout = (LinearLayout) this.findViewById(R.id.login_btlayout);
        this.login_imlogoview = (LinearLayout) this.findViewById(R.id.login_imlogoview);
        this.inputMethodSizeChangeListener = new InputMethodSizeChangeListener();
        loginLayout.setOnSizeChangedListener(inputMethodSizeChangeListener);
        // The dialog is built up front; loginToXmppServer rebuilds it only if this reference is
        // null.
        loginDialog = DialogUtil.getLoginDialog(this);
        mLoginOutTimeProcess = new ConnectionOutTimeProcess();
        et_uername = (EditText) findViewById(R.id.et_uername);
        et_password = (EditText) findViewById(R.id.et_password);
        et_server = (EditText) findViewById(R.id.et_server);
        clean_uername = (Button) findViewById(R.id.clear_uername);
        clean_password = (Button) findViewById(R.id.clear_password);
        clean_server = (Button) findViewById(R.id.clear_server);
        lzIMCurrentVersion = (TextView) findViewById(R.id.login_version);
        // The version label keeps its layout text when the name comes back empty.
        String currentVersionName = imUpdateBll.getLZIMCurrentVersionName();
        if (!TextUtils.isEmpty(currentVersionName)) {
            lzIMCurrentVersion.setText(getString(R.string.login_version) + currentVersionName);
        }
        et_uername.setOnClickListener(this);
        et_password.setOnClickListener(this);
        et_server.setOnClickListener(this);
        clean_uername.setOnClickListener(this);
        clean_password.setOnClickListener(this);
        clean_server.setOnClickListener(this);
        // 注册文本变动
        et_uername.addTextChangedListener(new EditTextListener(et_uername));
        et_password.addTextChangedListener(new EditTextListener(et_password));
        et_server.addTextChangedListener(new EditTextListener(et_server));
        // 获取数据
        String account = getSpUtil().getUserLoginName().trim();
        String password = getSpUtil().getUserPassWord().trim();
        String xmppserver = getSpUtil().getXmppServer().trim();
        if (!TextUtils.isEmpty(account)) {
            et_uername.setText(account);
            et_uername.setSelection(account.length());
        }
        // The saved password is restored only when no logout extra cleared isAutoInitPwd.
        if (isAutoInitPwd && !TextUtils.isEmpty(password)) {
            et_password.setText(password);
            et_password.setSelection(password.length());
        }
        if (!TextUtils.isEmpty(xmppserver)) {
            et_server.setText(xmppserver);
            et_server.setSelection(xmppserver.length());
        }
        // 清除按钮初始化
        clean_uername.setVisibility(View.GONE);
        clean_password.setVisibility(View.GONE);
        clean_server.setVisibility(View.GONE);
        // "0" shows the inline server row, "1" hides every server control, and "2" shows only the
        // icon that opens a server dialog. Any other value leaves the layout defaults. A null
        // value would throw on equals.
        String setServerCode = getSpUtil().getServerEnable();
        mSetLoginServer = (ImageView) findViewById(R.id.login_imageview_serverset);
        setServerLayout = (RelativeLayout) findViewById(R.id.set_server_layout);
        setServerLine = findViewById(R.id.set_server_line);
        if (setServerCode.equals("0")) {
            mSetLoginServer.setVisibility(View.GONE);
            setServerLayout.setVisibility(View.VISIBLE);
            setServerLine.setVisibility(View.VISIBLE);
        } else if (setServerCode.equals("1")) {
            mSetLoginServer.setVisibility(View.GONE);
            setServerLayout.setVisibility(View.GONE);
            setServerLine.setVisibility(View.GONE);
        } else if (setServerCode.equals("2")) {
            mSetLoginServer.setVisibility(View.VISIBLE);
            setServerLayout.setVisibility(View.GONE);
            setServerLine.setVisibility(View.GONE);
            // The dialog is built once and reused. OK copies its text into et_server, which is the
            // field loginToXmppServer reads; Cancel only closes the dialog.
            final Dialog dialog = new Dialog(this, R.style.DialogStyle);
            dialog.setContentView(R.layout.login_set_server);
            final EditText etSetServer = (EditText) dialog.findViewById(R.id.login_setserver_dialog_title);
            etSetServer.setText(getSpUtil().getXmppServer());
            Button btnOk = (Button) dialog.findViewById(R.id.login_setserver_ok);
            Button btnCancel = (Button) dialog.findViewById(R.id.login_setserver_cancel);
            btnOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new address is written only to the form here; it reaches preferences
                    // when a login is attempted.
                    et_server.setText(etSetServer.getText());
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            mSetLoginServer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the dialog is skipped if it is already showing, and the cursor is
                    // moved to the end of the prefilled address.
                    if (dialog != null && !dialog.isShowing()) {
                        dialog.show();
                        Selection.setSelection(etSetServer.getText(), etSetServer.getText().length());
                    }
                }
            });
        }
        // 登录按钮
        mLoginBtn = (Button) findViewById(R.id.login);
        // 行为监听
        editTextUserNameOnTouchListener = new EditTextUserNameOnTouchListener();
        editTextPasswordOnTouchListener = new EditTextPasswordOnTouchListener();
        editTextServerOnTouchListener = new EditTextServerOnTouchListener();
        et_uername.setOnTouchListener(editTextUserNameOnTouchListener);
        et_password.setOnTouchListener(editTextPasswordOnTouchListener);
        et_server.setOnTouchListener(editTextServerOnTouchListener);
        // 监听登录按钮点击事件
        mLoginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 判断网络连接状态
                if (NetUtil.getNetWorkState(LoginActivity.this) == 0) {// 网络未连接
                    LZDialog.showRadioDialog(LoginActivity.this, getString(R.string.public_dialog_title),
                            getString(R.string.public_network_check), getString(R.string.public_ok),
                            8, null);
                    return;
                } else { // 登陆服务器
                    loginToXmppServer();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Language 1 selects the English logo and Locale.ENGLISH. Language 2, and any other value,
        // keeps Locale.CHINESE; only 2 also sets the Chinese logo.
        ImageView imageViewLogo = (ImageView) findViewById(R.id.login_imlogo);
        int language = getSpUtil().getLZIMLanguage();
        Locale locale = Locale.CHINESE;
        switch (language) {
            case 2:
                imageViewLogo.setImageResource(R.drawable.login_avatar_default);
                break;

            case 1:
                imageViewLogo.setImageResource(R.drawable.login_avatar_default_en);
                locale = Locale.ENGLISH;
                break;
        }
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        // Updating the shared Resources configuration makes later string lookups use the chosen
        // locale, and because this runs on every resume, a language change takes effect when the
        // user returns here.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        getSpUtil().setCurrentActiviry(getCurrentActivityName());
        // Calls the empty override below, so this screen registers no IQ listener.
        registerIQListener();
    }

    /**
     * 登录界面无需注册IQ监听
     */
    @Override
    protected void registerIQListener() {
    }

    /**
     * 登陆用户方法
     */
    private void loginToXmppServer() {
        // 重置数据库单例对象
        LZIMDBHelper.lzimdbHelper = null;
        // Clears the database singleton and the login id and sets the check flags before each
        // attempt, so the session that follows starts fresh.
        getSpUtil().setLoginId("");
        getSpUtil().setIsNeedUpdateVersion(false);
        LZDataManager.isNeedCheckVersion = true;
        LZDataManager.isNeedShowAlertInMainActivity = true;
        if (LZDataManager.isUserSynchronized) {
            LZDataManager.isUserSynchronized = false;
        }
        // Leading, trailing and inner spaces are removed from the account and server, so " ab c "
        // becomes "abc". The password is used exactly as typed, spaces included.
        String account = et_uername.getText().toString().trim().replaceAll(" ", "");
        String password = et_password.getText().toString();
        String xmppserver = et_server.getText().toString().trim().replaceAll(" ", "");
        // The account is checked before the server, and the password may be empty.
        if (TextUtils.isEmpty(account)) {
            String userNameNotNull = this.getString(R.string.username_is_not_null);
            LZDialog.showRadioDialog(this, this.getString(R.string.public_dialog_title), userNameNotNull,
                    this.getString(R.string.public_ok), 8, null);
        } else if (TextUtils.isEmpty(xmppserver)) {
            String xmppServerNotNull = this.getString(R.string.xmppserver_is_not_null);
            LZDialog.showRadioDialog(this, this.getString(R.string.public_dialog_title), xmppServerNotNull,
                    this.getString(R.string.public_ok), 8, null);
        } else {
            // The watchdog is started before the dialog, so the 20-second limit counts from this
            // point.
            if (mLoginOutTimeProcess != null) {
                mLoginOutTimeProcess.start();
            }
            if (loginDialog != null) {
                loginDialog.show();
            } else {
                loginDialog = DialogUtil.getLoginDialog(this);// 加载dialog的Layout
                loginDialog.show();
            }
            // The fields are saved before the network check, so they are kept even when no request
            // is sent.
            getSpUtil().setUserLoginName(account);
            getSpUtil().setUserPassWord(password);
            getSpUtil().setXmppServer(xmppserver);
            // If isConnectedWithNet returns false, no request is sent. The watchdog keeps running,
            // and after 20 seconds the LOGIN_OUT_TIME path closes the dialog and shows the
            // connection error.
            if (super.isConnectedWithNet(true)) {
                // The outcome arrives later through connectionStatusChanged.
                imService.loginAsyncTask(account, password, true);
            }
            
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Repeats the version comparison from onCreate to decide below whether to detach the
        // listeners.
        int currentVersionCode = 1;
        int appInfoVersion = 1;
        try {// 获取当前版本号码
            currentVersionCode = this.getPackageManager().getPackageInfo(getString(R.string.app_identifier), 0).versionCode;
        } catch (NameNotFoundException e) {
            L.e("获取版本号出错", e.getMessage());
        }
        // 判断是当前版本号 与 AppInfo表版本号大小
        AppInfoDB appInfoDB = new AppInfoDB(this);
        String strDBVersion = appInfoDB.getAppInfoValue(this.getString(R.string.appinfo_version));// 获取AppInfo表的版本号
        if (!TextUtils.isEmpty(strDBVersion)) {
            appInfoVersion = Integer.parseInt(strDBVersion);
        }
        if (appInfoVersion < currentVersionCode) {// 清空上次登录名称
            getSpUtil().setPreUserLoginName("");
        }
        // 判断程序是否登录成功
        boolean isLoginIn = getSpUtil().getAppIsLoginIn();
        L.d(TAG, "IsLoginIn:" + (isLoginIn ? "true" : "false"));
        // Stopping the watchdog and removing any queued timeout keeps mHandler from showing a
        // dialog for an activity that is already destroyed.
        if (mLoginOutTimeProcess != null) {
            mLoginOutTimeProcess.stop();
        }
        mHandler.removeMessages(LOGIN_OUT_TIME);
        // Listeners are detached only when the user is not logged in and the table version is
        // behind the installed one.
        if (!isLoginIn && (appInfoVersion < currentVersionCode)) {
            loginLayout.setOnSizeChangedListener(null);
            et_uername.addTextChangedListener(null);
            et_password.addTextChangedListener(null);
            et_server.addTextChangedListener(null);
            mLoginBtn.setOnClickListener(null);
            clean_uername.setOnClickListener(null);
            clean_password.setOnClickListener(null);
            clean_server.setOnClickListener(null);
            editTextUserNameOnTouchListener = null;
            editTextPasswordOnTouchListener = null;
            editTextServerOnTouchListener = null;
            inputMethodSizeChangeListener = null;
            loginDialog = null;
        }
    }

    @Override
    public void connectionStatusChanged(int connectedState, String reason) {
        if (mLoginOutTimeProcess != null) {
            if (mLoginOutTimeProcess.makeItStop || mLoginOutTimeProcess.running) {
                if (loginDialog != null && loginDialog.isShowing()) {
                    if (connectedState == 0) {
                        L.d(TAG, "登录成功：" + reason);
                        // "login success" is only the first stage. The dialog stays open with its
                        // text switched to login_getdata, and makeItStop is set so the later sync
                        // or async callback still passes the check above even though running is
                        // now false.
                        if (reason.equals("login success")) {// 正常登录成功
                            mLoginOutTimeProcess.stop();
                            mLoginOutTimeProcess.makeItStop = true;
                            TextView titleText = (TextView) loginDialog.findViewById(R.id.dialogText);
                            String login_getdata = getString(R.string.login_getdata);
                            // setEms sizes the text view to one em per character of the new
                            // message.
                            titleText.setEms(login_getdata.length());
                            titleText.setText(login_getdata);
                        } else if (reason.equals("sync lgoin success") || reason.equals("asyn lgoin success")) {
                            mLoginOutTimeProcess.stop();
                            mLoginOutTimeProcess.makeItStop = false;
                            if (loginDialog != null) {
                                loginDialog.dismiss();
                            }
                            Intent intent = new Intent();
                            intent.setClass(LoginActivity.this, MainActivity.class);
                            if (reason.equals("asyn lgoin success")) {
                                L.d("MessageActivity", "数据异步登录完成-----------");
                                getSpUtil().setLoginIsAsny(true);
                                getSpUtil().setLoginAsnyFinish(true);
                            }
                            intent.putExtra("isasyn", "true");
                            startActivity(intent);
                            // The persisted logged-in flag is what lets the next onCreate skip the
                            // form.
                            getSpUtil().setAppIsLoginIn(true);
                            finish();
                        }
                    } else if (connectedState == -1) {
                        L.d(TAG, "登录失败：" + reason);
                        mLoginOutTimeProcess.stop();
                        mLoginOutTimeProcess.makeItStop = true;
                        getSpUtil().setAppIsLoginIn(false);
                        if (loginDialog != null) {
                            loginDialog.dismiss();
                        }
                        // 默认登录失败
                        String errorMsg = getString(R.string.public_request_failed);
                        // 网络错误
                        if (reason.equals("network error")) {
                            errorMsg = getString(R.string.public_network_request_error);
                        }// 连接错误
                        else if (reason.equals("login connect failed")) {
                            errorMsg = getString(R.string.login_connect_error);
                        }// 登录失败
                        else if (reason.equals("login check failed")) {
                            errorMsg = getString(R.string.login_check_error);
                        } else if (reason.equals("error-1")) {
                            errorMsg = getString(R.string.login_check_error_1);
                        } else if (reason.equals("error-2")) {
                            errorMsg = getString(R.string.login_check_error_2);
                        } else if (reason.equals("error-2.1")) {
                            errorMsg = getString(R.string.login_check_error_21);
                        } else if (reason.equals("error-2.2")) {
                            errorMsg = getString(R.string.login_check_error_22);
                        } else if (reason.equals("error-3")) {
                            errorMsg = getString(R.string.login_check_error_3);
                        } else if (reason.equals("error-4")) {
                            errorMsg = getString(R.string.login_check_error_4);
                        } else if (reason.equals("error-5")) {
                            errorMsg = getString(R.string.login_check_error_5);
                        } else if (reason.equals("error-6")) {
                            errorMsg = getString(R.string.login_check_error_6);
                        } else if (reason.equals("error-7.1")) {
                            errorMsg = getString(R.string.login_check_error_71);
                        } else if (reason.equals("error-7.2")) {
                            errorMsg = getString(R.string.login_check_error_72);
                        }
                        LZDialog.showRadioDialog(LoginActivity.this, getString(R.string.public_dialog_title),
                                errorMsg, getString(R.string.public_ok), 8, null);
                    }
                }
            }
        }
    }

    /**
     * Shows a field's clear button only while that field has text and is focusable in touch mode;
     * it does not react to any other state.
     */
    public class EditTextListener implements TextWatcher {

        private EditText editText;

        public EditTextListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The switch uses the id of the bound field and not the CharSequence, so one class can
            // serve all three inputs.
            int editTextId = editText.getId();
            int length = s.toString().length();
            switch (editTextId) {
                case R.id.et_uername:
                    if (length > 0 && et_uername.isFocusableInTouchMode()) {
                        clean_uername.setVisibility(View.VISIBLE);
                    } else {
                        clean_uername.setVisibility(View.GONE);
                    }
                    break;
                case R.id.et_password:
                    if (length > 0 && et_password.isFocusableInTouchMode()) {
                        clean_password.setVisibility(View.VISIBLE);
                    } else {
                        clean_password.setVisibility(View.GONE);
                    }
                    break;
                case R.id.et_server:
                    if (length > 0 && et_server.isFocusableInTouchMode()) {
                        clean_server.setVisibility(View.VISIBLE);
                    } else {
                        clean_server.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * 登录超时监控
     */
    class ConnectionOutTimeProcess implements Runnable {
        /**
         * running is volatile because the UI thread clears it while the watchdog thread polls it.
         * makeItStop only gates connectionStatusChanged.
         */
        public volatile boolean running = false;
        public boolean makeItStop = false;
        /**
         * startTime is set before thread.start(), so the new thread sees the value.
         */
        private long startTime = 0;
        private Thread thread = null;

        @Override
        public void run() {
            // Polls every 10 ms and ends either when stop() clears running or after posting one
            // timeout once more than 20,000 ms have passed since start().
            while (running) {
                if (System.currentTimeMillis() - startTime > 20 * 1000) {
                    mHandler.sendEmptyMessage(LOGIN_OUT_TIME);
                    break;
                }
                try {
                    Thread.sleep(10);
                } catch (Exception e) {

                }
            }
        }

        /**
         * Each call starts a new thread. running is set before thread.start() so that the loop
         * does not exit at once, and makeItStop is reset so earlier results no longer count.
         */
        public void start() {
            thread = new Thread(this);
            running = true;
            makeItStop = false;
            startTime = System.currentTimeMillis();
            thread.start();
        }

        /**
         * Only clears the flag and the reference without waiting; the worker notices within about
         * 10 ms on its next check.
         */
        public void stop() {
            running = false;
            thread = null;
            startTime = 0;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the three clear buttons have cases here. Clicks on the input fields, which are also
        // routed to this method, do nothing.
        switch (view.getId()) {
            case R.id.clear_uername:
                // Clearing the text also fires the watcher; the explicit hide covers the case
                // where the watcher leaves visibility unchanged.
                et_uername.setText("");
                clean_uername.setVisibility(View.GONE);
                break;
            case R.id.clear_password:
                et_password.setText("");
                clean_password.setVisibility(View.GONE);
                break;
            case R.id.clear_server:
                et_server.setText("");
                clean_server.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 控制清除按钮的显示以及输入框的焦点控制
     */
    private class EditTextUserNameOnTouchListener implements OnTouchListener {
        /**
         * Returns false so the EditText still handles the touch itself, taking focus and placing
         * the cursor. Making only this field clickable marks it as the active one for
         * InputMethodSizeChangeListener.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
            // 按下
            case MotionEvent.ACTION_DOWN:
                // The visible state set first is replaced below, depending on whether the field
                // has text.
                clean_uername.setVisibility(View.VISIBLE);
                clean_password.setVisibility(View.GONE);
                clean_server.setVisibility(View.GONE);
                et_uername.setCursorVisible(true);
                et_uername.setClickable(true);
                et_password.setClickable(false);
                et_server.setClickable(false);
                String userAccount = et_uername.getText().toString();
                if (!TextUtils.isEmpty(userAccount)) {
                    clean_uername.setVisibility(View.VISIBLE);
                } else {
                    clean_uername.setVisibility(View.GONE);
                }
                break;
            default:
                break;
            }
            return false;
        }

    }

    /**
     * 控制清除按钮的显示以及输入框的焦点控制
     */
    private class EditTextPasswordOnTouchListener implements OnTouchListener {
        /**
         * Does the same as the user-name listener, but makes the password field the active one.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
            // 按下
            case MotionEvent.ACTION_DOWN:
                clean_password.setVisibility(View.VISIBLE);
                clean_uername.setVisibility(View.GONE);
                clean_server.setVisibility(View.GONE);
                et_password.setCursorVisible(true);
                et_password.setClickable(true);
                et_uername.setClickable(false);
                et_server.setClickable(false);
                String userPawwword = et_password.getText().toString();
                if (!TextUtils.isEmpty(userPawwword)) {
                    clean_password.setVisibility(View.VISIBLE);
                } else {
                    clean_password.setVisibility(View.GONE);
                }
                break;
            default:
                break;
            }
            return false;
        }

    }

    /**
     * 控制清除按钮的显示以及输入框的焦点控制
     */
    private class EditTextServerOnTouchListener implements OnTouchListener {
        /**
         * Does the same as the user-name listener, but makes the server field the active one.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
            // 按下
            case MotionEvent.ACTION_DOWN:
                clean_server.setVisibility(View.VISIBLE);
                clean_uername.setVisibility(View.GONE);
                clean_password.setVisibility(View.GONE);
                et_server.setCursorVisible(true);
                et_server.setClickable(true);
                et_uername.setClickable(false);
                et_password.setClickable(false);
                String userPawwword = et_server.getText().toString();
                if (!TextUtils.isEmpty(userPawwword)) {
                    clean_server.setVisibility(View.VISIBLE);
                } else {
                    clean_server.setVisibility(View.GONE);
                }
                break;
            default:
                break;
            }
            return false;
        }

    }

    /**
     * 监听输入法拉起回调
     */
    private class InputMethodSizeChangeListener implements OnSizeChangedListener {

        /**
         * true means the keyboard appeared, going by the keyboardshow margin used in that branch.
         * The logo is moved up, and the clear button and cursor are restored only for the field
         * that a touch marked clickable.
         */
        @Override
        public void onSizeChange(boolean paramBoolean, int w, int h) {
            if (paramBoolean) {
                LayoutParams layoutParams = (LayoutParams) login_imlogoview.getLayoutParams();
                // setMargins takes pixels, so the side margins are 20 px, and getDimension's value
                // is truncated to int.
                layoutParams.setMargins(20, (int) getResources().getDimension(R.dimen.login_logoview_keyboardshow_marginTop), 20, 0);
                login_imlogoview.setLayoutParams(layoutParams);

                if (et_uername.isClickable()) {
                    String userAccount = et_uername.getText().toString();
                    if (!TextUtils.isEmpty(userAccount)) {
                        clean_uername.setVisibility(View.VISIBLE);
                        et_uername.setCursorVisible(true);
                    }
                } else {
                    clean_uername.setVisibility(View.GONE);
                }
                if (et_password.isClickable()) {
                    String userPawwword = et_password.getText().toString();
                    if (!TextUtils.isEmpty(userPawwword)) {
                        clean_password.setVisibility(View.VISIBLE);
                        et_password.setCursorVisible(true);
                    }
                } else {
                    clean_password.setVisibility(View.GONE);
                }
                if (et_server.isClickable()) {
                    String userPawwword = et_server.getText().toString();
                    if (!TextUtils.isEmpty(userPawwword)) {
                        clean_server.setVisibility(View.VISIBLE);
                        et_server.setCursorVisible(true);
                    }
                } else {
                    clean_server.setVisibility(View.GONE);
                }
            } else {
                // When the keyboard hides, the logo margin is restored and every field loses its
                // cursor, clickable flag and clear button, so no field stays active until the next
                // touch.
                LayoutParams layoutParams = (LayoutParams) login_imlogoview.getLayoutParams();
                layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.login_logoview_keyboardnotshow_marginTop), 0, 0);
                login_btlayout.setMinimumHeight((int) getResources().getDimension(R.dimen.lz_public_EditTextWidget_height));
                login_imlogoview.setLayoutParams(layoutParams);
                et_uername.setCursorVisible(false);
                et_password.setCursorVisible(false);
                et_server.setCursorVisible(false);
                et_uername.setClickable(false);
                et_password.setClickable(false);
                et_server.setClickable(false);
                clean_uername.setVisibility(View.GONE);
                clean_password.setVisibility(View.GONE);
                clean_server.setVisibility(View.GONE);
            }

        }

    }
}
