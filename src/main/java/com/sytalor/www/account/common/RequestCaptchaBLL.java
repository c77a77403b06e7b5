package com.sytalor.www.account.common;

import android.util.Log;

import com.google.gson.Gson;
import com.sytalor.www.network.account.RequestCaptchaTask;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.widget.ActivityBusinessLogicLayer;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class RequestCaptchaBLL extends ActivityBusinessLogicLayer {

    public interface Callback{
        void onRequestCaptchaResult(RequestCaptchaTask.OutputParams result);
    }


    public static class Condition{

       public String type;

        public String phone;

    }

    private Callback callback;
    public RequestCaptchaBLL setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void finish() {
        super.finish();

        // This is the same lock the network callbacks take, so the callback cannot be cleared
        // between their null check and the call.
        synchronized (this){
            this.callback = null;
        }
    }

    private RequestCaptchaTask requestCaptchaTask;
    public void todo(Condition condition) {

        // A non-null task means the previous request has not answered yet. A second call is logged
        // and ignored, not queued, so its condition is lost.
        if(this.requestCaptchaTask != null)
        {
            Log.w(TAG, "todo: executing...");
            return;
        }

        this.requestCaptchaTask = new RequestCaptchaTask();

        this.requestCaptchaTask.inputParams.phone = condition.phone;
        this.requestCaptchaTask.inputParams.type = condition.type;
        this.requestCaptchaTask.post(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure: ", e);

                synchronized (RequestCaptchaBLL.this){
                    if(callback != null)
                       callback.onRequestCaptchaResult(null);
                }

                requestCaptchaTask = null;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // A body that can't be read or parsed, such as an error page, is reported as a
                // null result, like a failure.
                RequestCaptchaTask.OutputParams outputParams = null;
                try {
                    String responseStr = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.d(TAG, "onResponse: " + responseStr);

                    outputParams = new Gson().fromJson(responseStr, RequestCaptchaTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(TAG, "onResponse: ", e);
                }

                synchronized (RequestCaptchaBLL.this){
                    if(callback != null)
                      callback.onRequestCaptchaResult(outputParams);
                }

                requestCaptchaTask = null;
            }
        });
    }
}
