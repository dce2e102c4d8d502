package com.zentezo.helppoor.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.view.BaseDialog;
import com.zentezo.helppoor.common.view.HintsDialog;
import com.zentezo.helppoor.common.view.ProgressDialog;
import com.zentezo.helppoor.updateversion.CheckVersionUpdate;
import com.zentezo.helppoor.utils.DisplayUtils;
import com.zentezo.helppoor.utils.NetworkUtils;
import com.zentezo.helppoor.utils.SPUtils;

import elmero.uiframe.util.LaunchUtil;
import elmero.uiframe.util.ToastUtil;
import elmero.util.AspLog;

public class LoginActivity extends Activity implements LoginView, View.OnClickListener
{
    private static final String TAG = "LoginActivity";
    private EditText edittextName, edittextPw;
    private Button buttonLogin;
    private TextView textviewFindPw;
    private LayoutInflater mLayoutInfalter;
    private LoginPresenter mLoginPresenter;
    /**
     * Keeps only the latest progress dialog, so hideProgress dismisses whichever one showProgress
     * created last.
     */
    private ProgressDialog dialog;

    protected void onCreate(Bundle savedInstanceState) {
        // The hidden keyboard state and resize mode are set before the content exists, so the root
        // shrinks when the keyboard opens; RegisterLayoutListener detects the keyboard from that
        // shrink.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which happens later in
        // initView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // On API 19 and newer, the status and navigation bars are made translucent.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        mLayoutInfalter = LayoutInflater.from(this);
        initView();
        // Runs after initView, so the login form is already on screen while the update check runs.
        checkVersionUpdate();
        AspLog.i(TAG, "LoginActivity =======>onCreate");
    }

