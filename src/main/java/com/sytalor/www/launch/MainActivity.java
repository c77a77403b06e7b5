/*
 * Splash screen that refreshes the stored login before moving on to LoginActivity. onCreate starts
 * a delayed check and, once storage permissions are held or have been asked for, calls
 * updateUserToken. That call either finishes at once for an empty token or sends the token through
 * UpdateUserTokenBLL. A successful refresh leads to getUserInfo, which caches profile fields, and
 * any failure clears the whole user cache. Each path ends by setting updateUserTokenFinished,
 * which gotoNextActivity waits for, along with the resumed state, before opening LoginActivity.
 */
package com.sytalor.www.launch;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.sytalor.www.R;
import com.sytalor.www.account.login.LoginActivity;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.network.account.GetUserInfoTask;
import com.sytalor.www.network.account.UpdateTokenTask;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.javax.string.StringUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MainActivity extends BaseActivity implements UpdateUserTokenBLL.Callback {

    /**
     * Built while the activity is constructed on the main thread, so its delayed posts run there;
     * onDestroy removes any still pending.
     */
    private final Handler handler = new Handler();

    private UpdateUserTokenBLL updateUserTokenBLL;
    //标识 UpdateUserToken 接口已执行完成
    private boolean updateUserTokenFinished;

    /**
     * The layer is created and registered before onCreate runs, and its results come back through
     * onUpdateUserTokenResult.
     */
    public MainActivity() {
        updateUserTokenBLL = new UpdateUserTokenBLL();
        updateUserTokenBLL.setCallback(this);
        addBusinessLogicLayer(updateUserTokenBLL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The 3000 ms delay starts before the permission step, so time spent in the permission
        // dialog counts toward it.
        gotoNextActivity(3000);

        if (!checkPermission()) {
            requestPermission();
        } else {
            updateUserToken();
        }
    }

    //退出进程
    @Override
    public void onBackPressed() {
        System.exit(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // 1111 matches requestPermission. The refresh runs whether or not permission was granted,
        // so a denial does not hold the splash screen.
        if (requestCode == 1111) {
            runOnUiThread(this::updateUserToken);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //检查读写SD权限
    private boolean checkPermission() {
        // Both read and write storage must be granted; if either is missing, both are requested.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    //请求读写SD权限
    public void requestPermission() {
        String[] mPermissionList = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        requestPermissions(mPermissionList, 1111);
    }

    //当加载页面完成并且 UpdateUserToken 接口已执行完成, 才会进入登录页面
    private void gotoNextActivity(long delay) {
        // Until the activity is resumed and the refresh is done, this re-checks every 100 ms. If
        // the refresh ends at 4.25 s, the checks at 3.0 through 4.2 s fail and the one near 4.3 s
        // opens LoginActivity.
        handler.postDelayed(() -> {
            synchronized (this) {
                if (getActivityState() == ActivityState.OnResume && updateUserTokenFinished) {
                    startActivity(new Intent(App.instance, LoginActivity.class));
                    finish();
                } else {
                    runOnUiThread(() -> gotoNextActivity(100));
                }
            }
        }, delay);
    }

    //更新用户 Token
    private void updateUserToken() {
        Log.d(TAG, "updateUserToken() called");
        UpdateUserTokenBLL.Condition condition = new UpdateUserTokenBLL.Condition();
        condition.userToken = UserCacheInfo.get("userToken");
        condition.phone = UserCacheInfo.get("userPhone");
        condition.weChatID = UserCacheInfo.get("userWeChatID");
        // With no stored token there is nothing to refresh, so the flag is set directly and the
        // first check at 3000 ms can move on.
        if (StringUtils.isEmpty(condition.userToken)) {
            Log.d(TAG, "updateUserToken: user token is empty");
            updateUserTokenFinished = true;
        } else {
            updateUserTokenBLL.todo(condition);
        }
    }

    @Override
    public void onUpdateUserTokenResult(UpdateTokenTask.OutputParams result) {
        // A null result, from a network failure or an unreadable body, or any code other than 200,
        // empties and saves the user cache before letting the splash continue.
        if (result == null || result.code != 200) {
            UserCacheInfo.getEditor().clear();
            UserCacheInfo.save();
            updateUserTokenFinished = true;
        } else {
            getUserInfo();
        }
    }

    private void getUserInfo() {
        GetUserInfoTask task = new GetUserInfoTask();
        // Sends the token and ID already in UserCacheInfo. On success, the returned profile fields
        // are written back and saved together.
        task.inputParams.token=UserCacheInfo.get("userToken");
        task.inputParams.userID=UserCacheInfo.get("userID");
        task.get(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure: ", e);
                runOnUiThread(() -> handleGetUserBaseInfoFailure());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A body that can't be read or parsed, or a 200 without data, is handled as a
                // failure.
                GetUserInfoTask.OutputParams result = null;
                try {
                    String data = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.v(TAG, "onResponse: " + data);
                    Gson gson = new Gson();
                    result = gson.fromJson(data, GetUserInfoTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(TAG, "onResponse: ", e);
                }
                // Only a 200 with data updates the cache. The flag is set after save, so the
                // splash does not move on before the profile is stored.
                if (result != null && result.code == 200 && result.data != null) {
                    UserCacheInfo.put("userAvatar", result.data.userAvatar);
                    UserCacheInfo.put("userName", result.data.userName);
                    UserCacheInfo.put("userType", result.data.userType);
                    UserCacheInfo.put("userCallPhone", result.data.userCallPhone);
                    UserCacheInfo.put("userWeChatID", result.data.userWeChatID);
                    UserCacheInfo.put("shippingAddress", result.data.shippingAddress);
                    UserCacheInfo.put("recommendCode", result.data.recommendCode);
                    UserCacheInfo.put("memberOverDatetime", result.data.memberOverDatetime);
                    UserCacheInfo.save();
                    updateUserTokenFinished = true;
                } else {
                    runOnUiThread(() -> handleGetUserBaseInfoFailure());
                }
            }
        });
    }

    /**
     * A recreated splash screen polls on its own, so this one's polling stops with it.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Same outcome as a failed token refresh: the whole user cache is emptied and saved, then the
     * splash may continue.
     */
    private void handleGetUserBaseInfoFailure() {
        UserCacheInfo.getEditor().clear();
        UserCacheInfo.save();
        updateUserTokenFinished = true;
    }

    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_main;
    }
}
