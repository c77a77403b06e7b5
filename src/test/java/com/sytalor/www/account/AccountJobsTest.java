/*
 * Drives the account screens under Robolectric against the local backend that the TestBackend rule
 * starts for each test. Each test builds activities, fills fields with type, clicks or calls the
 * screens' handlers, and then waits with await or awaitToast for the asynchronous reply. Only then
 * does it check the toast, the next started activity and what UserCacheInfo holds. Robolectric
 * does not launch the activities that a screen starts, so a test reads the intent with
 * awaitStarted and then builds the next screen itself with open. Captchas are read from the
 * backend's SMS log by requestCaptcha, so one must be requested before any step that needs it.
 */
package com.sytalor.www.account;

import static com.sytalor.www.TestBackend.await;
import static com.sytalor.www.TestBackend.awaitToast;
import static com.sytalor.www.TestBackend.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sytalor.www.R;
import com.sytalor.www.TestBackend;
import com.sytalor.www.account.login.LoginActivity;
import com.sytalor.www.account.password.ModifyPasswordActivity;
import com.sytalor.www.account.register.RegisterActivity;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.common.activity.LocalHtmlActivity;
import com.sytalor.www.common.dialog.LoginInvalidWarningDialog;
import com.sytalor.www.home.HomeActivity;
import com.sytalor.www.mine.settings.SettingsActivity;
import com.telravio.android.superapp.view.TrbEditCaptchaView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.backend.BackendServer;

