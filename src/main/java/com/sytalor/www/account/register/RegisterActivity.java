/*
 * Runs the account-registration screen, which collects an invitation code, a phone number, a
 * captcha, a password and consent to the service and privacy terms. As on the password screen, an
 * initializer registers a captcha layer and a registration layer, and this class receives both
 * results through their callback interfaces. The captcha button calls requestRegisterCaptcha, and
 * layout-bound handlers submit the form or open the two terms pages. Results are posted to the UI
 * thread and shown as a toast only while the activity is resumed; a successful registration causes
 * no navigation.
 */
package com.sytalor.www.account.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.sytalor.www.R;
import com.sytalor.www.account.common.RequestCaptchaBLL;
import com.sytalor.www.app.App;
import com.sytalor.www.common.activity.LocalHtmlActivity;
import com.sytalor.www.network.account.RegisterAccountTask;
import com.sytalor.www.network.account.RequestCaptchaTask;
import com.telravio.android.superapp.view.TrbEditCaptchaView;
import com.telravio.android.superapp.view.TrbEditMobileView;
import com.telravio.android.superapp.view.TrbEditPasswordView;
import com.telravio.android.superapp.view.TrbSingleLineEditView;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.android.superapp.widget.TrbToast;
import com.telravio.javax.string.StringUtils;

/**
 *
 * 功能:注册账户入口。
 */

public class RegisterActivity extends BaseActivity implements RegisterBLL.Callback, RequestCaptchaBLL.Callback {


    private TrbSingleLineEditView invitationCodeEditView;
    private TrbEditMobileView trbEditMobileView;
    private TrbEditCaptchaView trbEditCaptchaView;
    private TrbEditPasswordView trbEditPasswordView;
    private CheckBox agreeProtocolCheckBox;

    /**
     * Declared before the initializer block so it is already assigned when the block registers it.
     */
    private RequestCaptchaBLL requestCaptchaBLL = new RequestCaptchaBLL().setCallback(this);
    private RegisterBLL registerBLL;
    {
        this.addBusinessLogicLayer(this.requestCaptchaBLL);

        // The registration layer is created and wired inside the block and registered right after
        // the captcha layer.
        this.registerBLL = new RegisterBLL().setCallback(this);
        this.addBusinessLogicLayer(this.registerBLL);
    }

    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_register;
    }

    @Override
    public void onBindViews(Bundle savedInstanceState) {

        this.invitationCodeEditView = this.findViewById(R.id.invitationCode_TrbSingleLineEditView_RegisterActivity);
        this.trbEditMobileView = this.findViewById(R.id.trbEditMobileView_RegisterActivity);
        this.trbEditCaptchaView = this.findViewById(R.id.trbEditCaptchaView_RegisterActivity);
        this.trbEditPasswordView = this.findViewById(R.id.trbEditPasswordView_RegisterActivity);
        this.agreeProtocolCheckBox = this.findViewById(R.id.agree_CheckBox_RegisterActivity);

        // Only the request button needs handling; the end of the countdown is ignored.
        this.trbEditCaptchaView.setCallback(new TrbEditCaptchaView.Callback() {
            @Override
            public void onRequestCaptchaBtnClick(TrbEditCaptchaView view) {
                RegisterActivity.this.requestRegisterCaptcha();
            }

            @Override
            public void onCountdownTimerFinished() {

            }
        });

    }

    /**
     * Only delegates to the base class; the views are bound in onBindViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /**
     * Sends the register captcha type. An invalid phone number shows a toast and starts neither
     * the request nor the countdown.
     */
    public void requestRegisterCaptcha(){
        RequestCaptchaBLL.Condition condition = new RequestCaptchaBLL.Condition();
        condition.phone = this.trbEditMobileView.getMobileInput().mobileNumber;
        condition.type = RequestCaptchaTask.CAPTCHA_TYPE_REGISTER;
        if(!StringUtils.isMobileNumber(condition.phone, 11)){
            TrbToast.show(this.getString(R.string.mobile_number_error));
            return;
        }

        this.requestCaptchaBLL.todo(condition);
        this.trbEditCaptchaView.startCountdownTimer();
    }

    @Override
    public void onRequestCaptchaResult(RequestCaptchaTask.OutputParams outputParams) {
        // Moves the result from the network thread to the UI thread. A null result shows the
        // generic captcha-failure text.
        this.runOnUiThread( () -> {
            synchronized (RegisterActivity.this){
                if(RegisterActivity.this.getActivityState()== ActivityState.OnResume){
                    TrbToast.show(outputParams!=null?outputParams.msg:RegisterActivity.this.getString(R.string.request_captcha_failure));
                }
            }
        });
    }

    /**
     * The checks run in order: phone, captcha, password, then consent. The first one that fails
     * shows its toast and stops. The invitation code is passed on without any check, so it may be
     * empty.
     */
    public void commitRegisterAccount_RegisterActivity(View view){

        RegisterBLL.Condition condition = new RegisterBLL.Condition();
        condition.invitationCode = this.invitationCodeEditView.getEditInput();
        condition.phone = this.trbEditMobileView.getMobileInput().mobileNumber;
        condition.captcha = this.trbEditCaptchaView.getCaptchaInput();
        condition.password = this.trbEditPasswordView.getPasswordInput();
        if(!StringUtils.isMobileNumber(condition.phone, 11)){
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

        // Consent is checked last, so input errors are reported before the terms reminder.
        if(!this.agreeProtocolCheckBox.isChecked()){
            TrbToast.show(this.getString(R.string.pls_read_and_agree_service_protocol_book_and_privacy_protocol_book));
            return;
        }

        // If a registration request is already pending, RegisterBLL ignores this call.
        this.registerBLL.todo(condition);
    }

    @Override
    public void onRegisterAccountResult(RegisterAccountTask.OutputParams outputParams) {
        // Shows the server message or the local failure text; the screen stays open after success
        // or failure.
        this.runOnUiThread( () -> {
            synchronized (RegisterActivity.this){
                if(RegisterActivity.this.getActivityState()== ActivityState.OnResume){
                    TrbToast.show(outputParams!=null?outputParams.msg:RegisterActivity.this.getString(R.string.register_failure));
                }
            }
        });
    }


    /**
     * The page is handed over through static fields of LocalHtmlActivity instead of Intent extras,
     * so both fields are set before the activity starts. The URL points at an HTML file bundled in
     * the app's assets.
     */
    public void gotoServiceProtocolView_RegisterActivity(View view){
        LocalHtmlActivity.title = "";
        LocalHtmlActivity.localHtmlUrl = "file:////android_asset/html/serviceText.html";
        this.startActivity(new Intent(App.instance, LocalHtmlActivity.class));
    }

    /**
     * Uses the same static-field handoff as the service terms page, with the bundled privacy page.
     */
    public void gotoPrivacyProtocolView_RegisterActivity(View view){
        LocalHtmlActivity.title = "";
        LocalHtmlActivity.localHtmlUrl = "file:////android_asset/html/privacyText.html";
        this.startActivity(new Intent(App.instance, LocalHtmlActivity.class));
    }
}
