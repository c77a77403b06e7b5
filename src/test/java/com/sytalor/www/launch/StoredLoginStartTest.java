/*
 * Runs the splash MainActivity against the stub backend with a stored login and checks what it
 * leaves in UserCacheInfo before it opens LoginActivity. A valid token is renewed and the cached
 * profile is refreshed from the server. A rejected token, or a failing renew or profile path,
 * clears the cache. A recreated splash must leave no scheduled work on the main looper.
 */
package com.sytalor.www.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sytalor.www.TestBackend;
import com.sytalor.www.account.login.LoginActivity;
import com.sytalor.www.app.UserCacheInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StoredLoginStartTest {
    @Rule
    public TestBackend backend = new TestBackend();

    /**
     * getNextStartedActivity consumes the intent it returns, so the polling lambda saves it on the
     * same call that finds it, in a one-element array because a lambda cannot assign a local.
     */
    private Intent splashUntilNext() {
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        Intent[] next = new Intent[1];
        TestBackend.await(() -> (next[0] = splash.getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void storedLoginIsRenewedAndProfileLoadedBeforeLogin() {
        BackendServer.User user = backend.user("13800000001", "pw1", "2", "老王批发");
        TestBackend.signIn(user);
        // The server's name and expiry change after sign-in and the cached name is dropped, so the
        // values asserted below can only come from requests the splash makes.
        user.userName = "老王批发部";
        user.overTime = "2030-01-01 00:00:00";
        UserCacheInfo.put("userName", null);
        UserCacheInfo.save();

        Intent next = splashUntilNext();

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("老王批发部", UserCacheInfo.get("userName"));
        assertEquals("2", UserCacheInfo.get("userType"));
        // The cache's memberOverDatetime is taken from the server user's overTime.
        assertEquals("2030-01-01 00:00:00", UserCacheInfo.get("memberOverDatetime"));
        assertEquals("13800000001", UserCacheInfo.get("userPhone"));
    }

    @Test
    public void rejectedTokenClearsTheCache() {
        // A token the stub does not know, with phone and id cached beside it; after start, the
        // token and phone must both be gone.
        UserCacheInfo.put("userToken", "not-a-token");
        UserCacheInfo.put("userPhone", "13800000002");
        UserCacheInfo.put("userID", "100");
        UserCacheInfo.save();

        Intent next = splashUntilNext();

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(UserCacheInfo.get("userToken"));
        assertNull(UserCacheInfo.get("userPhone"));
    }

    @Test
    public void unreadableTokenOrProfileReplyClearsTheCacheAndLeaves() throws Exception {
        TestBackend.signIn(backend.user("13800000003", "pw3", "1", "小周"));
        backend.breakPath("user/updateTokenExpire");
        // Each broken path is healed before the next part, so only one reply fails at a time.
        assertEquals(LoginActivity.class.getName(), splashUntilNext().getComponent().getClassName());
        assertNull(UserCacheInfo.get("userPhone"));
        backend.healPath("user/updateTokenExpire");

        TestBackend.signIn(backend.user("13800000004", "pw4", "1", "小吴"));
        backend.breakPath("user/getUser");
        assertEquals(LoginActivity.class.getName(), splashUntilNext().getComponent().getClassName());
        assertNull(UserCacheInfo.get("userPhone"));
    }

    @Test
    public void recreatedSplashLeavesNoPollingBehind() {
        ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).setup();
        splash.recreate();
        ShadowActivity recreated = shadowOf(splash.get());
        TestBackend.await(() -> recreated.getNextStartedActivity() != null);
        // One more second of main-looper time passes after the login intent. A next scheduled task
        // time of zero means neither the first nor the recreated instance left a delayed task
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
