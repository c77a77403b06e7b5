/*
 * Asks the server for a captcha for a phone number by posting the phone and a type code that says
 * which flow the captcha is for.
 */
package com.sytalor.www.network.account;

import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttps;

import java.util.HashMap;

import okhttp3.Callback;

public class RequestCaptchaTask extends TrbHttps
{
    /**
     * Values for inputParams.type: "1" for register, "2" for login and "3" for changing the
     * password.
     */
    public static final String CAPTCHA_TYPE_REGISTER = "1";
    public static final String CAPTCHA_TYPE_LOGIN = "2";
    public static final String CAPTCHA_TYPE_MODIFY_PWD = "3";

    public InputParams inputParams = new InputParams();

    @Override
    protected void onBuildFormParams(HashMap<String, String> formData)
    {
        // inputParams is public and not final, so it can be set to null, and in that case no
        // fields are added.
        if (inputParams == null)
        {
            return;
        }
        if (inputParams.phone != null)
        {
            formData.put("phone", inputParams.phone);
        }
        if (inputParams.type != null)
        {
            formData.put("type", inputParams.type);
        }
    }

    public static class InputParams
    {
        public String phone;
        public String type;
    }

    public static class OutputParams
    {
        public int code;
        public String msg;
    }

    @Override
    public void post(Callback callback)
    {
        this.url = NetworkApiUrlSet.requestCaptcha;
        super.post(callback);
    }
}
