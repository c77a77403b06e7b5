/*
 * Checks the followed-accounts tab of HomeActivity against the test backend, which has a
 * wholesaler list and a seller list switched by radio buttons. @Before creates three accounts and
 * one wholesaler item and signs in as the first account. Each test then writes follows straight
 * into the server's follows map before building HomeActivity. Row counts and texts are read only
 * after loaded has waited out a load. Failures are driven by breaking backend paths, by emptying
 * follow sets behind the app's back, or by an invalid token.
 */
package com.sytalor.www.concerned;

import static com.sytalor.www.TestBackend.await;
import static com.sytalor.www.TestBackend.awaitToast;
import static com.sytalor.www.discover.DiscoverJobsTest.rows;
import static com.sytalor.www.discover.DiscoverJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.sytalor.www.R;
import com.sytalor.www.TestBackend;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.discover.profile.factory.FactoryProfileActivity;
import com.sytalor.www.discover.profile.shop.ShopProfileActivity;
import com.sytalor.www.home.HomeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ConcernedJobsTest {
    @Rule
    public TestBackend backend = new TestBackend();

    /**
     * me is the signed-in type 1 account, wholesaler is type 2 and seller is type 1.
     */
    private BackendServer.User me, wholesaler, seller;

    /**
     * The rule's before() runs ahead of this method, so the server already exists when accounts
     * are added.
     */
    @Before
    public void accounts() throws Exception {
        me = backend.user("13600000000", "pw", "1", "我");
        wholesaler = backend.user("13600000001", "pw", "2", "大批发");
        seller = backend.user("13600000002", "pw", "1", "小卖家");
        // Only the wholesaler has published an item; it is the single row that the discover feed
        // shows in the third test.
        backend.content(wholesaler, "批发的货", "连衣裙", "杭州市", backend.image(0x446688));
        // Signing in last caches me's login, so HomeActivity starts logged in as the follower.
        TestBackend.signIn(me);
    }

    /**
     * Follows are stored by kind ("factory" for wholesalers, "shop" for sellers), then by follower
     * id, as an insertion-ordered set of followed ids. computeIfAbsent creates the map and the set
     * on first use, and following the same target twice adds nothing. The set is synchronized
     * because the server's handlers, not the test thread, also read it and remove from it.
     */
    private void follow(String kind, BackendServer.User target) {
        backend.server.follows.computeIfAbsent(kind, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(me.userId, k -> Collections.synchronizedSet(new LinkedHashSet<>())).add(target.userId);
    }

    /**
     * Returns null until the fragment's view exists, which is why loaded checks for null first.
     */
    private static RecyclerView list(HomeActivity home) {
        return home.findViewById(R.id.recyclerView_ConcernedFragment);
    }

    /** Waits for the concerned list to load: the adapter is attached and the refresh has ended. */
    private static HomeActivity loaded(HomeActivity home) {
        await(() -> list(home) != null && list(home).getAdapter() != null);
        settle(home.findViewById(R.id.smartRefreshLayout_ConcernedFragment));
        return home;
    }

    /**
     * Reads the user-name text of one row.
     */
    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.userName_TextView_CellFocusedShopFactory)).getText().toString();
    }

    /**
     * The wholesaler list shows first; its profile link starts FactoryProfileActivity and leaves
     * the static shopType at 2.
     */
    @Test
    public void tabsListFollowedWholesalersAndSellersWithEmptyTextsAndProfiles() {
        follow("factory", wholesaler);
        HomeActivity home = loaded(Robolectric.buildActivity(HomeActivity.class).setup().get());
        assertEquals("大批发", name(rows(list(home)).get(0)));
        rows(list(home)).get(0).findViewById(R.id.profile_TextView_CellGoodsAdDisplay).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(FactoryProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(2, ShopProfileActivity.shopType);

        ((RadioButton) home.findViewById(R.id.seller_RadioButton_ConcernedFragment)).setChecked(true);
        loaded(home);
        assertEquals(0, list(home).getAdapter().getItemCount());
        TextView empty = home.findViewById(R.id.empty_TextView_ConcernedFragment);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("您还没有关注任何卖家", empty.getText().toString());

        // A new follow shows up only after the seller list reloads, so the test switches to the
        // other tab and back.
        follow("shop", seller);
        ((RadioButton) home.findViewById(R.id.wholesaler_RadioButton_ConcernedFragment)).setChecked(true);
        loaded(home);
        ((RadioButton) home.findViewById(R.id.seller_RadioButton_ConcernedFragment)).setChecked(true);
        loaded(home);
        assertEquals("小卖家", name(rows(list(home)).get(0)));
        assertEquals(View.GONE, empty.getVisibility());
        rows(list(home)).get(0).findViewById(R.id.profile_TextView_CellGoodsAdDisplay).performClick();
        assertEquals(ShopProfileActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Unticking a row asks the server to unfollow and drops the row on success.
     */
    @Test
    public void untickingUnfollowsAWholesalerOrASellerAndAFailurePutsTheTickBack() {
        follow("factory", wholesaler);
        follow("shop", seller);
        HomeActivity home = loaded(Robolectric.buildActivity(HomeActivity.class).setup().get());
        rows(list(home)).get(0).findViewById(R.id.focus_CheckBox_CellFocusedShopFactor).performClick();
        awaitToast("取消关注成功");
        assertEquals(0, list(home).getAdapter().getItemCount());
        assertTrue(backend.server.follows.get("factory").get(me.userId).isEmpty());

        ((RadioButton) home.findViewById(R.id.seller_RadioButton_ConcernedFragment)).setChecked(true);
        loaded(home);
        // Emptying the server's set makes the next delete fail, so the row must stay ticked after
        // the failure toast.
        backend.server.follows.get("shop").get(me.userId).clear();
        CheckBox tick = rows(list(home)).get(0).findViewById(R.id.focus_CheckBox_CellFocusedShopFactor);
        tick.performClick();
        awaitToast("取消关注失败");
        assertTrue(rows(list(home)).get(0).<CheckBox>findViewById(R.id.focus_CheckBox_CellFocusedShopFactor).isChecked());

        // Following again lets the same untick succeed.
        follow("shop", seller);
        rows(list(home)).get(0).findViewById(R.id.focus_CheckBox_CellFocusedShopFactor).performClick();
        awaitToast("取消关注成功");
        assertEquals(0, list(home).getAdapter().getItemCount());
        assertTrue(backend.server.follows.get("shop").get(me.userId).isEmpty());
    }

    /**
     * An unfollow made from the discover feed is not reflected here until the list reloads.
     */
    @Test
    public void aTabWhoseLastFollowWasRemovedFromTheFeedShowsNoRows() {
        follow("factory", wholesaler);
        HomeActivity home = loaded(Robolectric.buildActivity(HomeActivity.class).setup().get());
        assertEquals(1, list(home).getAdapter().getItemCount());

        BottomNavigationView tabs = home.findViewById(R.id.bottomNavigationView_HomeActivity);
        tabs.setSelectedItemId(R.id.discover_home_activity_bottom);
        RecyclerView[] feed = new RecyclerView[1];
        // The feed is null until the discover fragment's view exists; a count of 1 is the
        // wholesaler's item from @Before.
        await(() -> (feed[0] = home.findViewById(R.id.recyclerView_DiscoverFragment)) != null
                && feed[0].getAdapter().getItemCount() == 1);
        settle(home.findViewById(R.id.smartRefreshLayout_DiscoverFragment));
        rows(feed[0]).get(0).findViewById(R.id.concerned_CheckBox_CellGoodsAdDisplay).performClick();
        awaitToast("取消关注成功");

        tabs.setSelectedItemId(R.id.concerned_home_activity_bottom);
        await(() -> home.findViewById(R.id.smartRefreshLayout_ConcernedFragment) != null);
        // autoRefresh returns whether it started a refresh, so asserting true ensures that a
        // reload is under way before waiting for the empty text.
        assertTrue(((SmartRefreshLayout) home.findViewById(R.id.smartRefreshLayout_ConcernedFragment)).autoRefresh());
        await(() -> home.findViewById(R.id.empty_TextView_ConcernedFragment).getVisibility() == View.VISIBLE);
        loaded(home);
        assertEquals("您尚未关注任何批发商", ((TextView) home.findViewById(R.id.empty_TextView_ConcernedFragment)).getText().toString());
        assertEquals(0, list(home).getAdapter().getItemCount());
    }

    /**
     * With an unknown token, each list load shows the expired-login dialog; the test treats the
     * seller button becoming enabled again as the sign that the failed load ended.
     */
    @Test
    public void anExpiredLoginShowsTheLoginExpiredDialogAndEndsEachTabsLoad() {
        follow("factory", wholesaler);
        // Keeps the valid token so it can be restored at the end.
        String token = UserCacheInfo.get("userToken");
        UserCacheInfo.put("userToken", "expired");
        UserCacheInfo.save();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("登陆已过期，请重新登陆！", title.getText().toString());
        RadioButton sellerTab = home.findViewById(R.id.seller_RadioButton_ConcernedFragment);
        await(sellerTab::isEnabled);
        settle(home.findViewById(R.id.smartRefreshLayout_ConcernedFragment));
        sellerTab.setChecked(true);
        // getShownDialogs counts every dialog shown in this test, so 2 means the seller load
        // showed its own dialog.
        await(() -> ShadowDialog.getShownDialogs().size() == 2);
        settle(home.findViewById(R.id.smartRefreshLayout_ConcernedFragment));
        await(sellerTab::isEnabled);

        UserCacheInfo.put("userToken", token);
        UserCacheInfo.save();
        ((RadioButton) home.findViewById(R.id.wholesaler_RadioButton_ConcernedFragment)).setChecked(true);
        // With the token restored, the wholesaler list loads its one follow.
        await(() -> list(home).getAdapter() != null && list(home).getAdapter().getItemCount() == 1);
    }

    /**
     * Only the first seller gets an avatar; because the follow set keeps insertion order, that
     * seller is row 0 and the account without an avatar is row 1.
     */
    @Test
    public void unreadableRepliesKeepTheRowOrEmptyTheListAndARowWithoutAvatarShowsNone() throws Exception {
        seller.imageHead = backend.image(0x33aa33);
        follow("shop", seller);
        follow("shop", backend.user("13600000003", "pw", "1", "无头像"));
        HomeActivity home = loaded(Robolectric.buildActivity(HomeActivity.class).setup().get());
        ((RadioButton) home.findViewById(R.id.seller_RadioButton_ConcernedFragment)).setChecked(true);
        loaded(home);
        ImageView avatar = rows(list(home)).get(0).findViewById(R.id.avatar_ImageView_CellFocusedShopFactory);
        // The avatar loads asynchronously, so its drawable is awaited.
        await(() -> avatar.getDrawable() != null);

        // With the delete path broken, the untick must fail and the box must stay ticked.
        backend.breakPath("focus/del-shop");
        rows(list(home)).get(0).findViewById(R.id.focus_CheckBox_CellFocusedShopFactor).performClick();
        awaitToast("取消关注失败");
        assertTrue(rows(list(home)).get(0).<CheckBox>findViewById(R.id.focus_CheckBox_CellFocusedShopFactor).isChecked());
        backend.healPath("focus/del-shop");
        rows(list(home)).get(0).findViewById(R.id.focus_CheckBox_CellFocusedShopFactor).performClick();
        awaitToast("取消关注成功");
        // Once the first row is unfollowed, the account without an avatar moves to row 0 and shows
        // no image.
        assertEquals("无头像", name(rows(list(home)).get(0)));
        assertNull(rows(list(home)).get(0).<ImageView>findViewById(R.id.avatar_ImageView_CellFocusedShopFactory).getDrawable());

        // With the list path broken, a refresh must leave the list empty and show the empty text.
        backend.breakPath("focus/get-shop");
        assertTrue(((SmartRefreshLayout) home.findViewById(R.id.smartRefreshLayout_ConcernedFragment)).autoRefresh());
        await(() -> list(home).getAdapter().getItemCount() == 0);
        loaded(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_TextView_ConcernedFragment).getVisibility());
    }
}
