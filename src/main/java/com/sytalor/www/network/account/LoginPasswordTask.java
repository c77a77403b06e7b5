/*
 * Posts a phone number and password as form fields, with no token header, to the password-login
 * endpoint. The reply's data has the same shape as the captcha login: a token, an int user type
 * and a user id.
 */
package com.sytalor.www.network.account;

import com.google.gson.annotations.SerializedName;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttps;

import java.util.HashMap;

import okhttp3.Callback;

public class LoginPasswordTask extends TrbHttps
{
    // [手機號] [密碼]登錄
    public InputParams inputParams = new InputParams();

    @Override
    protected void onBuildFormParams(HashMap<String, String> formData)
    {
        if (inputParams.phone != null)
        {
            formData.put("phone", inputParams.phone);
        }
        // A null password is left out of the form rather than sent.
        if (inputParams.password != null)
        {
            formData.put("password", inputParams.password);
        }
    }

    public static class InputParams
    {
        public String phone;
        public String password;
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
            @SerializedName("userType")
            public int userType;
            @SerializedName("userId")
            public String userID;
        }
    }

    @Override
    public void post(Callback callback)
    {
        // The endpoint is set again on every post call.
        this.url = NetworkApiUrlSet.loginPassword;
        super.post(callback);
    }
}
