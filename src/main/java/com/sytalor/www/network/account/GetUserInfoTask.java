/*
 * Fetches a user's profile with a GET that carries the token header and user id, and can copy the
 * result into the user cache. get(Callback) fixes the endpoint and hands the call to the base
 * class. The no-argument get supplies its own callback, which parses the UTF-8 body with Gson and,
 * on code 200, writes eight profile values into UserCacheInfo and saves them. OutputParams.Data
 * maps the server's JSON keys to the names the cache uses.
 */
package com.sytalor.www.network.account;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.os.net.TrbHttps;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class GetUserInfoTask extends TrbHttps
{
    /**
     * An instance field built from getClass, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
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
    }

    public static class InputParams
    {
        public String token;
        public String userID;
    }

    public static class OutputParams
    {
        public int code;
        public String msg;
        public Data data;

        public static class Data
        {
            @SerializedName("userName")
            public String userName;
            @SerializedName("userType")
            public String userType;
            @SerializedName("imageHead")
            public String userAvatar;
            @SerializedName("contactPhone")
            public String userCallPhone;
            @SerializedName("wechatId")
            public String userWeChatID;
            @SerializedName("addr")
            public String shippingAddress;
            /**
             * The JSON key recommenCode is read into recommendCode, and overTime into
             * memberOverDatetime; the other keys map as their annotations show.
             */
            @SerializedName("recommenCode")
            public String recommendCode;
            @SerializedName("overTime")
            public String memberOverDatetime;
        }
    }

    @Override
    public void get(Callback callback)
    {
        // Sets the endpoint before the base get; the other tasks here that set an endpoint use
        // post instead.
        this.url = NetworkApiUrlSet.getUserInfo;
        super.get(callback);
    }

    // Fetches the user info and stores it in the user cache
    public void get()
    {
        get(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                // A network failure is only logged, and the cache keeps its old values.
                Log.e(TAG, "onFailure: ", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                final String info = TrbHttpResponseParser.parseWithUTF8(response);
                Log.v(TAG, "onResponse: " + info);
                // Gson returns null for an empty body, and the check below covers that case.
                final OutputParams outputParams = new Gson().fromJson(info, OutputParams.class);
                // Only a reply with code 200 updates the cache.
                if (outputParams != null && outputParams.code == 200)
                {
                    // Cache keys use the app's names, so for example the JSON imageHead value is
                    // stored as userAvatar.
                    UserCacheInfo.put("userAvatar", outputParams.data.userAvatar);
                    UserCacheInfo.put("userName", outputParams.data.userName);
                    UserCacheInfo.put("userType", outputParams.data.userType);

                    UserCacheInfo.put("userCallPhone", outputParams.data.userCallPhone);
                    UserCacheInfo.put("userWeChatID", outputParams.data.userWeChatID);
                    UserCacheInfo.put("shippingAddress", outputParams.data.shippingAddress);
                    UserCacheInfo.put("recommendCode", outputParams.data.recommendCode);
                    UserCacheInfo.put("memberOverDatetime", outputParams.data.memberOverDatetime);

                    // save runs once, after all eight values have been put.
                    UserCacheInfo.save();
                }
            }
        });
    }
}
