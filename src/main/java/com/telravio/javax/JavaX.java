/*
 * Prints whether a sample eleven-digit number passes the mobile-number check.
 */
package com.telravio.javax;

import com.telravio.javax.string.StringUtils;

public class JavaX {

    public static void main(String[] args) {
        System.out.println(StringUtils.isMobileNumber("13800000000", 11));
    }

}
