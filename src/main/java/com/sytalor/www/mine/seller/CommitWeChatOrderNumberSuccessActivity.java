/*
 * Confirms a submitted order number. On creation it sends a GetUserInfoTask with the cached token
 * and user ID, and its result is not handled here. The action bar's left button returns to
 * BecomeSellerActivity and closes this screen.
 */
package com.sytalor.www.mine.seller;

import android.content.Intent;
import android.os.Bundle;

import com.sytalor.www.R;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.network.account.GetUserInfoTask;
import com.telravio.android.superapp.view.TrbActionBarView;
import com.telravio.android.superapp.widget.BaseActivity;

public class CommitWeChatOrderNumberSuccessActivity extends BaseActivity implements TrbActionBarView.Callback {
    //================================================================================
    //生命周期
    //================================================================================
    @Override
    protected int onBindContentViewID() { return R.layout.activity_commit_we_chat_order_number_success; }

    @Override
    public void onBindViews(Bundle savedInstanceState) {
        super.onBindViews(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fired once per creation with no callback, so nothing on this screen waits for or reacts
        // to the reply.
        GetUserInfoTask getUserInfoTask=new GetUserInfoTask();
        getUserInfoTask.inputParams.token = UserCacheInfo.get("userToken");
        getUserInfoTask.inputParams.userID = UserCacheInfo.get("userID");
        getUserInfoTask.get();
    }

    //================================================================================
    //标题栏回调
    //================================================================================
    @Override
    public void onLeftBtnClick() {
        // A new BecomeSellerActivity is started rather than going back, and this one is finished
        // so it does not stay on the stack.
        startActivity(new Intent(App.instance, BecomeSellerActivity.class));
        finish();
    }

    @Override
    public void onRightBtnClick() { }
}
