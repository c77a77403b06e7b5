/*
 * Holds the server endpoint addresses as interface constants, which are implicitly public static
 * final, each made by appending a path to rootUrl. Every request therefore shares one host, port
 * and version prefix, and changing rootUrl moves all endpoints together.
 */
package com.sytalor.www.network.url;

public interface NetworkApiUrlSet {
	String rootUrl = "https://www.app-service.example:8091/v1";
	String requestCaptcha = rootUrl + "/user/getIdeCode";                // 请求验证码
	String registerAccount = rootUrl + "/user/register";                // 注册账户
	
	String updateToken = rootUrl + "/user/updateTokenExpire";
	String loginPassword = rootUrl + "/user/login";
	String loginCaptcha = rootUrl + "/user/loginByCaptcha";
	
	String getUserInfo = rootUrl + "/user/getUser";
	String updateUserInfo = rootUrl + "/user/updateUserBaseMsg";
	String updateUserIdentity = rootUrl + "/user/set-identity";
	String modifyPassword = rootUrl + "/user/updatePasswd";
	String getMyShopWeChatLittleProgramQrCode = rootUrl + "/user/get-qrcode";
	
	String becomeAgent = rootUrl + "/agent/become-agent";
	String getUserAgentInfo = rootUrl + "/agent/get-agent-info";
	
	String publishGoodsInfo = rootUrl + "/content/publish";
	String getAllContentForFactory = rootUrl + "/content/all-content-factory";
	String getAllContentForShop = rootUrl + "/content/all-content-shop";
	
	String addFocusFactory= rootUrl + "/focus/add-factory";
	String delFocusFactory= rootUrl + "/focus/del-factory";
	String addFocusShop= rootUrl + "/focus/add-shop";
	String delFocusShop= rootUrl + "/focus/del-shop";
	String getAllFocusedShop= rootUrl + "/focus/get-shop";
	String getAllFocusedFactory= rootUrl + "/focus/get-factory";
	
	String imgUpload = rootUrl + "/resource/upload";
	/**
	 * Ends in "?resId=", so a caller appends a resource ID to get a full address, e.g.
	 * imgOnlineNormal + "abc" asks for resource abc; imgOnlineSmall works the same way.
	 */
	String imgOnlineNormal = rootUrl + "/resource/download?resId=";
	String imgOnlineSmall = rootUrl + "/resource/downloadSmallImg?resId=";
	
	String saveWeChatOrderNumberForSellerOrWholesaler = rootUrl + "/pay/order-save";
	
}
