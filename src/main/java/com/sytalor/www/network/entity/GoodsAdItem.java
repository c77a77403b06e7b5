/*
 * Holds one goods listing decoded from JSON, with keys given by the SerializedName annotations
 * where they differ from field names. The focused flag and shopType carry no annotation, so Gson
 * matches them by their field names, or the app sets them itself.
 */
package com.sytalor.www.network.entity;

import com.google.gson.annotations.SerializedName;

public class GoodsAdItem {

    public static final int SHOP_TYPE_SELLER = 1;
    public static final int SHOP_TYPE_WHOLESALER = 2; //代销商

    @SerializedName("cotentId")
    public String contentID;

    @SerializedName("cotent")
    public String content;

    @SerializedName("curPrice")
    public String curtPrice;

    @SerializedName("origPrice")
    public String origPrice;

    @SerializedName("shopCode")
    public String shopCode;

    @SerializedName("contentType")
    public String contentType;

    //地区
    @SerializedName("region")
    public String region;

    @SerializedName("userId")
    public String userId;

    @SerializedName("wechatId")
    public String wechatId;

    //上传用户姓名
    @SerializedName("userName")
    public String userName;

    //上传用户粉丝数
    @SerializedName("fansNum")
    public String fansNum;

    //上传用户头像
    @SerializedName("imageHead")
    public String imageHead;

    //联系手机
    @SerializedName("contactPhone")
    public String contactPhone;

    /**
     * Decoded as one string under the resId key; PublishGoodsTask sends its resource IDs under the
     * same key.
     */
    @SerializedName("resId")
    public String resIdArray;

    public boolean focused;

    //商家或代销商，取值为 SHOP_TYPE_SELLER 或 SHOP_TYPE_WHOLESALER
    public int shopType;

}
