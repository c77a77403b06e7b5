/*
 * Changes the password for a phone number by posting the phone, the new password and a captcha;
 * the reply carries only a code and a message.
 */
package com.sytalor.www.network.account;

import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttps;

import java.util.HashMap;

import okhttp3.Callback;

public class ModifyPwdTask extends TrbHttps
{
    public InputParams inputParams = new InputParams();

    @Override
    protected void onBuildFormParams(HashMap<String, String> formData)
    {
        if (inputParams.phone != null)
        {
            formData.put("phone", inputParams.phone);
        }
        if (inputParams.password != null)
        {
            // The new password goes out under the key newPw, not under password as in login and
            // registration.
            formData.put("newPw", inputParams.password);
        }
        if (inputParams.captcha != null)
        {
            formData.put("captcha", inputParams.captcha);
        }
    }

    public static class InputParams
    {
        public String phone;
        public String password;
        public String captcha;
    }

    public static class OutputParams
    {
        public int code;
        public String msg;
    }

    @Override
    public void post(Callback callback)
    {
        // Fixes the endpoint before the base post runs.
        this.url = NetworkApiUrlSet.modifyPassword;
        super.post(callback);
    }
}
