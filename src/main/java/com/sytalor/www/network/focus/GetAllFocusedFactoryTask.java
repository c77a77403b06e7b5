/*
 * Fetches the factories a user follows: inputParams supplies the token header and the userId,
 * start and limit form fields, each left out when null, and post fixes the endpoint before
 * delegating. The reply decodes into a count plus a list of FocusedFactoryItem.
 */
package com.sytalor.www.network.focus;

import com.sytalor.www.network.entity.FocusedFactoryItem;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttps;

import java.util.HashMap;
import java.util.List;

import okhttp3.Callback;

public class GetAllFocusedFactoryTask extends TrbHttps {
    static public class InputParams {
        public String userID;
        //页长度
        public String limit = "9999";
        //页索引
        public String startIndex = "0";
        public String token;
    }

    static public class OutputParams {
        public int code;
        public String msg;
        public Data data;

        static public class Data {
            public int count;
            public List<FocusedFactoryItem> array;
        }
    }

    public InputParams inputParams = new InputParams();

    @Override
    protected void onBuildHeadersParams(HashMap<String, String> headers) {
        if (inputParams.token != null) {
            headers.put("token", inputParams.token);
        }
    }

    @Override
    protected void onBuildFormParams(HashMap<String, String> params) {
        if (inputParams.userID != null) {
            params.put("userId", inputParams.userID);
        }

        // Both paging fields default to strings, "0" for start and "9999" for limit, so they are
        // sent unless a caller sets them to null.
        if (inputParams.startIndex != null) {
            params.put("start", inputParams.startIndex);
        }

        if (inputParams.limit != null) {
            params.put("limit", inputParams.limit);
        }
    }

    @Override
    public void post(Callback callback) {
        url = NetworkApiUrlSet.getAllFocusedFactory;
        super.post(callback);
    }
}
