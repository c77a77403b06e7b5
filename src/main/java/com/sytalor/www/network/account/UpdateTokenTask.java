/*
 * Posts a phone number and a WeChat id, with the current token in the token header, to the
 * token-update endpoint; the reply is a code and a message.
 */
package com.sytalor.www.network.account;

import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttps;

import java.util.HashMap;

import okhttp3.Callback;

public class UpdateTokenTask extends TrbHttps
{
    public InputParams inputParams = new InputParams();

    @Override
    protected void onBuildHeadersParams(HashMap<String, String> headers)
    {
        // The header value comes from userToken here, not from a field named token as in the other
        // tasks.
        if (inputParams.userToken != null)
        {
            headers.put("token", inputParams.userToken);
        }
    }

    @Override
    protected void onBuildFormParams(HashMap<String, String> formData)
    {
        if (inputParams.phone != null)
        {
            formData.put("phone", inputParams.phone);
        }
        if (inputParams.weChatID != null)
        {
            // The WeChat id is sent under the key loginId.
            formData.put("loginId", inputParams.weChatID);
        }
    }

    public static class InputParams
    {
        public String phone;
        public String weChatID;
        public String userToken;
    }

    public static class OutputParams
    {
        public int code;
        public String msg;
    }

    @Override
    public void post(Callback callback)
    {
        this.url = NetworkApiUrlSet.updateToken;
        super.post(callback);
    }
}
