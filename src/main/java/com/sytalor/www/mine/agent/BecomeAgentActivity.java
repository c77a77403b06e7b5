/*
 * Lets the user view and apply for agent status. onCreate sends GetUserAgentInfoTask with the
 * cached userToken and userID, copies the returned account, agentStatus and recommendCode into
 * UserCacheInfo, and then sets the button and account views according to agentStatus. The click
 * handler sends BecomeAgentTask with the typed account and the code shown on screen, and on
 * success stores the returned recommendCode. Each task field is non-null only while its request is
 * pending, so it also serves as the busy flag for repeat clicks and for the back key. The network
 * callbacks change views only through runOnUiThread.
 */
package com.sytalor.www.mine.agent;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sytalor.www.R;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.network.agent.BecomeAgentTask;
import com.sytalor.www.network.agent.GetUserAgentInfoTask;
import com.sytalor.www.network.entity.UserAgentInfoItem;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.view.TrbSingleLineEditView;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.android.superapp.widget.TrbToast;
import com.telravio.javax.string.StringUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * <p>BecomeAgentActivity
 */
public class BecomeAgentActivity extends BaseActivity {
    /**
     * 支付宝账号TrbSingleLineEditView
     */
    private TrbSingleLineEditView zhiFuBaoAccountEditView;
    /**
     * 支付宝账号TextView
     */
    private TextView zhiFuBaoAccountView;

    /**
     * 邀请码TextView
     */
    private TextView codeView;

    /**
     * 成为代理Button
     */
    private TextView becomeAgentView;

    /**
     * 成为代理任务
     */
    private BecomeAgentTask becomeAgentTask;
    /**
     * 获取用户的代理信息任务
     */
    private GetUserAgentInfoTask getUserAgentInfoTask;

    @Override
    public void onBindViews(final Bundle savedInstanceState) {
        // zhiFuBaoAccountEditView takes input, while zhiFuBaoAccountView shows the account
        // read-only; the status branches in onCreate choose which of the two is visible.
        this.zhiFuBaoAccountEditView = this.findViewById(R.id.zhiFuBaoAccount_EditView_BecomeAgentActivity);
        this.zhiFuBaoAccountView = this.findViewById(R.id.zhiFuBaoAccount_TextView_BecomeAgentActivity);
        this.codeView = this.findViewById(R.id.code_TextView_BecomeAgentActivity);
        this.becomeAgentView = this.findViewById(R.id.becomeAgent_Button_BecomeAgentActivity);

        // The cached code is shown straight away; the info response may later replace it with the
        // server's value.
        this.codeView.setText(UserCacheInfo.get("recommendCode"));
    }


