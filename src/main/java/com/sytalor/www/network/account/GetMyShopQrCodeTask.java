/*
 * Posts a user id and user name, with the token as a header, to the endpoint set in post for the
 * shop's WeChat QR code.
 */
package com.sytalor.www.network.account;

import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttps;

import java.util.HashMap;

import okhttp3.Callback;

public class GetMyShopQrCodeTask extends TrbHttps
{
    /**
     * Final, unlike most tasks here, so the params object can't be swapped out; callers set its
     * fields before post.
     */
    public final InputParams inputParams = new InputParams();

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
        if (inputParams.userName != null)
        {
            formData.put("userName", inputParams.userName);
        }
    }

    public static class InputParams
    {
        public String token;
        public String userID;
        public String userName;
    }

    @Override
    public void post(Callback callback)
    {
        // The url is set right before the base post, so every call goes to the same endpoint.
        this.url = NetworkApiUrlSet.getMyShopWeChatLittleProgramQrCode;
        super.post(callback);
    }
}
