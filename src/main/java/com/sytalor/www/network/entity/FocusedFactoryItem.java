/*
 * Holds one followed factory as decoded from JSON, with each field mapped by its serialized key.
 */
package com.sytalor.www.network.entity;

import com.google.gson.annotations.SerializedName;

public class FocusedFactoryItem {
    @SerializedName("userId")
    public String userID;

    @SerializedName("userName")
    public String userName;

    //头像
    @SerializedName("imageHead")
    public String imageHead;
}
