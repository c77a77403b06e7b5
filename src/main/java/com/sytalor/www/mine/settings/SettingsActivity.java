/*
 * Shows the signed-in account's cached user ID and handles the screen's actions. A confirmed
 * logout wipes the cached user data and opens the login screen. Item clicks, dispatched by view
 * ID, either open password change or clear Glide's memory and disk image caches.
 */
package com.sytalor.www.mine.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.sytalor.www.R;
import com.sytalor.www.account.login.LoginActivity;
import com.sytalor.www.account.password.ModifyPasswordActivity;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;
import com.telravio.android.superapp.view.TrbTitleTitleItemView;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.android.superapp.widget.TrbToast;

/**
 * Shows the cached user ID and routes item clicks to password change or cache clearing (Glide's
 * images). Logout clears all cached user info.
 */
public class SettingsActivity
        extends BaseActivity
        implements TrbTitleTitleItemView.Callback {
    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_settings;
    }

    @Override
    public void onBindViews(Bundle savedInstanceState) {
        TrbTitleTitleItemView trbTitleTitleItemView = findViewById(R.id.loginAccount_TrbTitleTitleItemView_SettingsActivity);
        // The account item's second title shows whatever UserCacheInfo holds under "userID", set
        // once when the views are bound.
        trbTitleTitleItemView.getSecondTitleView().setText(UserCacheInfo.get("userID"));
    }
    
    public void logout_SettingsActivity(View view) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.are_u_sure_to_logout);
        // Cancel has no listener, so it only closes the dialog and nothing is cleared.
        alertBuilder.setNegativeButton(R.string.cancel, null);
        alertBuilder.setPositiveButton(R.string.sure, (dialog, which) -> {
            runOnUiThread(() -> {
                // Cached user data is cleared before the login screen starts, and finish() keeps
                // this screen from staying beneath it.
                UserCacheInfo.getEditor().clear();
                UserCacheInfo.getEditor().apply();
                startActivity(new Intent(App.instance, LoginActivity.class));
                finish();
            });
        });
        alertBuilder.show();
    }

    /**
     * 点击TrbTitleTitleItemView的回调
     *
     * @param view 当前被点击的View
     */
    @Override
    public void onTrbTitleTitleItemViewClick(TrbTitleTitleItemView view) {
        // Any ID other than these two falls through and does nothing.
        switch (view.getId()) {
            case R.id.modifyPassword_TrbTitleTitleItemView_SettingsActivity:
                gotoModifyPasswordView();
                break;
            case R.id.clearCache_TrbTitleTitleItemView_SettingsActivity:
                clearCache();
                break;
        }
    }

    /**
     * 跳转到 修改密码 页面
     */
    private void gotoModifyPasswordView() {
        // Opens the password change screen while this screen stays on the back stack.
        startActivity(new Intent(App.instance, ModifyPasswordActivity.class));
    }

    /**
     * 清除缓存内容：Glide 的内存和磁盘图片缓存
     */
    private void clearCache() {
        // The disk cache is cleared off the main thread, as Glide requires. The login cache stays.
        Glide.get(App.instance).clearMemory();
        new Thread(() -> Glide.get(App.instance).clearDiskCache()).start();
        // The toast shows at once, before the background disk clearing has finished.
        TrbToast.show("清理缓存成功");
    }
    
}
