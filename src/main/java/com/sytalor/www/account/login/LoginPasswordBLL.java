package com.sytalor.www.account.login;

import android.util.Log;

import com.google.gson.Gson;
import com.sytalor.www.network.account.LoginPasswordTask;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.widget.ActivityBusinessLogicLayer;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class LoginPasswordBLL extends ActivityBusinessLogicLayer {

    public interface Callback{
        void onLoginPasswordResult(LoginPasswordTask.OutputParams result);
    }


    public static class Condition{
        public String phone;

        public String password;

    }

    private Callback callback;
    public LoginPasswordBLL setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void finish() {
        super.finish();

        // The same monitor as the network callbacks, so a reply cannot be half-delivered while the
        // callback is being removed.
        synchronized (this){
            this.callback = null;
        }
    }

    private LoginPasswordTask loginPasswordTask;
    public void todo(Condition condition) {

        // A login already in flight makes this call a logged no-op. The new password is discarded,
        // not queued for later.
        if(this.loginPasswordTask != null)
        {
            Log.w(TAG, "todo: executing...");
            return;
        }

        this.loginPasswordTask = new LoginPasswordTask();

        this.loginPasswordTask.inputParams.phone = condition.phone;
        this.loginPasswordTask.inputParams.password = condition.password;
        this.loginPasswordTask.post(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure: ", e);

                synchronized (LoginPasswordBLL.this){
                    if(callback != null)
                        callback.onLoginPasswordResult(null);
                }

                // A transport failure reaches the callback as null, the same signal as an
                // unreadable body, and then clears the busy marker.
                loginPasswordTask = null;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // the body carries the user token, so only the status is logged
                Log.v(TAG, "onResponse: " + response.code());

                // A body that can't be read or parsed is reported as a null result, like a failure.
                LoginPasswordTask.OutputParams outputParams = null;
                try {
                    String responseStr = TrbHttpResponseParser.parseWithUTF8(response);
                    outputParams = new Gson().fromJson(responseStr, LoginPasswordTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(TAG, "onResponse: ", e);
                }

                synchronized (LoginPasswordBLL.this){
                    if(callback != null)
                        callback.onLoginPasswordResult(outputParams);
                }

                // Cleared last, so a retry issued by the callback itself is still seen as
                // executing and ignored.
                loginPasswordTask = null;
            }
        });
    }
}
