/*
 * Follows or unfollows a factory with one task: the add flag in inputParams chooses the endpoint
 * when post runs, while userID and userIDFocus go out as form fields and the token as a header,
 * each only when non-null. OutputParams holds only the reply's code and msg.
 */
package com.sytalor.www.network.focus;

import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttps;

import java.util.HashMap;

import okhttp3.Callback;

public class AddOrDelFocusFactoryTask extends TrbHttps {

    static public class InputParams {
        public boolean add;

        public String userID;
        public String userIDFocus;
        public String token;
    }

    static public class OutputParams {
        public int code;
        public String msg;
    }

    public InputParams inputParams = new InputParams();

    @Override
    protected void onBuildHeadersParams(HashMap<String, String> headers) {
        if (inputParams.token != null) {
            headers.put("token", inputParams.token);
        }
    }

    @Override
    protected void onBuildFormParams(HashMap<String, String> params) {
        if (inputParams.userID != null) {
            params.put("userId", inputParams.userID);
        }

        if (inputParams.userIDFocus != null) {
            params.put("userIdFocus", inputParams.userIDFocus);
        }
    }

    @Override
    public void post(Callback callback) {
        // add defaults to false, so a task posted without setting it unfollows.
        url = inputParams.add
                ? NetworkApiUrlSet.addFocusFactory
                : NetworkApiUrlSet.delFocusFactory;
        super.post(callback);
    }

}
