/*
 * Keeps user profile and session values as strings in one private SharedPreferences file, exposed
 * through static methods. init must run first, since put, get and getEditor use the shared sp and
 * editor without null checks; App calls it in onCreate. put only stages a value on the single
 * shared editor. Nothing becomes visible to get or is persisted until save() applies it. Two
 * checks are built from stored values: whether the shop and delivery details are complete, and
 * whether the membership has lapsed.
 */
package com.sytalor.www.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import com.telravio.javax.string.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserCacheInfo {

    public static final String TAG = UserCacheInfo.class.getSimpleName();
    /**
     * The fully qualified class name is the preferences file name, so moving or renaming this
     * class points it at a new, empty file.
     */
    private static final String SP_NAME = UserCacheInfo.class.getName();

    /**
     * Each key's value is spelled exactly like its constant name; changing a value orphans data
     * already stored under the old one.
     */
    public interface Keys {
        // 用户登录 token
        String userToken = "userToken";
        // 支付宝账号
        String zhiFuBaoAccount = "zhiFuBaoAccount";
        // 微信号
        String userWeChatID = "userWeChatID";
        // 用户头像
        String userAvatar = "userAvatar";
        // 联系手机号
        String userPhone = "userPhone";
        // uid
        String userID = "userID";
        // 用户类型
        String userType = "userType";
        // 会员到期时间
        String memberOverDatetime = "memberOverDatetime";
        // 用户姓名
        String userName = "userName";
        // 收货电话
        String userCallPhone = "userCallPhone";
        // 收货地址
        String shippingAddress = "shippingAddress";
        // 推荐码
        String recommendCode = "recommendCode";
        // 代理状态
        String agentStatus = "agentStatus";
    }

    private static SharedPreferences sp;
    /**
     * One editor is shared by all callers, so staged changes from different places accumulate and
     * are applied together by save.
     */
    private static SharedPreferences.Editor editor;

    //初始化
    public static synchronized void init(Context context){
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        editor = sp.edit();
        editor.apply();
    }

    public static synchronized void printAll(){
        if (sp != null) {
            Log.v(SP_NAME, "printAll: " + sp.getAll());
        }
    }

    /**
     * Per SharedPreferences, a null value removes the key once applied. Until save is called, get
     * still returns the old value.
     */
    public static void put(String key, @Nullable String value){
        editor.putString(key, value);
    }

    public static String get(String key){
        return get(key, null);
    }

    public static String get(String key, @Nullable String defValue){
        return sp.getString(key, defValue);
    }

    /**
     * Lets callers stage non-string values on the same shared editor; these still need save to
     * take effect.
     */
    public static SharedPreferences.Editor getEditor() {
        return editor;
    }

    public static synchronized void save(){
        if (editor != null) {
            editor.apply();
        }
    }

    // 收货店铺信息是否完整
    public static synchronized boolean shopInfoIsFull(){
        // All five values must be non-empty, and the check stops at the first empty one; userPhone
        // and userAvatar are not part of it.
        return !StringUtils.isEmpty(get(Keys.userWeChatID)) &&
                !StringUtils.isEmpty(get(Keys.userType)) &&
                !StringUtils.isEmpty(get(Keys.userName)) &&
                !StringUtils.isEmpty(get(Keys.userCallPhone)) &&
                !StringUtils.isEmpty(get(Keys.shippingAddress));
    }

    // 会员是否过期或未开通
    public static boolean memberIsInvalid(){
        // A missing or empty expiry means the user has no membership, which counts as invalid.
        String overDatetimeStr = get(Keys.memberOverDatetime);
        if (StringUtils.isEmpty(overDatetimeStr)){
            return true;
        }

        // The pattern uses the device's default time zone. The parsed instant is compared in
        // milliseconds, and an expiry exactly equal to now is still valid because the test is
        // strict less-than.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = simpleDateFormat.parse(overDatetimeStr);
            Log.d(TAG, "memberIsInvalid: " + date);
            if (date == null){
                return true;
            }else {
                Log.d(TAG, "memberIsInvalid: 会员: " + date.getTime());
                Log.d(TAG, "memberIsInvalid: 当前: " + System.currentTimeMillis());
                return date.getTime() < System.currentTimeMillis();
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // A stored string that does not match the pattern is treated as a valid membership.
            return false;
        }
    }

}
