package com.sytalor.www.account.register;

import android.util.Log;

import com.google.gson.Gson;
import com.sytalor.www.network.account.RegisterAccountTask;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.widget.ActivityBusinessLogicLayer;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class RegisterBLL extends ActivityBusinessLogicLayer {

    /**
     * Receives null on a network failure or when the body cannot be read or parsed.
     */
    public static interface Callback{
        void onRegisterAccountResult(RegisterAccountTask.OutputParams outputParams);
    }

    /**
     * All four fields are forwarded unchanged to the task's input parameters.
     */
    public static class Condition {
        public String invitationCode;
        public String phone;
        public String captcha;
        public String password;
    }


    private Callback callback;
    private RegisterAccountTask registerAccountTask;


    public RegisterBLL setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void finish() {
        super.finish();
        // Shares its monitor with the response handlers, so clearing the callback cannot
        // interleave with a delivery in progress.
        synchronized (this){
            this.callback = null;
        }
    }

    public void todo(Condition condition){
        // Keeps repeated submissions down to one request in flight; later calls only log a
        // warning.
        if(this.registerAccountTask!=null){
            Log.w(TAG, "todo: executing...");
            return;
        }

        this.registerAccountTask = new RegisterAccountTask();
        this.registerAccountTask.inputParams.invitationCode = condition.invitationCode;
        this.registerAccountTask.inputParams.phone = condition.phone;
        this.registerAccountTask.inputParams.captcha = condition.captcha;
        this.registerAccountTask.inputParams.password = condition.password;
        this.registerAccountTask.post(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A body that can't be read or parsed is reported as a null result, like a failure.
                RegisterAccountTask.OutputParams outputParams = null;
                try {
                    String output = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.d(RegisterBLL.this.TAG, "onResponse: " + output);
                    Gson gson = new Gson();
                    // Gson fills OutputParams by matching JSON field names.
                    outputParams = gson.fromJson(output, RegisterAccountTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(RegisterBLL.this.TAG, "onResponse: ", e);
                }
                synchronized (RegisterBLL.this){
                    if(RegisterBLL.this.callback!=null){
                        RegisterBLL.this.callback.onRegisterAccountResult(outputParams);
                    }
                }
                RegisterBLL.this.registerAccountTask = null;
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(RegisterBLL.this.TAG, "onFailure: ", e);
                synchronized (RegisterBLL.this){
                    if(RegisterBLL.this.callback!=null){
                        RegisterBLL.this.callback.onRegisterAccountResult(null);
                    }
                }
                // Also reset on failure, so a network error does not leave registration blocked.
                RegisterBLL.this.registerAccountTask = null;
            }
        });

    }
}
