/*
 * Holds a user's agent info as returned in GetUserAgentInfoTask's reply, with agentStatus kept as
 * a string rather than a number.
 */
package com.sytalor.www.network.entity;

import com.google.gson.annotations.SerializedName;

public class UserAgentInfoItem {
    @SerializedName("acount")
    public String account;
    @SerializedName("imageHead")
    public String imageHead;
    @SerializedName("agent_status")
    public String agentStatus;
    //推荐码
    @SerializedName("recommendCode")
    public String recommendCode;

}
