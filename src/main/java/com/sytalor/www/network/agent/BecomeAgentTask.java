/*
 * Sends a become-agent request: the caller fills inputParams, then post picks the endpoint and
 * hands the callback to the base TrbHttps post. The two build hooks copy the token into a header
 * and the other inputs into form fields, each only when non-null. OutputParams is the shape for
 * decoding the reply, with the returned recommendCode nested in data.
 */
package com.sytalor.www.network.agent;

import com.google.gson.annotations.SerializedName;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttps;

import java.util.HashMap;

import okhttp3.Callback;

public class BecomeAgentTask extends TrbHttps {

    static public class InputParams {
        public String userID;
        public String zhiFuBaoAccount;
        public String recommendCode;
        public String token;
    }

    static public class OutputParams {
        public int code;
        public String msg;
        public Data data;

        static public class Data {
            @SerializedName("recommendCode")
            public String recommendCode;
        }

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
        // Field names differ from the wire keys: userID goes out as userId and zhiFuBaoAccount as
        // account.
        if (inputParams.userID != null) {
            params.put("userId", inputParams.userID);
        }

        if (inputParams.zhiFuBaoAccount != null) {
            params.put("account", inputParams.zhiFuBaoAccount);
        }

        if (inputParams.recommendCode != null) {
            params.put("recommendCode", inputParams.recommendCode);
        }
    }

    @Override
    public void post(Callback callback) {
        url = NetworkApiUrlSet.becomeAgent;
        super.post(callback);
    }

}
