/*
 * String helpers that treat null as empty, split dotted IP text and check mobile numbers by length
 * and pattern.
 */
package com.telravio.javax.string;

import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
    /**
     * IP地址分割
     *
     * @param ip 192.168.2.57
     * @return array[]{192，168，2，57}
     */
    public static String[] splitIP(String ip) {
        return isEmpty(ip) ? null : ip.replace(".",";").split(";");
    }

    /**
     * 验证手机号码
     */
    public static boolean isMobileNumber(String tel,int length) {
        if (isEmpty(tel))
            return false;
        if (tel.length() != length)
            return false;
        // The whole string must be a 1 followed by digits only, so "13800000000" with length 11
        // passes.
        return Pattern.matches("^1(\\d+)?",tel);
    }
}
