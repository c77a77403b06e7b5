package com.sytalor.www.account.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.sytalor.www.R;
import com.sytalor.www.account.common.RequestCaptchaBLL;
import com.sytalor.www.account.password.ModifyPasswordActivity;
import com.sytalor.www.account.register.RegisterActivity;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.common.activity.LocalHtmlActivity;
import com.sytalor.www.home.HomeActivity;
import com.sytalor.www.network.account.GetUserInfoTask;
import com.sytalor.www.network.account.LoginCaptchaTask;
import com.sytalor.www.network.account.LoginPasswordTask;
import com.sytalor.www.network.account.RequestCaptchaTask;
import com.telravio.android.superapp.view.TrbEditCaptchaView;
import com.telravio.android.superapp.view.TrbEditMobileView;
import com.telravio.android.superapp.view.TrbEditPasswordView;
import com.telravio.android.superapp.view.TrbToggleTextView;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.android.superapp.widget.TrbToast;
import com.telravio.javax.string.StringUtils;

public class LoginActivity extends BaseActivity
        implements TrbToggleTextView.Callback, LoginPasswordBLL.Callback, RequestCaptchaBLL.Callback, LoginCaptchaBLL.Callback{

    /**
     * The layout must contain every view id looked up in onBindViews, or findViewById returns null
     * there and the later setCallback calls throw.
     */
    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_login;
    }

    private TrbEditMobileView trbEditMobileView;
    private TrbEditCaptchaView trbEditCaptchaView;
    private TrbEditPasswordView trbEditPasswordView;
    private TrbToggleTextView loginTypeSwitchView;
    private CheckBox agreeProtocolCheckBox;
    @Override
    public void onBindViews(Bundle savedInstanceState) {
        this.trbEditMobileView = findViewById(R.id.trbEditMobileView_LoginActivity);
        this.trbEditCaptchaView = findViewById(R.id.trbEditCaptchaView_LoginActivity);
        this.trbEditPasswordView = findViewById(R.id.trbEditPasswordView_LoginActivity);
        this.loginTypeSwitchView = findViewById(R.id.loginType_TrbToggleTextView_LoginActivity);
        this.agreeProtocolCheckBox = findViewById(R.id.agree_CheckBox_LoginActivity);

        // The toggle reports to onTrbToggleTextViewTurnOn, and the captcha view's button leads to
        // requestLoginCaptcha. The end of the countdown needs no action here.
        this.loginTypeSwitchView.setCallback(this);
        this.trbEditCaptchaView.setCallback(new TrbEditCaptchaView.Callback() {
            @Override
            public void onRequestCaptchaBtnClick(TrbEditCaptchaView view) {
                requestLoginCaptcha();
            }

            @Override
            public void onCountdownTimerFinished() {

            }
        });
    }

    /****************************************** 业务逻辑 *********************************************/
    private LoginPasswordBLL loginPasswordBLL;
    private RequestCaptchaBLL requestCaptchaBLL;
    private LoginCaptchaBLL loginCaptchaBLL;

    /**
     * The layers are built in the constructor, so they exist with their callbacks set before any
     * lifecycle method runs. Once a layer's finish runs, its callback is null and later replies
     * never reach this activity.
     */
    public LoginActivity() {
        this.loginPasswordBLL = new LoginPasswordBLL();
        this.loginPasswordBLL.setCallback(this);
        addBusinessLogicLayer(this.loginPasswordBLL);

        this.requestCaptchaBLL = new RequestCaptchaBLL();
        this.requestCaptchaBLL.setCallback(this);
        addBusinessLogicLayer(this.requestCaptchaBLL);

        this.loginCaptchaBLL = new LoginCaptchaBLL();
        this.loginCaptchaBLL.setCallback(this);
        addBusinessLogicLayer(this.loginCaptchaBLL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // gotoHomeActivity stores "userPhone", so after a successful login this check is true on
        // the next launch and home is started. The activity itself is not finished here.
        if(!StringUtils.isEmpty(UserCacheInfo.get("userPhone"))|| !StringUtils.isEmpty(UserCacheInfo.get("userWeChatID")))
            //如果userPhone或者userWeChatID有数据，直接调转首页
            startActivity(new Intent(App.instance, HomeActivity.class));

    }
    @Override
    public void onTrbToggleTextViewTurnOn(TrbToggleTextView view, boolean turnOn) {


        // On means captcha mode, so the captcha field is shown and the password field hidden.
        // commitLogin reads the same isTurnOn state to choose the login path, so the visible field
        // always matches the path taken.
        if (view == this.loginTypeSwitchView)
           if(turnOn){
               trbEditCaptchaView.setVisibility(View.VISIBLE);
               trbEditPasswordView.setVisibility(View.GONE);
           }else{
               trbEditCaptchaView.setVisibility(View.GONE);
               trbEditPasswordView.setVisibility(View.VISIBLE);
           }
    }

    /** 登录 */
    public void commitLogin_LoginActivity(View v)
    {
        // The agreement box is checked first, so nothing is validated or sent until it is ticked.
        if(!this.agreeProtocolCheckBox.isChecked()){
            TrbToast.show(getString(R.string.pls_read_and_agree_service_protocol_book_and_privacy_protocol_book));
            return;
        }

        if (this.loginTypeSwitchView.isTurnOn()) {
            pretreatmentCaptchaLogin();
        } else
        {
            pretreatmentPasswordLogin();
        }
    }

    /** 预处理密码登录 */
    private void pretreatmentPasswordLogin() {
        LoginPasswordBLL.Condition condition = new LoginPasswordBLL.Condition();

        condition.phone = this.trbEditMobileView.getMobileInput().mobileNumber;
        condition.password = this.trbEditPasswordView.getPasswordInput();

        // Checks run in a fixed order, phone (with 11 passed as the length) before password. The
        // first failure shows one toast and stops.
        if(!StringUtils.isMobileNumber(condition.phone, 11))
        {
            TrbToast.show(getString(R.string.mobile_number_error));
            return;
        }
        if(StringUtils.isEmpty(condition.password))
        {
            TrbToast.show(getString(R.string.password_is_empty));
            return;
        }

        this.loginPasswordBLL.todo(condition);
    }

    @Override
    public void onLoginPasswordResult(LoginPasswordTask.OutputParams result) {
        // The layer calls this from its OkHttp callback, so the UI work is posted to the main
        // thread. The toast appears only while the activity is resumed, but navigation on code 200
        // happens in any state. A null result gets the local failure text; otherwise the server's
        // msg is shown, on success too.
        runOnUiThread(()->{
            synchronized (LoginActivity.this) {

                if (getActivityState() == ActivityState.OnResume) {//如果界面是否在可见状态
                    TrbToast.show( result!= null ? result.msg : getString(R.string.login_failure));
                }
                if(result != null && result.code == 200) {
                    gotoHomeActivity(result.data.userID, result.data.userToken, result.data.userType);
                }
            }
        });
    }

    /** 请求登录验证码 */
    private void requestLoginCaptcha() {
        RequestCaptchaBLL.Condition condition = new RequestCaptchaBLL.Condition();

        condition.phone = this.trbEditMobileView.getMobileInput().mobileNumber;
        condition.type = RequestCaptchaTask.CAPTCHA_TYPE_LOGIN;

        if(!StringUtils.isMobileNumber(condition.phone, 11))
        {
            TrbToast.show(getString(R.string.mobile_number_error));
            return;
        }

        // The countdown starts as soon as the request is handed off, not when the reply arrives.
        this.requestCaptchaBLL.todo(condition);

        this.trbEditCaptchaView.startCountdownTimer();
    }

    @Override
    public void onRequestCaptchaResult(RequestCaptchaTask.OutputParams result) {
        // Only a toast follows, and only while resumed. A null result shows the captcha failure
        // text and nothing else changes.
        runOnUiThread(()->{
            synchronized (LoginActivity.this) {

                if (getActivityState() == ActivityState.OnResume) {//如果界面是否在可见状态
                    TrbToast.show( result != null ? result.msg : getString(R.string.request_captcha_failure));
                }
            }
        });

    }

    /** 预处理验证码登录 */
    private void pretreatmentCaptchaLogin() {

        LoginCaptchaBLL.Condition condition = new LoginCaptchaBLL.Condition();

        condition.phone = this.trbEditMobileView.getMobileInput().mobileNumber;
        condition.captcha = this.trbEditCaptchaView.getCaptchaInput();

        if(!StringUtils.isMobileNumber(condition.phone, 11))
        {
            TrbToast.show(getString(R.string.mobile_number_error));
            return;
        }
        // A captcha is required only to be non-empty here. Whether it is correct is left to the
        // server reply.
        if(StringUtils.isEmpty(condition.captcha))
        {
            TrbToast.show(getString(R.string.captcha_is_empty));
            return;
        }

        this.loginCaptchaBLL.todo(condition);
    }

    @Override
    public void onLoginCaptchaResult(LoginCaptchaTask.OutputParams result) {
        runOnUiThread(()->{
            synchronized (LoginActivity.this) {

                if (getActivityState() == ActivityState.OnResume) {//如果界面是否在可见状态
                    TrbToast.show( result!= null ? result.msg : getString(R.string.login_failure));
                }

                // Success uses the same rule as password login: a non-null result with code 200.
                // result.data is then read without a check, so a 200 reply must carry data.
                if(result != null && result.code == 200) {
                    gotoHomeActivity(result.data.userID, result.data.userToken, result.data.userType);
                }
            }
        });
    }

    /**
     * 设置用户缓存信息，并调转首页
     * @param userID
     * @param userToken
     */
    private void gotoHomeActivity(String userID, String userToken,int userType) {

        // The cache editor is cleared before writing, so the stored set is replaced rather than
        // merged. The phone saved is read from the input field at this moment, not from the reply.
        UserCacheInfo.getEditor().clear();
        UserCacheInfo.put("userPhone", this.trbEditMobileView.getMobileInput().mobileNumber);
        UserCacheInfo.put("userID", userID);
        UserCacheInfo.put("userToken", userToken);
        // userType is stored as text, so 2 becomes "2".
        UserCacheInfo.put("userType", userType + "");
        UserCacheInfo.save();

        // getUserInfo reads the token and ID back from the cache, so it must come after the puts
        // and save above.
        getUserInfo();

        startActivity(new Intent(App.instance, HomeActivity.class));
    }

    /** 修改密码 */
    public void gotoModifyPwd_LoginActivity(View v) {
        startActivityForResult(new Intent(App.instance, ModifyPasswordActivity.class), RESULT_OK);
    }


    /**
     * 注册
     * @param v
     */
    public void gotoRegister_LoginActivity(View v) {

        startActivityForResult(new Intent(App.instance, RegisterActivity.class), RESULT_OK);
    }

    /**
     * 服务协议
     * @param v
     */
    public void gotoServiceProtocolView_LoginActivity(View v) {
        // LocalHtmlActivity is set up through static fields before it starts. Both protocol
        // handlers write the same fields, so whichever ran last decides the page shown.
        LocalHtmlActivity.title = "";
        LocalHtmlActivity.localHtmlUrl = "file:////android_asset/html/serviceText.html";
        startActivity(new Intent(App.instance, LocalHtmlActivity.class));

    }

    /**
     * 隐私协议
     * @param v
     */
    public void gotoPrivacyProtocolView_LoginActivity(View v) {
        LocalHtmlActivity.title = "";
        LocalHtmlActivity.localHtmlUrl = "file:////android_asset/html/privacyText.html";
        startActivity(new Intent(App.instance, LocalHtmlActivity.class));
    }

    private void getUserInfo() {

        GetUserInfoTask task = new GetUserInfoTask();
        task.inputParams.token = UserCacheInfo.get("userToken");
        task.inputParams.userID = UserCacheInfo.get("userID");
        // No callback is passed, so the reply to this request is not handled here.
        task.get();
    }

}
