/*
 * Posts profile changes for a user with the token header: name, avatar, address, contact phone and
 * WeChat id, each sent only when set. The form keys match the JSON keys GetUserInfoTask reads, so
 * for example userAvatar goes out as imageHead and shippingAddress as addr.
 */
package com.sytalor.www.network.account;

import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttps;

import java.util.HashMap;

import okhttp3.Callback;

public class UpdateUserInfoTask extends TrbHttps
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
        if (inputParams.userName != null)
        {
            formData.put("userName", inputParams.userName);
        }
        // Only non-null fields are added, so with just userID and userName set, the form holds
        // only the userId and userName keys.
        if (inputParams.userAvatar != null)
        {
            formData.put("imageHead", inputParams.userAvatar);
        }
        if (inputParams.shippingAddress != null)
        {
            formData.put("addr", inputParams.shippingAddress);
        }
        if (inputParams.callPhone != null)
        {
            formData.put("contactPhone", inputParams.callPhone);
        }
        if (inputParams.weChatID != null)
        {
            formData.put("wechatId", inputParams.weChatID);
        }
    }

    public static class InputParams
    {
        public String token;
        public String userID;
        public String userName;
        public String userAvatar;
        public String shippingAddress;
        public String callPhone;
        public String weChatID;
    }

    public static class OutputParams
    {
        public int code;
        public String msg;
    }

    @Override
    public void post(Callback callback)
    {
        // The endpoint is set before the base post.
        this.url = NetworkApiUrlSet.updateUserInfo;
        super.post(callback);
    }
}
