package com.sytalor.www.common.dialog;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.sytalor.www.account.login.LoginActivity;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;

/**
 * Tells the user the login has expired and sends them back to the login screen.
 */
public class LoginInvalidWarningDialog {
    public static void show(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("登陆已过期，请重新登陆！");
        builder.setPositiveButton("确定", (dialog, which) -> {
            // Clears the cached login (as Settings' logout does), so the login screen does not
            // forward straight back home, then opens it and closes the activity that showed the
            // dialog.
            UserCacheInfo.getEditor().clear();
            UserCacheInfo.save();
            activity.startActivity(new Intent(App.instance, LoginActivity.class));
            activity.finish();
        });
        // The dialog cannot be dismissed by other means, so the only way out is the confirm
        // button.
        builder.setCancelable(false);
        builder.show();
    }
}