/**
 * Each test gets its own BackendServer from the rule, so accounts made with backend.user in one
 * test are not seen by another.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * before() starts the server and grants the storage permissions, and after() stops the server
     * once the test is done.
     */
    @Rule
    public TestBackend backend = new TestBackend();

    /**
     * setup() takes the activity through create, start and resume with a default intent, so a
     * screen built here carries no extras from the screen that asked for it.
     */
    static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * The ids belong to the shared mobile, password and captcha widgets, so the same id works on
     * the login, register and password screens.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The screen starts the next activity only after its network callback runs, so this polls; the
     * one-element array carries the intent out of the lambda. getNextStartedActivity removes the
     * intent it returns, so each started activity is seen only once.
     */
    static Intent awaitStarted(Activity a, Class<?> type) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        // Only the target class is checked; the intent's extras are ignored.
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /**
     * The phone must be typed before the click, because the code is looked up in the SMS log by
     * that number. Waiting for the sent toast ensures that the log entry exists before
     * backend.captcha searches it.
     */
    private void requestCaptcha(Activity a, String phone) {
        type(a, R.id.mobile_EditText_TrbEditMobileView, phone);
        a.findViewById(R.id.countdown_AlignTextView_TrbEditCaptchaView).performClick();
        awaitToast("验证码已发送");
        type(a, R.id.captcha_EditText_TrbEditCaptchaView, backend.captcha(phone));
    }

    /**
     * The checks fire one at a time: the agreement box, then the phone format (a number starting
     * with 2 is rejected), then an empty password, then a password that the server refuses. No
     * screen starts until the right password is given.
     */
    @Test
    public void passwordLoginChecksInOrderThenCachesLoginAndOpensHome() {
        BackendServer.User user = backend.user("13900000001", "secret", "1", "小李卖家");
        LoginActivity login = open(LoginActivity.class);
        View commit = new View(login);

        // These first checks answer without a request, so toast() is read at once without waiting.
        login.commitLogin_LoginActivity(commit);
        assertEquals(login.getString(R.string.pls_read_and_agree_service_protocol_book_and_privacy_protocol_book), toast());
        ((CheckBox) login.findViewById(R.id.agree_CheckBox_LoginActivity)).setChecked(true);
        type(login, R.id.mobile_EditText_TrbEditMobileView, "23900000001");
        login.commitLogin_LoginActivity(commit);
        assertEquals(login.getString(R.string.mobile_number_error), toast());
        type(login, R.id.mobile_EditText_TrbEditMobileView, user.phone);
        login.commitLogin_LoginActivity(commit);
        assertEquals(login.getString(R.string.password_is_empty), toast());
        type(login, R.id.password_EditText_TrbEditPasswordView, "wrong");
        login.commitLogin_LoginActivity(commit);
        // A wrong password needs a round trip to the server, so this waits; the assertNull shows
        // that a refused login starts nothing.
        awaitToast("手机号或密码错误");
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.password_EditText_TrbEditPasswordView, "secret");
        login.commitLogin_LoginActivity(commit);
        awaitStarted(login, HomeActivity.class);
        assertEquals(user.userId, UserCacheInfo.get("userID"));
        assertEquals("1", UserCacheInfo.get("userType"));
        assertEquals(user.phone, UserCacheInfo.get("userPhone"));
        // userName is awaited instead of asserted, since it may be cached after HomeActivity has
        // already been started.
        await(() -> "小李卖家".equals(UserCacheInfo.get("userName")));
        assertEquals(user.wechatId, UserCacheInfo.get("userWeChatID"));
    }

    /**
     * A seller account is type 1 and a wholesaler is type 2; the SMS log line ending "(type 2)" is
     * the login captcha, while register and password reset expect types 1 and 3.
     */
    @Test
    public void captchaLoginRequestsTypeTwoCountsDownAndLogsIn() {
        BackendServer.User user = backend.user("13900000002", "secret", "2", "老张批发");
        LoginActivity login = open(LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.agree_CheckBox_LoginActivity)).setChecked(true);
        login.findViewById(R.id.loginType_TrbToggleTextView_LoginActivity).performClick();
        // Runs any main-thread work that the toggle posted before the visibility checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.trbEditCaptchaView_LoginActivity).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.trbEditPasswordView_LoginActivity).getVisibility());
        type(login, R.id.mobile_EditText_TrbEditMobileView, user.phone);
        // An empty captcha is refused without a request, so the toast is read directly.
        login.commitLogin_LoginActivity(null);
        assertEquals(login.getString(R.string.captcha_is_empty), toast());

        requestCaptcha(login, user.phone);
        assertTrue(backend.server.smsLog.get(backend.server.smsLog.size() - 1).endsWith("(type 2)"));
        TextView countdown = login.findViewById(R.id.countdown_AlignTextView_TrbEditCaptchaView);
        // After a request the countdown label shows seconds left and is disabled, which blocks a
        // second request until the timer ends or is stopped.
        assertTrue(countdown.getText().toString().endsWith("秒后重发"));
        assertFalse(countdown.isEnabled());
        ((TrbEditCaptchaView) login.findViewById(R.id.trbEditCaptchaView_LoginActivity)).stopCountdownTimer();
        assertTrue("a stopped countdown lets a new captcha be requested", countdown.isEnabled());

        login.commitLogin_LoginActivity(null);
        awaitStarted(login, HomeActivity.class);
        assertEquals(user.userId, UserCacheInfo.get("userID"));
        assertEquals("2", UserCacheInfo.get("userType"));
    }

    /**
     * The new account logs in on the same LoginActivity that opened registration; the test never
     * finishes it, so its fields can still be filled.
     */
    @Test
    public void registerFromLoginThenTheNewAccountLogsIn() {
        LoginActivity login = open(LoginActivity.class);
        login.gotoRegister_LoginActivity(null);
        awaitStarted(login, RegisterActivity.class);
        // A fresh RegisterActivity is built; the intent from awaitStarted is only checked for its
        // target.
        RegisterActivity register = open(RegisterActivity.class);
        requestCaptcha(register, "13900000003");
        assertTrue(backend.server.smsLog.get(backend.server.smsLog.size() - 1).endsWith("(type 1)"));
        type(register, R.id.password_EditText_TrbEditPasswordView, "newpass");
        register.commitRegisterAccount_RegisterActivity(null);
        assertEquals(register.getString(R.string.pls_read_and_agree_service_protocol_book_and_privacy_protocol_book), toast());
        ((CheckBox) register.findViewById(R.id.agree_CheckBox_RegisterActivity)).setChecked(true);
        register.commitRegisterAccount_RegisterActivity(null);
        awaitToast("注册成功");

        ((CheckBox) login.findViewById(R.id.agree_CheckBox_LoginActivity)).setChecked(true);
        type(login, R.id.mobile_EditText_TrbEditMobileView, "13900000003");
        type(login, R.id.password_EditText_TrbEditPasswordView, "newpass");
        login.commitLogin_LoginActivity(null);
        awaitStarted(login, HomeActivity.class);
        assertEquals("13900000003", UserCacheInfo.get("userPhone"));
    }

    /**
     * backend.user returns the same object that it stores in server.users, so after the reset
     * user.password shows the backend's record directly.
     */
    @Test
    public void resetPasswordClearsTheLoginAndOnlyTheNewPasswordWorks() {
        BackendServer.User user = backend.user("13900000004", "oldpass", "1", "小赵");
        TestBackend.signIn(user);
        SettingsActivity settings = open(SettingsActivity.class);
        // The click goes to the button inside the settings row, not to the row view.
        settings.findViewById(R.id.modifyPassword_TrbTitleTitleItemView_SettingsActivity)
                .findViewById(R.id.click_Button_TrbTitleTitleItemVie).performClick();
        awaitStarted(settings, ModifyPasswordActivity.class);

        ModifyPasswordActivity modify = open(ModifyPasswordActivity.class);
        requestCaptcha(modify, user.phone);
        assertTrue(backend.server.smsLog.get(backend.server.smsLog.size() - 1).endsWith("(type 3)"));
        type(modify, R.id.password_EditText_TrbEditPasswordView, "newpass");
        modify.commitModifyPwd_ModifyPasswordActivity(null);
        awaitToast("密码修改成功");
        // A successful change sends the user back to login and clears the cached phone.
        awaitStarted(modify, LoginActivity.class);
        assertNull(UserCacheInfo.get("userPhone"));
        assertEquals("newpass", user.password);

        LoginActivity login = open(LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.agree_CheckBox_LoginActivity)).setChecked(true);
        type(login, R.id.mobile_EditText_TrbEditMobileView, user.phone);
        type(login, R.id.password_EditText_TrbEditPasswordView, "oldpass");
        login.commitLogin_LoginActivity(null);
        awaitToast("手机号或密码错误");
        type(login, R.id.password_EditText_TrbEditPasswordView, "newpass");
        login.commitLogin_LoginActivity(null);
        awaitStarted(login, HomeActivity.class);
    }

    /**
     * breakPath makes an endpoint reply with a 502 HTML page instead of JSON. Each screen must
     * then show its own failure toast, and after healPath the same screen, without being rebuilt,
     * must succeed on the next try.
     */
    @Test
    public void unreadableRepliesShowFailureAndTheNextTryGoesThrough() throws Exception {
        RegisterActivity register = open(RegisterActivity.class);
        type(register, R.id.mobile_EditText_TrbEditMobileView, "13900000007");
        backend.breakPath("user/getIdeCode");
        register.findViewById(R.id.countdown_AlignTextView_TrbEditCaptchaView).performClick();
        awaitToast(register.getString(R.string.request_captcha_failure));
        backend.healPath("user/getIdeCode");
        requestCaptcha(register, "13900000007");
        type(register, R.id.password_EditText_TrbEditPasswordView, "pw7");
        ((CheckBox) register.findViewById(R.id.agree_CheckBox_RegisterActivity)).setChecked(true);
        backend.breakPath("user/register");
        register.commitRegisterAccount_RegisterActivity(null);
        awaitToast(register.getString(R.string.register_failure));
        backend.healPath("user/register");
        register.commitRegisterAccount_RegisterActivity(null);
        awaitToast("注册成功");

        LoginActivity login = open(LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.agree_CheckBox_LoginActivity)).setChecked(true);
        login.findViewById(R.id.loginType_TrbToggleTextView_LoginActivity).performClick();
        requestCaptcha(login, "13900000007");
        backend.breakPath("user/loginByCaptcha");
        login.commitLogin_LoginActivity(null);
        awaitToast(login.getString(R.string.login_failure));
        backend.healPath("user/loginByCaptcha");
        login.commitLogin_LoginActivity(null);
        awaitStarted(login, HomeActivity.class);

        // Clears the cached login; otherwise a cached phone would make the new LoginActivity
        // forward straight to Home.
        UserCacheInfo.getEditor().clear();
        UserCacheInfo.save();
        login = open(LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.agree_CheckBox_LoginActivity)).setChecked(true);
        type(login, R.id.mobile_EditText_TrbEditMobileView, "13900000007");
        type(login, R.id.password_EditText_TrbEditPasswordView, "pw7");
        backend.breakPath("user/login");
        login.commitLogin_LoginActivity(null);
        awaitToast(login.getString(R.string.login_failure));
        backend.healPath("user/login");
        login.commitLogin_LoginActivity(null);
        awaitStarted(login, HomeActivity.class);

        // Password reset is tried while the account from the captcha login is still signed in.
        ModifyPasswordActivity modify = open(ModifyPasswordActivity.class);
        requestCaptcha(modify, "13900000007");
        type(modify, R.id.password_EditText_TrbEditPasswordView, "pw8");
        backend.breakPath("user/updatePasswd");
        modify.commitModifyPwd_ModifyPasswordActivity(null);
        awaitToast(modify.getString(R.string.modify_password_failure));
        backend.healPath("user/updatePasswd");
        modify.commitModifyPwd_ModifyPasswordActivity(null);
        awaitToast("密码修改成功");
    }

    /**
     * A cached phone alone makes LoginActivity forward to Home; no token or account is set up for
     * this.
     */
    @Test
    public void cachedPhoneGoesStraightHome() {
        UserCacheInfo.put("userPhone", "13900000005");
        UserCacheInfo.save();
        awaitStarted(open(LoginActivity.class), HomeActivity.class);
    }

    /**
     * Each agreement link opens LocalHtmlActivity on its own bundled HTML asset, and the action
     * bar's left button finishes the page.
     */
    @Test
    public void agreementPagesOpenTheirAssetAndBackCloses() {
        LoginActivity login = open(LoginActivity.class);
        login.gotoServiceProtocolView_LoginActivity(null);
        awaitStarted(login, LocalHtmlActivity.class);
        LocalHtmlActivity page = open(LocalHtmlActivity.class);
        WebView web = page.findViewById(R.id.webView_LocalHtmlActivity);
        assertEquals("file:////android_asset/html/serviceText.html", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.left_Button_TrbActionBarView).performClick();
        assertTrue(page.isFinishing());

        login.gotoPrivacyProtocolView_LoginActivity(null);
        awaitStarted(login, LocalHtmlActivity.class);
        web = open(LocalHtmlActivity.class).findViewById(R.id.webView_LocalHtmlActivity);
        assertEquals("file:////android_asset/html/privacyText.html", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Confirming the expired-login dialog finishes the current screen, starts login and clears the
     * cached phone.
     */
    @Test
    public void expiredLoginDialogClearsTheLoginSoLoginStays() {
        TestBackend.signIn(backend.user("13900000006", "pw", "1", "小钱"));
        SettingsActivity screen = open(SettingsActivity.class);
        LoginInvalidWarningDialog.show(screen);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(screen::isFinishing);
        awaitStarted(screen, LoginActivity.class);
        assertNull(UserCacheInfo.get("userPhone"));

        LoginActivity login = open(LoginActivity.class);
        // Runs pending main-thread work first, so any forward to Home would have been queued
        // before the check that none was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
