/*
 * Requests a user's agent info: the token from inputParams goes out as a header and userID as the
 * userId form field, each skipped when null. post fixes the endpoint before delegating to the base
 * class, and OutputParams carries the reply with its data decoded as a UserAgentInfoItem.
 */
package com.sytalor.www.network.agent;

import com.sytalor.www.network.entity.UserAgentInfoItem;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttps;

import java.util.HashMap;

import okhttp3.Callback;

public class GetUserAgentInfoTask extends TrbHttps {

    static public class InputParams {
        public String userID;
        public String token;
    }

    static public class OutputParams {
        public int code;
        public String msg;
        public UserAgentInfoItem data;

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
    }

    @Override
    public void post(Callback callback) {
        // Overwrites any url set earlier, so each post uses this endpoint.
        url = NetworkApiUrlSet.getUserAgentInfo;
        super.post(callback);
    }

}