    private void initView() {
        // The root is inflated by hand, with no parent, so the layout listener can be attached to
        // it before setContentView.
        ViewGroup viewgroupRoot = (ViewGroup) mLayoutInfalter.inflate(R.layout.activity_login, null);
        // Creating the presenter also creates a LoginModel, which makes this screen's presenter
        // the receiver of login results.
        mLoginPresenter = new LoginPresenter(this, this);
        edittextName = (EditText) viewgroupRoot.findViewById(R.id.edittextLoginName);
        edittextPw = (EditText) viewgroupRoot.findViewById(R.id.edittextLoginPassword);

        // The default "" keeps the cast safe on a first launch; only a non-empty stored name is
        // put into the field.
        Object userNameObj = SPUtils.get(this, "sp_login", "");
        if (userNameObj != null) {
            String loginName = (String) userNameObj;
            if (!TextUtils.isEmpty(loginName)) {
                edittextName.setText(loginName);
            }
        }

        buttonLogin = (Button) viewgroupRoot.findViewById(R.id.buttonLogin);
        textviewFindPw = (TextView) viewgroupRoot.findViewById(R.id.textviewFindPW);
        buttonLogin.setOnClickListener(this);
        textviewFindPw.setOnClickListener(this);

        ScrollView scrollviewRoot = (ScrollView) viewgroupRoot.findViewById(R.id.scrollviewLogin);
        // Receives the login button as the view to keep visible when the keyboard covers the lower
        // part of the form.
        RegisterLayoutListener(this, viewgroupRoot, buttonLogin, scrollviewRoot);
        setContentView(viewgroupRoot);

        //适应手机
        ViewGroup r1 = (ViewGroup) findViewById(R.id.rl_lp);
        ViewGroup.LayoutParams layoutParams = r1.getLayoutParams();
        layoutParams.height = DisplayUtils.dip2px(this, 150);
        r1.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View v) {
        switch ( v.getId( ) ) {
            case R.id.buttonLogin:
                // With no network, only the settings dialog is shown and no request or progress
                // dialog is started.
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    showSettingNetworkHints();
                    break;
                }
                login();
                break;
            case R.id.textviewFindPW:
                showHintsDialog();
                break;
            default:
                break;
        }
    }

    private void showSettingNetworkHints() {
        String SettingContent = getResources().getString(R.string.network_hint_detail);
        // In this dialog, the positive button opens the system network settings and the negative
        // button closes the login screen.
        HintsDialog dialog = new HintsDialog(this, "网络状态提示", SettingContent);
        dialog.setpositive("设置网络");
        dialog.setnegativeName("退出");
        dialog.getTvHints();

        dialog.setButton(new BaseDialog.ButtonListener() {
            @Override
            public void OnPositiveButtonClickListener(String text)
            {
                NetworkUtils.openNetSettingView(LoginActivity.this);
            }
        });
        dialog.setNegtiveButton(new BaseDialog.ButtonListener() {
            @Override
            public void OnPositiveButtonClickListener(String text)
            {
                LoginActivity.this.finish();
            }
        });
        dialog.show();
    }

    private void login() {
        String strName = edittextName.getText().toString();
        String strPw = edittextPw.getText().toString();
        // If either field is empty, a toast is shown and the presenter is never called, so no
        // progress dialog appears.
        if (TextUtils.isEmpty(strName) || TextUtils.isEmpty(strPw)) {
            ToastUtil.showCommonToast(this, "帐号或密码不能为空!", 2000);
            return;
        }
        mLoginPresenter.tryLogin(strName, strPw);
    }

    private void showHintsDialog() {
        HintsDialog dialog = new HintsDialog(this, HintsDialog.STYLE_DEFAULT, "温馨提示", "忘记密码请联系管理员！");
        dialog.setpositive("确认");
        dialog.show();
    }

    @Override
    public void loginFail(String errorHint) {
        // The server's message gets a retry suffix; on the generic failure path it is the fixed
        // text supplied by LoginModel.
        Toast.makeText(this, errorHint + "，请重新输入。", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void loginSuccess() {
        // The name is saved before finish(), so the next launch of this screen pre-fills it from
        // "sp_login".
        saveAccount();
        String url = "helpPoor://main_tab";
        LaunchUtil launchUtil = new LaunchUtil(this);
        launchUtil.launchBrowser("", url, null, false);
        LoginActivity.this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void showProgress() {
        dialog = new ProgressDialog(this, "正在登录");
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public void hideProgress() {
        // Guards the case where no progress dialog was ever shown.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @SuppressLint("NewApi")
    private void RegisterLayoutListener(final Activity activity, ViewGroup viewgroupRoot, final View viewScrollTo, final ScrollView scrollview)
    {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int nDefaultHeight = wm.getDefaultDisplay().getHeight();
        final int nKeyBoardHeight = nDefaultHeight / 4;

        viewgroupRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Copied into a final local so the posted Runnable can read this layout's new
                // bottom.
                final int lybottom = bottom;
                int nHeight = oldBottom - bottom;
                if (nHeight > nKeyBoardHeight)
                {
                    // Posting waits until the current layout pass finishes, so the button's screen
                    // position reflects the resized window.
                    scrollview.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            int[] loca = new int[2];
                            viewScrollTo.getLocationOnScreen(loca);
                            Rect frame = new Rect();
                            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                            int statusBarHeight = frame.top;
                            // The button's on-screen bottom, minus the status bar height, is
                            // compared with the root's new bottom. For example, a button at y=1300
                            // with height 120, bottom 1100 and a 60 px status bar gives
                            // 1300+120-1100-60 = 260 px to scroll.
                            int scrollHeight = loca[1] + viewScrollTo.getHeight() - lybottom - statusBarHeight;
                            // Scrolls only when the button sits below the visible area; a zero or
                            // negative value means it is already visible.
                            if (scrollHeight > 0)
                            {
                                scrollview.scrollBy(0, scrollHeight);
                            }
                        }
                    });
                }
                else if (-nHeight > nKeyBoardHeight)
                {
                    scrollview.scrollTo(0, 0);
                }
            }
        });
    }

    private void saveAccount() {
        if (edittextName != null) {
            String loginName = edittextName.getText().toString();
            // An empty name is never written, so a previously saved name stays in place.
            if (!TextUtils.isEmpty(loginName)) {
                SPUtils.put(LoginActivity.this, "sp_login", loginName);
            }
        }

    }

    private void checkVersionUpdate(){
        CheckVersionUpdate mCheckVersionUpdate = new CheckVersionUpdate(this,false);
        // Any exception from the update check is printed and swallowed, so onCreate still
        // finishes.
        try {
            mCheckVersionUpdate.checkUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
