package com.sytalor.www.account.password;

import android.util.Log;

import com.google.gson.Gson;
import com.sytalor.www.network.account.ModifyPwdTask;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.widget.ActivityBusinessLogicLayer;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class ModifyPasswordBLL extends ActivityBusinessLogicLayer {

    /**
     * Receives null when the request fails at the network level or the body cannot be read or
     * parsed.
     */
    public static interface Callback{
        void onModifyPasswordResult(ModifyPwdTask.OutputParams outputParams);
    }

    public static class Condition {

        public String mobileNumber;
        public String locationCode;
        public String captcha;
        public String password;
    }

    private Callback callback;
    private ModifyPwdTask modifyPwdTask;

    public ModifyPasswordBLL setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void finish() {
        super.finish();
        // Uses the same monitor as the response handlers, so a handler either sees the callback
        // before it is cleared or sees null and skips delivery.
        synchronized (this){
            this.callback = null;
        }
    }

    public void todo(Condition condition){
        // For example, a second tap while the first post is still in flight is logged and ignored.
        if(this.modifyPwdTask!=null){
            Log.w(TAG, "todo: executing...");
            return;
        }

        this.modifyPwdTask = new ModifyPwdTask();
        this.modifyPwdTask.inputParams.phone = condition.mobileNumber;
        this.modifyPwdTask.inputParams.captcha = condition.captcha;
        this.modifyPwdTask.inputParams.password = condition.password;
        this.modifyPwdTask.post(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A body that can't be read or parsed is reported as a null result, like a failure.
                ModifyPwdTask.OutputParams outputParams = null;
                try {
                    String output = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.d(ModifyPasswordBLL.this.TAG, "onResponse: " + output);
                    Gson gson = new Gson();
                    // Gson maps the JSON fields by name onto OutputParams.
                    outputParams = gson.fromJson(output, ModifyPwdTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(ModifyPasswordBLL.this.TAG, "onResponse: ", e);
                }
                synchronized (ModifyPasswordBLL.this){
                    if(ModifyPasswordBLL.this.callback!=null){
                        ModifyPasswordBLL.this.callback.onModifyPasswordResult(outputParams);
                    }
                }
                ModifyPasswordBLL.this.modifyPwdTask = null;
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(ModifyPasswordBLL.this.TAG, "onFailure: ", e);
                synchronized (ModifyPasswordBLL.this){
                    if(ModifyPasswordBLL.this.callback!=null){
                        ModifyPasswordBLL.this.callback.onModifyPasswordResult(null);
                    }
                }
                // Cleared here as well, so a failed request does not block later attempts.
                ModifyPasswordBLL.this.modifyPwdTask = null;
            }
        });

    }
}
