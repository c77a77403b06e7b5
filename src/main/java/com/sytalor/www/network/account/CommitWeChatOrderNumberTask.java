/*
 * Posts a WeChat order code for a user to a fixed endpoint, with the token sent as a header and
 * the user id and order code as form fields.
 */
package com.sytalor.www.network.account;

import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttps;

import java.util.HashMap;

import okhttp3.Callback;

public class CommitWeChatOrderNumberTask extends TrbHttps
{
    public InputParams inputParams = new InputParams();

    @Override
    protected void onBuildHeadersParams(HashMap<String, String> headers)
    {
        // An input left null is not sent at all; the form fields below follow the same rule.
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
        if (inputParams.orderCode != null)
        {
            formData.put("orderCode", inputParams.orderCode);
        }
    }

    public static class InputParams
    {
        public String token;
        public String userID;
        public String orderCode;
    }

    /**
     * Shape of the reply: a status code and a message.
     */
    public static class OutputParams
    {
        public int code;
        public String msg;
    }

    @Override
    public void post(Callback callback)
    {
        // The endpoint is set each time before the base post runs, so callers only have to fill
        // inputParams.
        this.url = NetworkApiUrlSet.saveWeChatOrderNumberForSellerOrWholesaler;
        super.post(callback);
    }
}
