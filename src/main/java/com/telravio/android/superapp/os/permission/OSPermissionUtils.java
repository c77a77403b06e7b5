/*
 * Checks whether the app holds runtime permissions and asks the user for them. check and checkAll
 * use a process-wide Context that onCreate stores and onDestroy clears, so onCreate must run
 * before them. request and requestAll take the Activity directly and act only on Android 6 and
 * above, where runtime permission requests exist.
 */
package com.telravio.android.superapp.os.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.telravio.android.superapp.os.version.OSVersion;

import java.util.Collection;

/**
 * PermissionUtils class
 * [ permission utils ]
 *
 */
public class OSPermissionUtils {


    /**
     * Used by every check call; it stays null until onCreate has run and again after onDestroy.
     */
    private static Context context = null;
    private static final String TAG = OSPermissionUtils.class.getSimpleName();

    public static  void onCreate(Context context) {
        OSPermissionUtils.context = context;
    }

    public static  void onDestroy() {
        OSPermissionUtils.context = null;
    }

    public static boolean check(String checkedPermission) {
        return ContextCompat.checkSelfPermission(context, checkedPermission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first denied permission and logs its name; an empty collection returns true.
     */
    public static boolean checkAll(Collection<String> checkedPermissions) {
        for (String checkedPermission : checkedPermissions) {
            if (!check(checkedPermission)) {
                Log.w(TAG, "checkAll: false: " + checkedPermission);
                return false;
            }
        }
        return true;
    }

    /**
     * Below API level 23 this does nothing, because Activity.requestPermissions does not exist
     * there. The answer arrives in the Activity's onRequestPermissionsResult with the same
     * requestCode.
     */
    public static void request(Activity activity, String permission, int requestCode) {
        if (OSVersion.isGreaterThanOrEqualTo(OSVersion.Android_6)) {
            activity.requestPermissions(new String[] { permission }, requestCode);
        }
    }

    public static void requestAll(Activity activity, String[] permissions, int requestCode) {
        if (OSVersion.isGreaterThanOrEqualTo(OSVersion.Android_6)) {
            activity.requestPermissions(permissions, requestCode);
        }
    }


}
