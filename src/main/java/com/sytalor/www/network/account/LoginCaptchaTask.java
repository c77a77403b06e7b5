/*
 * Logs in with a phone number and a captcha by posting both as form fields, with no token header.
 * A successful reply's data holds a token, the user type as an int and the user id.
 */
package com.sytalor.www.network.account;

import com.google.gson.annotations.SerializedName;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttps;

import java.util.HashMap;

import okhttp3.Callback;

public class LoginCaptchaTask extends TrbHttps
{
    public InputParams inputParams = new InputParams();

    @Override
    protected void onBuildFormParams(HashMap<String, String> formData)
    {
        if (inputParams.phone != null)
        {
            formData.put("phone", inputParams.phone);
        }
        if (inputParams.captcha != null)
        {
            formData.put("captcha", inputParams.captcha);
        }
    }

    public static class InputParams
    {
        public String phone;
        public String captcha;
    }

    public static class OutputParams
    {
        public int code;
        public String msg;
        public Data data;

        public static class Data
        {
            @SerializedName("token")
            public String userToken;
            /**
             * userType arrives here as an int, while UpdateUserIdentityTask sends it as a string.
             */
            @SerializedName("userType")
            public int userType;
            @SerializedName("userId")
            public String userID;
        }
    }

    @Override
    public void post(Callback callback)
    {
        // Fixes the captcha-login endpoint before the base post.
        this.url = NetworkApiUrlSet.loginCaptcha;
        super.post(callback);
    }
}
