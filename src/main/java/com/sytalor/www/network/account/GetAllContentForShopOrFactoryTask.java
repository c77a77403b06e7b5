/*
 * Carries the query for a paged list of goods ads: a token header, optional filters sent as form
 * fields under server keys that differ from the field names, and start and limit strings for
 * paging. OutputParams holds the reply, a count and a list of GoodsAdItem, the same type the shop
 * cell adapter renders.
 */
package com.sytalor.www.network.account;

import com.sytalor.www.network.entity.GoodsAdItem;
import com.telravio.android.superapp.os.net.TrbHttps;

import java.util.HashMap;
import java.util.List;

public class GetAllContentForShopOrFactoryTask extends TrbHttps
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
        if (inputParams.userIdFocus != null)
        {
            formData.put("userIdFocus", inputParams.userIdFocus);
        }
        // Field names map to other server keys: goodsClassification goes as contentType, goodsName
        // as content and shippingAddress as contentRegion.
        if (inputParams.goodsClassification != null)
        {
            formData.put("contentType", inputParams.goodsClassification);
        }
        if (inputParams.goodsName != null)
        {
            formData.put("content", inputParams.goodsName);
        }
        if (inputParams.shippingAddress != null)
        {
            formData.put("contentRegion", inputParams.shippingAddress);
        }
        // Paging values are strings; a null start or limit leaves that key out of the request.
        if (inputParams.start != null)
        {
            formData.put("start", inputParams.start);
        }
        if (inputParams.limit != null)
        {
            formData.put("limit", inputParams.limit);
        }
    }

    public static class InputParams
    {
        public String token;
        public String userID;
        public String userIdFocus;
        public String goodsClassification;
        public String goodsName;
        public String shippingAddress;

        public String start;
        public String limit;
    }

    public static class OutputParams
    {
        public int code;
        public String msg;
        public Data data;

        public static class Data
        {
            public int count;
            /**
             * Parsed ads of type GoodsAdItem, the type MyShopProfileCellAdapter shows.
             */
            public List<GoodsAdItem> array;
        }
    }
}