    @Override
    public void onBackPressed() {
        // Back is ignored while either request is pending and works again once its callback nulls
        // the field. For example, a back press during the info fetch does nothing, but the next
        // one after onResponse or onFailure closes the screen.
        if (this.getUserAgentInfoTask != null || this.becomeAgentTask != null) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserCacheInfo.printAll();

        // The info request is built and posted in onCreate, so it runs once per activity instance,
        // not on every resume.
        if (this.getUserAgentInfoTask == null) {
            this.getUserAgentInfoTask = new GetUserAgentInfoTask();
            this.getUserAgentInfoTask.inputParams.token = UserCacheInfo.get("userToken");
            this.getUserAgentInfoTask.inputParams.userID = UserCacheInfo.get("userID");
            this.getUserAgentInfoTask.post(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    // Clearing the field on failure frees the back key; no toast is shown and the
                    // views keep the values set at bind time.
                    BecomeAgentActivity.this.getUserAgentInfoTask = null;
                    Log.e(BecomeAgentActivity.this.TAG, "onFailure: ", e);
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    // The field is nulled first so that the back key is released on every path
                    // below, including the early return.
                    BecomeAgentActivity.this.getUserAgentInfoTask = null;

                    // Gson returns null for an empty body, and an unreadable body gives null too.
                    // Those cases and a missing data object all end in the network-error toast,
                    // with the screen left as first bound.
                    GetUserAgentInfoTask.OutputParams outputParams = null;
                    try {
                        final String responseText = TrbHttpResponseParser.parseWithUTF8(response);
                        Log.v(BecomeAgentActivity.this.TAG, "GetUserAgentInfoTask: onResponse: " + responseText);
                        outputParams = new Gson().fromJson(responseText, GetUserAgentInfoTask.OutputParams.class);
                    } catch (Exception e) {
                        Log.e(BecomeAgentActivity.this.TAG, "GetUserAgentInfoTask: onResponse: ", e);
                    }

                    if (outputParams == null || outputParams.data == null) {
                        BecomeAgentActivity.this.runOnUiThread(() -> TrbToast.show("网络异常"));
                        return;
                    }

                    final UserAgentInfoItem userAgentInfoItem = outputParams.data;
                    Log.d(BecomeAgentActivity.this.TAG, "onResponse: " + userAgentInfoItem);

                    // Only non-null fields overwrite the cache, so a response that omits one keeps
                    // the earlier cached value for that key.
                    if (userAgentInfoItem.account != null) {
                        UserCacheInfo.put("zhiFuBaoAccount", userAgentInfoItem.account);
                    }

                    if (userAgentInfoItem.agentStatus != null) {
                        UserCacheInfo.put("agentStatus", userAgentInfoItem.agentStatus);
                    }

                    if (userAgentInfoItem.recommendCode != null) {
                        UserCacheInfo.put("recommendCode", userAgentInfoItem.recommendCode);
                    }

                    // Called once, after all three conditional puts, so a single save covers
                    // whichever keys changed.
                    UserCacheInfo.save();

                    BecomeAgentActivity.this.runOnUiThread(
                            () -> {
                                // The cache holds the returned code, or the earlier one when the
                                // response has none.
                                BecomeAgentActivity.this.codeView.setText(UserCacheInfo.get("recommendCode"));

                                // Status 0 enables the button. Status 1 also enables it and shows
                                // the editable account, prefilled with the returned account. Any
                                // other value, including null, disables the button with the review
                                // text and shows the account read-only in place of the input.
                                if ("0".equals(userAgentInfoItem.agentStatus)) {
                                    BecomeAgentActivity.this.becomeAgentView.setText("确认开通");
                                    BecomeAgentActivity.this.becomeAgentView.setEnabled(true);
                                    BecomeAgentActivity.this.becomeAgentView.setClickable(true);
                                    BecomeAgentActivity.this.becomeAgentView.setFocusable(true);
                                } else if ("1".equals(userAgentInfoItem.agentStatus)) {
                                    BecomeAgentActivity.this.becomeAgentView.setText("确认开通");
                                    BecomeAgentActivity.this.becomeAgentView.setEnabled(true);
                                    BecomeAgentActivity.this.becomeAgentView.setClickable(true);
                                    BecomeAgentActivity.this.becomeAgentView.setFocusable(true);

                                    BecomeAgentActivity.this.zhiFuBaoAccountEditView.setVisibility(View.VISIBLE);
                                    BecomeAgentActivity.this.zhiFuBaoAccountEditView.getEditText().setText(userAgentInfoItem.account);
                                } else {
                                    BecomeAgentActivity.this.becomeAgentView.setText("审核中……");
                                    BecomeAgentActivity.this.becomeAgentView.setEnabled(false);
                                    BecomeAgentActivity.this.becomeAgentView.setClickable(false);
                                    BecomeAgentActivity.this.becomeAgentView.setFocusable(false);

                                    BecomeAgentActivity.this.zhiFuBaoAccountEditView.setVisibility(View.GONE);
                                    BecomeAgentActivity.this.zhiFuBaoAccountView.setVisibility(View.VISIBLE);
                                    BecomeAgentActivity.this.zhiFuBaoAccountView.setText(userAgentInfoItem.account);
                                }
                            }
                    );
                }
            });
        }
    }

    /**
     * 开通代理
     *
     * @param view
     */
    public void becomeAgent_OnClick_BecomeAgentActivity(final View view) {
        // The busy check and the creation of the task happen under the activity's lock, so a click
        // that arrives while becomeAgentTask is set returns without sending anything.
        synchronized (this) {
            if (this.becomeAgentTask != null) {
                return;
            }

            // The input is trimmed, so whitespace-only input counts as empty and gets the
            // enter-account toast without any request being sent.
            final String zhiFuBaoAccount = this.zhiFuBaoAccountEditView.getEditInput().trim();

            if (StringUtils.isEmpty(zhiFuBaoAccount)) {
                TrbToast.show("请输入支付宝账号");
                return;
            }

            this.becomeAgentTask = new BecomeAgentTask();
            this.becomeAgentTask.inputParams.token = UserCacheInfo.get("userToken");
            this.becomeAgentTask.inputParams.userID = UserCacheInfo.get("userID");
            this.becomeAgentTask.inputParams.zhiFuBaoAccount = zhiFuBaoAccount;
            // The code sent is whatever codeView displays: either the cached code from bind time
            // or the one the info response put there.
            this.becomeAgentTask.inputParams.recommendCode = this.codeView.getText().toString().trim();
            this.becomeAgentTask.post(
                    new Callback() {
                        @Override
                        public void onFailure(final Call call, final IOException e) {
                            Log.e(BecomeAgentActivity.this.TAG, "onFailure: ", e);
                            // Cleared before the toast is posted, so a new click and the back key
                            // work again.
                            BecomeAgentActivity.this.becomeAgentTask = null;

                            BecomeAgentActivity.this.runOnUiThread(
                                    () -> TrbToast.show("开通失败")
                            );
                        }

                        @Override
                        public void onResponse(final Call call, final Response response) throws IOException {
                            BecomeAgentTask.OutputParams outputParams = null;
                            try {
                                final String responseText = TrbHttpResponseParser.parseWithUTF8(response);
                                Log.v(BecomeAgentActivity.this.TAG, "BecomeAgentTask: onResponse: " + responseText);
                                outputParams = new Gson().fromJson(responseText, BecomeAgentTask.OutputParams.class);
                            } catch (Exception e) {
                                Log.e(BecomeAgentActivity.this.TAG, "BecomeAgentTask: onResponse: ", e);
                            }

                            // Success means data carries a non-empty recommendCode. Anything else,
                            // including a body that parses to null or can't be read, shows the
                            // failure toast.
                            final boolean isOK = (outputParams != null && outputParams.data != null && StringUtils.isNotEmpty(outputParams.data.recommendCode));

                            final String resultText = isOK ? "开通成功" : "开通失败";

                            if (isOK) {
                                // Only the returned code is cached; the cached agentStatus and the
                                // button state stay as they were.
                                UserCacheInfo.put("recommendCode", outputParams.data.recommendCode);
                                UserCacheInfo.save();
                            }

                            BecomeAgentActivity.this.runOnUiThread(
                                    () -> TrbToast.show(resultText)
                            );

                            // Nulled last, after the cache save and the toast post, so the busy
                            // flag stays set until the response has been fully handled.
                            BecomeAgentActivity.this.becomeAgentTask = null;
                        }
                    }
            );
        }
    }

    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_become_agent;
    }
}
