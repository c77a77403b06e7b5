/*
 * Checks two start-up paths without a stub backend. With an empty user cache, the splash
 * MainActivity waits about three seconds and then opens a login form showing the mobile and
 * password fields with the captcha hidden. JavaX.main is expected to print "true" to standard
 * output.
 */
package com.sytalor.www.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sytalor.www.R;
import com.sytalor.www.account.login.LoginActivity;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;
import com.telravio.javax.JavaX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashOpensLoginFormAfterThreeSecondsWithEmptyCache() {
        assertNull(UserCacheInfo.get(UserCacheInfo.Keys.userToken));
        // Both storage permissions are granted before the splash is built, so it starts with them
        // already held.
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).setup();

        // Nothing has started at 2.5 seconds, and the login screen has started after 700 ms more,
        // 3.2 seconds in all, which pins the delay between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.trbEditMobileView_LoginActivity).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.trbEditPasswordView_LoginActivity).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.trbEditCaptchaView_LoginActivity).getVisibility());
        // With an empty cache, the login screen starts nothing by itself.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void javaXMainPrintsItsResult() {
        // Standard output is swapped for a buffer and put back in finally, so a throwing main
        // still leaves later tests printing normally.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            JavaX.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("true", buffer.toString().trim());
    }
}
