/*
 * Changes a user's type by posting the user id and the new type, with the token as a header; the
 * reply is a code and a message.
 */
package com.sytalor.www.network.account;

import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttps;

import java.util.HashMap;

import okhttp3.Callback;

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
            // userType is a string here, so the int from a login reply has to be converted before
            // it is set, e.g. 2 becomes "2".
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
        // The endpoint is set on every post.
        this.url = NetworkApiUrlSet.updateUserIdentity;
        super.post(callback);
    }
}
