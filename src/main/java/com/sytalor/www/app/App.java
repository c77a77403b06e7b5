/*
 * Sets up process-wide state when the app starts. It publishes itself and a main-thread Handler as
 * statics. When the static debug flag is set, it turns on StrictMode logging and installs a crash
 * handler that writes stack traces to private files. Otherwise it starts the crash reporting
 * library. It then initialises TrbToast with its background drawable and opens the UserCacheInfo
 * store. appVersionName reaches the package manager through the static instance.
 */
package com.sytalor.www.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import com.sytalor.www.R;
import com.tencent.bugly.crashreport.CrashReport;
import com.telravio.android.superapp.widget.TrbToast;

import java.io.FileOutputStream;
import java.io.PrintStream;

public class App extends Application {
    public static App instance;
    public static Handler handler;
    public static boolean debug;

    private final String TAG = getClass().getSimpleName();

    /**
     * Reads versionName through the static instance, so it depends on onCreate having run. Before
     * that, instance is null; the resulting NullPointerException is caught like any lookup
     * failure, and the method returns null.
     */
    public static String appVersionName() {
        String versionName = null;
        try {
            PackageManager packageManager = instance.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(instance.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        // Must be assigned before initSuperApp and UserCacheInfo.init, which both receive this
        // static instance.
        instance = this;
        initStrictMode();
        initCrashReport();
        initSuperApp();
        // UserCacheInfo.get and put dereference its preferences without null checks, so this call
        // must come before any of them are used.
        UserCacheInfo.init(instance);
    }

    private void initStrictMode(){
        if (debug){
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build();
            StrictMode.setThreadPolicy(threadPolicy);

            StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build();
            StrictMode.setVmPolicy(vmPolicy);
        }
    }

    private void initCrashReport(){
        if (debug){
            // In debug builds crashes are written to a private file instead of being reported
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                // A millisecond timestamp in the name gives each crash its own file under the
                // app's private files directory.
                String fileName = "crash_" + System.currentTimeMillis() + ".txt";
                Log.e(TAG, "uncaughtException: " + fileName);
                // Try-with-resources closes the stream even if writing the trace fails; a write
                // failure is only printed.
                try (FileOutputStream fileOutputStream = instance.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    e.printStackTrace(new PrintStream(fileOutputStream));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            });
        }else {
             CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        }
    }

    private void initSuperApp(){
        TrbToast.init(instance, R.drawable.bk_toast);
    }
}
