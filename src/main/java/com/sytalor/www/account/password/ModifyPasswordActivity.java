/*
 * Runs the password-change screen, where the user enters a phone number, a captcha and a new
 * password. The instance initializer creates two business-logic layers, one that requests the
 * captcha and one that submits the change, and registers both with the base activity. Each layer
 * reports back through a callback interface this class implements. The captcha button leads to
 * getModifyPwdCaptcha, and a layout-bound click handler leads to
 * commitModifyPwd_ModifyPasswordActivity. Results come from network callbacks, so they are posted
 * to the UI thread and shown only while the activity is resumed. A code of 200 clears the cached
 * user data and sends the user to the login screen.
 */
package com.sytalor.www.account.password;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sytalor.www.R;
import com.sytalor.www.account.common.RequestCaptchaBLL;
import com.sytalor.www.account.login.LoginActivity;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.network.account.ModifyPwdTask;
import com.sytalor.www.network.account.RequestCaptchaTask;
import com.telravio.android.superapp.view.TrbEditCaptchaView;
import com.telravio.android.superapp.view.TrbEditMobileView;
import com.telravio.android.superapp.view.TrbEditPasswordView;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.android.superapp.widget.TrbToast;
import com.telravio.javax.string.StringUtils;

/**
 * 修改密码。
 */

public class ModifyPasswordActivity extends BaseActivity implements RequestCaptchaBLL.Callback , ModifyPasswordBLL.Callback {

    private TrbEditMobileView trbEditMobileView;
    private TrbEditCaptchaView trbEditCaptchaView;
    private TrbEditPasswordView trbEditPasswordView;

    /**
     * Declared above the initializer block because field initializers and instance blocks run in
     * textual order, so this field is already assigned when the block registers it.
     */
    private RequestCaptchaBLL requestCaptchaBLL = new RequestCaptchaBLL().setCallback(this);
    private ModifyPasswordBLL modifyPasswordBLL;
    {
        this.addBusinessLogicLayer(this.requestCaptchaBLL);

        // setCallback returns the layer itself, which lets it be created, wired to this activity
        // and stored in one statement.
        this.modifyPasswordBLL = new ModifyPasswordBLL().setCallback(this);
        this.addBusinessLogicLayer(this.modifyPasswordBLL);
    }

    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_modify_password;
    }

    @Override
    public void onBindViews(Bundle savedInstanceState) {
        this.trbEditMobileView = this.findViewById(R.id.trbEditMobileView_ModifyPasswordActivity);
        this.trbEditCaptchaView = this.findViewById(R.id.trbEditCaptchaView_ModifyPasswordActivity);
        this.trbEditPasswordView = this.findViewById(R.id.trbEditPasswordView_ModifyPasswordActivity);

        // Only the request button matters here; the end of the countdown needs no action, so that
        // method is left empty.
        this.trbEditCaptchaView.setCallback(new TrbEditCaptchaView.Callback() {
            @Override
            public void onRequestCaptchaBtnClick(TrbEditCaptchaView view) {
                ModifyPasswordActivity.this.getModifyPwdCaptcha();
            }

            @Override
            public void onCountdownTimerFinished() {

            }
        });

    }

    /**
     * The phone check runs before both the request and the countdown, so an invalid number starts
     * neither and only shows a toast.
     */
    public void getModifyPwdCaptcha(){
        RequestCaptchaBLL.Condition condition = new RequestCaptchaBLL.Condition();
        condition.phone = this.trbEditMobileView.getMobileInput().mobileNumber;
        condition.type = RequestCaptchaTask.CAPTCHA_TYPE_MODIFY_PWD;

        if(!StringUtils.isMobileNumber(condition.phone, 11)){
            TrbToast.show(this.getString(R.string.mobile_number_error));
            return;
        }

        this.requestCaptchaBLL.todo(condition);
        this.trbEditCaptchaView.startCountdownTimer();
    }

    @Override
    public void onRequestCaptchaResult(RequestCaptchaTask.OutputParams outputParams) {
        // The result arrives on the network thread, so it is moved to the UI thread before a toast
        // is shown. The state check drops the toast when the screen is no longer in front. A null
        // result shows the generic captcha-failure text instead of a server message.
        this.runOnUiThread( () -> {
            synchronized (ModifyPasswordActivity.this){
                if(ModifyPasswordActivity.this.getActivityState()== ActivityState.OnResume){
                    TrbToast.show(outputParams!=null?outputParams.msg:ModifyPasswordActivity.this.getString(R.string.request_captcha_failure));
                }
            }
        });
    }


    /**
     * The View parameter suits a click handler bound from the layout and is not read. The checks
     * run in order: phone, then captcha, then password. The first one that fails shows its toast
     * and stops, so only complete input reaches the network layer.
     */
    public void commitModifyPwd_ModifyPasswordActivity(View view){
        ModifyPasswordBLL.Condition condition = new ModifyPasswordBLL.Condition();
        TrbEditMobileView.MobileInput mobileInput = this.trbEditMobileView.getMobileInput();
        condition.mobileNumber = mobileInput.mobileNumber;
        condition.locationCode = mobileInput.locationCode;
        condition.captcha = this.trbEditCaptchaView.getCaptchaInput();
        condition.password = this.trbEditPasswordView.getPasswordInput();

        if(!StringUtils.isMobileNumber(condition.mobileNumber, 11)){
            TrbToast.show(this.getString(R.string.mobile_number_error));
            return;
        }

        if(StringUtils.isEmpty(condition.captcha)){
            TrbToast.show(this.getString(R.string.captcha_is_empty));
            return;
        }

        if(StringUtils.isEmpty(condition.password)){
            TrbToast.show(this.getString(R.string.password_is_empty));
            return;
        }

        // If an earlier submission is still pending, ModifyPasswordBLL logs the call and ignores
        // it, so repeated taps send one request.
        this.modifyPasswordBLL.todo(condition);

    }

    @Override
    public void onModifyPasswordResult(ModifyPwdTask.OutputParams outputParams) {
        this.runOnUiThread(() -> {
            // Inside the lambda, this is the activity, so this locks the same monitor as the
            // captcha result handler.
            synchronized (this){
                if(this.getActivityState() == ActivityState.OnResume){
                    // The server message is shown on success and on server-side errors alike; only
                    // a null result falls back to the local failure text.
                    TrbToast.show(outputParams!=null?outputParams.msg:this.getString(R.string.modify_password_failure));
                    // Only code 200 counts as success. Clearing the cached user data and then
                    // applying it persists the removal. Finishing after starting the login screen
                    // keeps Back from returning to this form.
                    if(outputParams!=null && outputParams.code == 200){
                        UserCacheInfo.getEditor().clear();
                        UserCacheInfo.getEditor().apply();
                        this.startActivity(new Intent(App.instance, LoginActivity.class));
                        this.finish();
                    }
                }
            }
        });
    }
}
