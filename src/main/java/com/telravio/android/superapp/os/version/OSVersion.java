/*
 * Maps Android API level numbers to readable release names and compares them with the running
 * device's level. The device level is read once into SDK_INT when the class loads. isVersion and
 * isGreaterThanOrEqualTo compare that value with one of the level constants, and getVersionName
 * turns a level into a display string.
 */
package com.telravio.android.superapp.os.version;

import android.os.Build;

public class OSVersion {

    /**
     * Read at class initialisation, so every comparison uses the same value for the life of the
     * process.
     */
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    /**
     * Each constant is the integer API level of the named release, e.g. Android_6 is 23, which
     * matches Build.VERSION_CODES.M.
     */
    public static final int Android_1 = 1;
    public static final int Android_1_1 = 2;
    public static final int Android_1_5 = 3;
    public static final int Android_1_6 = 4;
    public static final int Android_2 = 5;
    public static final int Android_2_0_1 = 6;
    public static final int Android_2_1 = 7;
    public static final int Android_2_2 = 8;
    public static final int Android_2_3 = 9;
    public static final int Android_2_3_3 = 10;
    public static final int Android_3 = 11;
    public static final int Android_3_1 = 12;
    public static final int Android_3_2 = 13;
    public static final int Android_4 = 14;
    public static final int Android_4_0_3 = 15;
    public static final int Android_4_1 = 16;
    public static final int Android_4_2 = 17;
    public static final int Android_4_3 = 18;
    public static final int Android_4_4 = 19;
    public static final int Android_4_4_w = 20;
    public static final int Android_5 = 21;
    public static final int Android_5_1 = 22;
    public static final int Android_6 = 23;
    public static final int Android_7 = 24;
    public static final int Android_7_1_1 = 25;
    public static final int Android_8 = 26;
    public static final int Android_8_1 = 27;
    public static final int Android_9 = 28;
    public static final int Android_10 = 29;
    private static final int Android_11 = -1;

    /**
     * True only on an exact match; a device on level 28 gives false for Android_8_1 (27).
     */
    public static boolean isVersion(int OSVersion) {
        return SDK_INT == OSVersion;
    }

    /**
     * Inclusive lower bound: on a level 28 device, Android_6 (23) and Android_9 (28) both give
     * true, while Android_10 (29) gives false. Used to guard calls to APIs that were added in a
     * given release.
     */
    public static boolean isGreaterThanOrEqualTo(int OSVersion) {
        return SDK_INT >= OSVersion;
    }

    /**
     * The parameter named OSVersion shadows the class name here, so the unqualified constants
     * below are compared against it. Levels are tested one by one in ascending order, and a value
     * with no match, such as 30 or 0, falls through to "Unknown Version".
     */
    public static String getVersionName(int OSVersion) {
        if (OSVersion == Android_1) {
            return "Android 1";
        } else if (OSVersion == Android_1_1) {
            return "Android 1.1";
        } else if (OSVersion == Android_1_5) {
            return "Android 1.5";
        } else if (OSVersion == Android_1_6) {
            return "Android 1.6";
        } else if (OSVersion == Android_2) {
            return "Android 2";
        } else if (OSVersion == Android_2_0_1) {
            return "Android 2.0.1";
        } else if (OSVersion == Android_2_1) {
            return "Android 2.1";
        } else if (OSVersion == Android_2_2) {
            return "Android 2.2";
        } else if (OSVersion == Android_2_3) {
            return "Android 2.3";
        } else if (OSVersion == Android_2_3_3) {
            return "Android 2.3.3";
        } else if (OSVersion == Android_3) {
            return "Android 3";
        } else if (OSVersion == Android_3_1) {
            return "Android 3.1";
        } else if (OSVersion == Android_3_2) {
            return "Android 3.2";
        } else if (OSVersion == Android_4) {
            return "Android 4";
        } else if (OSVersion == Android_4_0_3) {
            return "Android 4.0.3";
        } else if (OSVersion == Android_4_1) {
            return "Android 4.1";
        } else if (OSVersion == Android_4_2) {
            return "Android 4.2";
        } else if (OSVersion == Android_4_3) {
            return "Android 4.3";
        } else if (OSVersion == Android_4_4) {
            return "Android 4.4";
        } else if (OSVersion == Android_4_4_w) {
            // Level 20 gets the wearable label rather than a plain 4.4 label.
            return "Android 4.4 Wear";
        } else if (OSVersion == Android_5) {
            return "Android 5";
        } else if (OSVersion == Android_5_1) {
            return "Android 5.1";
        } else if (OSVersion == Android_6) {
            return "Android 6";
        } else if (OSVersion == Android_7) {
            return "Android 7";
        } else if (OSVersion == Android_7_1_1) {
            return "Android 7.1.1";
        } else if (OSVersion == Android_8) {
            return "Android 8";
        } else if (OSVersion == Android_8_1) {
            return "Android 8.1";
        } else if (OSVersion == Android_9) {
            return "Android 9";
        } else if (OSVersion == Android_10) {
            return "Android 10";
        } else if (OSVersion == Android_11) {
            return "Android 11";
        }

        return "Unknown Version";
    }

}
