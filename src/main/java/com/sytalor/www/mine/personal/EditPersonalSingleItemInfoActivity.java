/*
 * Edits one profile value, chosen by the launching intent, and saves it to the server. onCreate
 * reads the title, hint, initial text and action code from the intent. The right action-bar button
 * builds an update request whose single changed field depends on that code, then posts it. The
 * response callback decides success, writes the value to the user cache on success, and passes a
 * message to the UI thread. There the pending-task reference is cleared and the screen closes if
 * the save succeeded. The activity's monitor guards the single pending task.
 */
package com.sytalor.www.mine.personal;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import com.google.gson.Gson;
import com.sytalor.www.R;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.network.account.UpdateUserInfoTask;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.view.TrbActionBarView;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.android.superapp.widget.TrbToast;
import com.telravio.javax.string.StringUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 编辑个人单个信息页面
 */
public class EditPersonalSingleItemInfoActivity
        extends BaseActivity implements TrbActionBarView.Callback {
    /**
     * Action codes passed under VIEW_ACTION pick which profile field a save writes. Any other
     * value, including the default 0, still sends the request but sets no field and caches
     * nothing.
     */
    public static final int VIEW_ACTION_SHOP_NAME = 1000;
    public static final int VIEW_ACTION_SHIPPING_ADDRESS = 1100;
    public static final int VIEW_ACTION_CALL_PHONE = 1200;
    public static final int VIEW_ACTION_WE_CHAT_ID = 1300;
    public static final String VIEW_ACTION = "VIEW_ACTION";
    public static final String VIEW_TITLE = "VIEW_TITLE";
    public static final String VIEW_HINT = "VIEW_HINT";
    public static final String VIEW_CONTENT = "VIEW_CONTENT";

    private TrbActionBarView trbActionBarView;
    private EditText editText;
    /**
     * Stays 0 when there is no intent or no VIEW_ACTION extra.
     */
    private int viewAction = 0;
    /**
     * Non-null while a save is pending and used as a busy flag. It is always read and written
     * under the activity's monitor.
     */
    private UpdateUserInfoTask updateUserInfoTask;

    @Override
    public void onBindViews(Bundle savedInstanceState) {
        trbActionBarView = findViewById(R.id.trbActionBarView_EditPersonalSingleItemInfoActivity);
        editText = findViewById(R.id.content_EditText_EditPersonalSingleItemInfoActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // trbActionBarView and editText are used right away, so onBindViews must already have set
        // them during super.onCreate.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (null != intent) {
            String viewTitle = intent.getStringExtra(VIEW_TITLE);
            // A missing or empty title or hint falls back to placeholder text. Missing content
            // becomes an empty field.
            if (StringUtils.isEmpty(viewTitle))
                viewTitle = "UNKNOWN";
            trbActionBarView.getTitleView().setText(viewTitle);
            String viewHint = intent.getStringExtra(VIEW_HINT);
            if (StringUtils.isEmpty(viewHint))
                viewHint = "UNKNOWN";
            editText.setHint(viewHint);
            String viewContent = intent.getStringExtra(VIEW_CONTENT);
            if (StringUtils.isEmpty(viewContent))
                viewContent = "";
            editText.setText(viewContent);
            viewAction = intent.getIntExtra(VIEW_ACTION, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Takes the same lock as the save path, so the task is not cleared while onRightBtnClick
        // is creating it.
        synchronized (this) {
            if (null != updateUserInfoTask) {
                updateUserInfoTask.cancel();
                updateUserInfoTask = null;
            }
        }
    }

    @Override
    public void onLeftBtnClick() {
    }

    @Override
    public void onRightBtnClick() {
        synchronized (this) {
            // A second tap while a save is pending only logs a warning, so this path never starts
            // a second request.
            if (null != updateUserInfoTask) {
                Log.w(TAG, "saveShopName: executing ...");
                return;
            }

            // Captured once as a final local, so the callback caches the same trimmed text that
            // was sent even if the field changes in the meantime.
            final String etText = editText.getText().toString().trim();

            updateUserInfoTask = new UpdateUserInfoTask();
            updateUserInfoTask.inputParams.token =
                    UserCacheInfo.get("userToken");
            updateUserInfoTask.inputParams.userID =
                    UserCacheInfo.get("userID");
            if (viewAction == VIEW_ACTION_SHOP_NAME)
                updateUserInfoTask.inputParams.userName = etText;
            else if (viewAction == VIEW_ACTION_SHIPPING_ADDRESS)
                updateUserInfoTask.inputParams.shippingAddress = etText;
            else if (viewAction == VIEW_ACTION_CALL_PHONE)
                updateUserInfoTask.inputParams.callPhone = etText;
            else if (viewAction == VIEW_ACTION_WE_CHAT_ID)
                updateUserInfoTask.inputParams.weChatID = etText;

            // The callbacks may run off the UI thread, which is why they re-take the lock and
            // route UI work through runOnUiThread.
            updateUserInfoTask.post(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure only releases the busy flag so the user can tap save
                    // again. No message is shown.
                    Log.e(TAG, "onFailure: ", e);
                    synchronized (EditPersonalSingleItemInfoActivity.this) {
                        updateUserInfoTask = null;
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    UpdateUserInfoTask.OutputParams outputParams = null;
                    try {
                        String responseText = TrbHttpResponseParser.parseWithUTF8(response);
                        Log.v(TAG, "onResponse: " + responseText);
                        // For example, a body with code 200 and msg "ok" counts as success and
                        // toasts "ok". Code 500 or unparseable text toasts the save_failure
                        // string.
                        outputParams =
                                new Gson().fromJson(
                                        responseText,
                                        UpdateUserInfoTask.OutputParams.class);
                    } catch (Exception e) {
                        Log.e(TAG, "onResponse: ", e);
                    }
                    boolean success;
                    // If parsing yields null or the body can't be read or parsed, the save counts
                    // as failed. Success requires code 200.
                    if (null != outputParams)
                        success = outputParams.code == 200;
                    else
                        success = false;

                    if (success) {
                        // The same action code picks the cache key. The cache is written and
                        // persisted only after the server accepts the change.
                        if (viewAction == VIEW_ACTION_SHOP_NAME) {
                            UserCacheInfo.put("userName", etText);
                        } else if (viewAction == VIEW_ACTION_SHIPPING_ADDRESS) {
                            UserCacheInfo.put("shippingAddress", etText);
                        } else if (viewAction == VIEW_ACTION_CALL_PHONE) {
                            UserCacheInfo.put("userCallPhone", etText);
                        } else if (viewAction == VIEW_ACTION_WE_CHAT_ID) {
                            UserCacheInfo.put("userWeChatID", etText);
                        }

                        UserCacheInfo.save();
                    }

                    String msg;
                    if (success)
                        msg = outputParams.msg;
                    else
                        msg = getString(R.string.save_failure);

                    // success and msg are assigned in branches, so final copies are needed for the
                    // lambda.
                    final boolean finalSuccess = success;
                    final String finalMsg = msg;
                    runOnUiThread(() -> handleSaveResult(finalSuccess, finalMsg));
                }
            });
        }
    }

    /**
     * Runs on the UI thread once a response arrives. It shows the message, releases the busy flag,
     * and closes the screen only on success, which leaves it open for a retry after a failure.
     */
    private void handleSaveResult(boolean success, String msg) {
        synchronized (this) {
            // Any state other than OnResume suppresses the toast.
            if (ActivityState.OnResume == getActivityState()) {
                TrbToast.show(msg);
            }

            updateUserInfoTask = null;

            if (success)
                finish();
        }
    }

    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_edit_personal_single_info;
    }
}
