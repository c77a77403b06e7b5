/*
 * Publishes a goods listing: the caller fills the final inputParams, post fixes the endpoint and
 * delegates, and the build hooks copy the token into a header and each non-null input into a form
 * field. Every input is a string, so prices, counts and ID lists must be formatted by the caller
 * before posting. OutputParams holds only the reply's code and msg.
 */
package com.sytalor.www.network.publish;

import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttps;

import java.util.HashMap;

import okhttp3.Callback;

public class PublishGoodsTask extends TrbHttps {

    static public class InputParams {
        public String userID;

        //商品描述信息
        public String goodsDescription;

        //资源ID数组
        public String resIDArray;

        public String curtPrice;

        public String origPrice;

        public String goodsNumber;

        public String goodsClassification;

        public String addressSendFrom;

        public String searchKeywordArray;

        public String token;
    }

    static public class OutputParams {
        public int code;
        public String msg;
    }

    /**
     * Final, so callers fill this one instance rather than replacing it.
     */
    public final InputParams inputParams = new InputParams();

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

        // Several inputs go out under other keys: goodsDescription as content, goodsNumber as
        // shopCode, goodsClassification as contentType, addressSendFrom as contentRegion and
        // searchKeywordArray as keyWord.
        if (inputParams.goodsDescription != null) {
            params.put("content", inputParams.goodsDescription);
        }

        // resIDArray is one string, while UploadGoodsImageTask returns a list, so a caller must
        // join those IDs into this string.
        if (inputParams.resIDArray != null) {
            params.put("resId", inputParams.resIDArray);
        }

        if (inputParams.curtPrice != null) {
            params.put("curPrice", inputParams.curtPrice);
        }

        if (inputParams.origPrice != null) {
            params.put("origPrice", inputParams.origPrice);
        }

        if (inputParams.goodsNumber != null) {
            params.put("shopCode", inputParams.goodsNumber);
        }

        if (inputParams.goodsClassification != null) {
            params.put("contentType", inputParams.goodsClassification);
        }

        if (inputParams.addressSendFrom != null) {
            params.put("contentRegion", inputParams.addressSendFrom);
        }

        if (inputParams.searchKeywordArray != null) {
            params.put("keyWord", inputParams.searchKeywordArray);
        }
    }

    @Override
    public void post(Callback callback) {
        url = NetworkApiUrlSet.publishGoodsInfo;
        super.post(callback);
    }

}
