package com.sytalor.www.launch;

import android.util.Log;

import com.google.gson.Gson;
import com.sytalor.www.network.account.UpdateTokenTask;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.widget.ActivityBusinessLogicLayer;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class UpdateUserTokenBLL extends ActivityBusinessLogicLayer {

    private UpdateTokenTask updateTokenTask;
    private Callback callback;

    /**
     * Returns this so the call can be chained after construction.
     */
    public UpdateUserTokenBLL setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void finish() {
        super.finish();
        // Locking on this object means a delivery already in progress completes before the
        // callback is cleared.
        synchronized (this) {
            callback = null;
        }
    }

    public void todo(Condition condition) {
        // A non-null task means a request is still in flight.
        if (updateTokenTask != null) {
            Log.w(TAG, "todo: executing...");
            return;
        }

        updateTokenTask = new UpdateTokenTask();
        updateTokenTask.inputParams.userToken = condition.userToken;
        updateTokenTask.inputParams.phone = condition.phone;
        updateTokenTask.inputParams.weChatID = condition.weChatID;
        updateTokenTask.post(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                synchronized (UpdateUserTokenBLL.this) {
                    if (callback != null) {
                        // Null tells the caller the request failed.
                        callback.onUpdateUserTokenResult(null);
                    }
                }
                updateTokenTask = null;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Gson returns null for an empty body, and a body that can't be read or parsed
                // gives null too; the caller handles null like a failure.
                UpdateTokenTask.OutputParams result = null;
                try {
                    String data = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.d(TAG, "onResponse: " + data);
                    Gson gson = new Gson();
                    result = gson.fromJson(data, UpdateTokenTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(TAG, "onResponse: ", e);
                }
                synchronized (UpdateUserTokenBLL.this) {
                    if (callback != null) {
                        callback.onUpdateUserTokenResult(result);
                    }
                }
                updateTokenTask = null;
            }
        });
    }

    public interface Callback {
        void onUpdateUserTokenResult(UpdateTokenTask.OutputParams result);
    }

    public static class Condition {
        public String userToken;
        public String phone;
        public String weChatID;
    }
}
