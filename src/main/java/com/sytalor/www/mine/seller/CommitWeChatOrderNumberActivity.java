/*
 * Lets the user submit a WeChat order number after paying. The commit handler checks the trimmed
 * input, fills a CommitWeChatOrderNumberTask with the cached token and user ID, and posts it. The
 * task field doubles as an in-flight flag: it blocks repeated commits and the back button until a
 * callback clears it. A response with code 200 opens the success screen and closes this one;
 * anything else shows a failure toast.
 */
package com.sytalor.www.mine.seller;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.sytalor.www.R;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.network.account.CommitWeChatOrderNumberTask;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.view.TrbSingleLineEditView;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.android.superapp.widget.TrbToast;
import com.telravio.javax.string.StringUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class CommitWeChatOrderNumberActivity extends BaseActivity {

    //================================================================================
    //控件
    //================================================================================
    private TrbSingleLineEditView trbSingleLineEditView;
    //================================================================================
    //请求引用变量
    //================================================================================
    private CommitWeChatOrderNumberTask commitWeChatOrderNumberTask;
    //================================================================================
    //生命周期
    //================================================================================
    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_commit_we_chat_order_number;
    }

    @Override
    public void onBindViews(Bundle savedInstanceState) {
        trbSingleLineEditView = findViewById(R.id.weChatOrderNumber_TrbSingleLineEditView_CommitWeChatOrderNumber);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a request is pending, so the activity cannot be left before its
        // callback runs.
        if(commitWeChatOrderNumberTask!=null)return;
        super.onBackPressed();
    }

    //================================================================================
    //按钮事件
    //================================================================================
    public void commit_OnClick_CommitWeChatOrderNumber(View view) {
        // A second tap while a request is pending does nothing.
        if(commitWeChatOrderNumberTask!=null)return;

        // Trimming makes whitespace-only input count as empty.
        String weChatOrderNumber = trbSingleLineEditView.getEditInput().trim();
        if(StringUtils.isEmpty(weChatOrderNumber)) {
            TrbToast.show("请填入微信订单号");
            return;
        }

        commitWeChatOrderNumberTask=new CommitWeChatOrderNumberTask();
        commitWeChatOrderNumberTask.inputParams.token = UserCacheInfo.get("userToken");
        commitWeChatOrderNumberTask.inputParams.userID = UserCacheInfo.get("userID");
        commitWeChatOrderNumberTask.inputParams.orderCode = weChatOrderNumber;

        commitWeChatOrderNumberTask.post(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The field is cleared before the toast so the user can retry at once. The
                // callbacks may run off the UI thread, so anything touching views goes through
                // runOnUiThread.
                commitWeChatOrderNumberTask=null;
                runOnUiThread(()->{
                    TrbToast.show("提交失败");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                CommitWeChatOrderNumberTask.OutputParams outputParams=null;
                try {
                    // Any exception while reading or parsing is logged and leaves outputParams
                    // null.
                    String responseText=TrbHttpResponseParser.parseWithUTF8(response);
                    Log.v(TAG, "onResponse: "+responseText);
                    outputParams=new Gson().fromJson(responseText, CommitWeChatOrderNumberTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(TAG, "onResponse: ", e);
                }

                // A null parse result, as Gson gives for an empty body, a body that can't be read
                // or parsed, or any code other than 200 counts as failure.
                boolean success=(outputParams!=null)&&(outputParams.code==200);

                String msgToUser=success?"提交成功":"提交失败";

                // Cleared on both success and failure, before the UI work is queued.
                commitWeChatOrderNumberTask=null;

                runOnUiThread(()->{
                    if(!success) { TrbToast.show(msgToUser); return; }

                    // On success the success screen opens and this activity is finished, so going
                    // back from there does not return to the input form.
                    startActivity(new Intent(App.instance,CommitWeChatOrderNumberSuccessActivity.class));

                    CommitWeChatOrderNumberActivity.this.finish();
                });
            }
        });
    }
}
