package com.sytalor.www.network.account;

import com.telravio.android.superapp.os.net.TrbHttps;

import java.util.HashMap;

import okhttp3.Callback;

/**
 * Sets a user's identity type. userType is sent as a string.
 */
public class UpdateUserIdentityTask extends TrbHttps
{
    public InputParams inputParams = new InputParams();

    @Override
    protected void onBuildHeadersParams(HashMap<String, String> headers)
    {
        if (inputParams.token != null)
        {
            headers.put("token", inputParams.token);
        }
    }

    @Override
    protected void onBuildFormParams(HashMap<String, String> formData)
    {
        if (inputParams.userID != null)
        {
            formData.put("userId", inputParams.userID);
        }
        if (inputParams.userType != null)
        {
            formData.put("userType", inputParams.userType);
        }
    }

    public static class InputParams
    {
        public String token;
        public String userID;
        public String userType;
    }

    public static class OutputParams
    {
        public int code;
        public String msg;
    }

    @Override
    public void post(Callback callback)
    {
        // The URL is set before super.post, which sends the request.
        this.url = "https://api.shop.example:8091/v1/user/set-identity";
        super.post(callback);
    }
}
