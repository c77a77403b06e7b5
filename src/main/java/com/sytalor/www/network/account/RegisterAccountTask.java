/*
 * Registers an account by posting phone, password, captcha and an optional invitation code as form
 * fields, with no token header; the reply is just a code and a message.
 */
package com.sytalor.www.network.account;

import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttps;

import java.util.HashMap;

import okhttp3.Callback;

public class RegisterAccountTask extends TrbHttps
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
            formData.put("password", inputParams.password);
        }
        if (inputParams.captcha != null)
        {
            formData.put("captcha", inputParams.captcha);
        }
        if (inputParams.invitationCode != null)
        {
            // The invitation code is sent under the key recommentCode, and leaving it null omits
            // it, which makes it optional.
            formData.put("recommentCode", inputParams.invitationCode);
        }
    }

    public static class InputParams
    {
        public String phone;
        public String password;
        public String captcha;
        public String invitationCode;
    }

    public static class OutputParams
    {
        public int code;
        public String msg;
    }

    @Override
    public void post(Callback callback)
    {
        // The endpoint is fixed on each call before the base post.
        this.url = NetworkApiUrlSet.registerAccount;
        super.post(callback);
    }
}
