/*
 * Holds one followed shop as decoded from JSON, each field mapped by its serialized key.
 */
package com.sytalor.www.network.entity;

import com.google.gson.annotations.SerializedName;

public class FocusedShopItem {
    @SerializedName("userId")
    public String userID;

    @SerializedName("userName")
    public String userName;

    //头像
    @SerializedName("imageHead")
    public String imageHead;
}
