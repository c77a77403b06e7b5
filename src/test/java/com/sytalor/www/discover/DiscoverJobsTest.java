/*
 * Drives the discover feed, its filters, the follow and contact actions, the image detail screen
 * and the owner profile screens end to end under Robolectric, against the stub backend held by the
 * TestBackend rule. Each test starts from the content seeded in publishedContent, signed in as the
 * type "1" account me. Most tests reach the feed through discover, which waits for the first page
 * and for the refresh animation to end. Static helpers lay list rows out for reading. pick runs a
 * started selector activity for real and hands its result back to the caller, so filters go
 * through the same screens a user would.
 */
package com.sytalor.www.discover;

import static com.sytalor.www.TestBackend.await;
import static com.sytalor.www.TestBackend.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.sytalor.www.R;
import com.sytalor.www.TestBackend;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.common.activity.GoodsClassificationSelectorActivity;
import com.sytalor.www.common.activity.LocationSelectorActivity;
import com.sytalor.www.common.activity.SingleLineEditActivity;
import com.sytalor.www.concerned.ConcernedFragment;
import com.sytalor.www.discover.detail.DisplayAdItemDetailActivity;
import com.sytalor.www.discover.profile.factory.FactoryProfileActivity;
import com.sytalor.www.discover.profile.shop.ShopProfileActivity;
import com.sytalor.www.home.HomeActivity;
import com.sytalor.www.mine.MineFragment;
import com.sytalor.www.mine.personal.MyBaseInfoFragment;
import com.sytalor.www.publish.PublishFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DiscoverJobsTest {
    /**
     * A fresh stub backend for each test; its user, image and content calls seed server state, and
     * breakPath, healPath and holdPath change how one path replies until undone.
     */
    @Rule
    public TestBackend backend = new TestBackend();

    /**
     * The two wholesalers are seeded with type "2" and me and seller with type "1"; the feed's
     * default tab lists only the wholesalers' items, and the seller radio button lists only
     * seller's.
     */
    private BackendServer.User me, wholesaler1, wholesaler2, seller;
    /**
     * The one image used by the shirt and T-shirt items, and also the first of the four images on
     * each dress item.
     */
    private String image;

    /**
     * Seeds 12 dress items from wholesaler1, then 13 shirt items from wholesaler2, then one
     * T-shirt from seller. The feed lists newest first, so the 20-row first page holds "衬衫 12"
     * down to "衬衫 0" in rows 0 to 12 and "连衣裙 11" down to "连衣裙 5" in rows 13 to 19. Signing in
     * last makes me the viewer whose follows are recorded.
     */
    @Before
    public void publishedContent() throws Exception {
        me = backend.user("13700000000", "pw", "1", "我是卖家");
        wholesaler1 = backend.user("13700000001", "pw", "2", "一号批发");
        wholesaler2 = backend.user("13700000002", "pw", "2", "二号批发");
        seller = backend.user("13700000003", "pw", "1", "三号卖家");
        image = backend.image(0x336699);
        // Each dress item carries four ';'-joined images, so its row fills the second image slot
        // and the detail pager opened from it has four pages.
        String images = image + ";" + backend.image(0x993366) + ";" + backend.image(0x669933) + ";" + backend.image(0x999999);
        for (int i = 0; i < 12; i++) backend.content(wholesaler1, "连衣裙 " + i, "连衣裙", "杭州市", images);
        for (int i = 0; i < 13; i++) backend.content(wholesaler2, "衬衫 " + i, "衬衫", "北京市", image);
        backend.content(seller, "卖家的T恤", "T恤", "广州市", image);
        TestBackend.signIn(me);
    }

    /**
     * Idles the main looper first so the fragment transaction started by a tab change has run
     * before the container is read.
     */
    static Fragment shown(HomeActivity home) {
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.fmc_HomeActivity);
    }

    /**
     * Setting the selected item id fires the bottom navigation's listener as a tap would, so the
     * activity swaps the fragment; callers observe the result through shown or by waiting on the
     * list.
     */
    static void tab(HomeActivity home, int id) {
        ((com.google.android.material.bottomnavigation.BottomNavigationView) home.findViewById(R.id.bottomNavigationView_HomeActivity)).setSelectedItemId(id);
    }

    /**
     * Returns only once the first page has rows and the refresh layout is idle, so tests start
     * with bound rows and no animation still running when they call autoRefresh or autoLoadMore.
     */
    private HomeActivity discover() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tab(home, R.id.discover_home_activity_bottom);
        await(() -> count(home) > 0);
        settle(home.findViewById(R.id.smartRefreshLayout_DiscoverFragment));
        return home;
    }

    /** Waits until a refresh or load-more has finished its animation, as a user would. */
    public static void settle(SmartRefreshLayout layout) {
        await(() -> layout.getState() == RefreshState.None);
    }

    static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recyclerView_DiscoverFragment);
    }

    /**
     * Reports 0 while the fragment's list or its adapter does not exist yet, so await predicates
     * can poll it from the moment the tab is selected.
     */
    static int count(Activity a) {
        RecyclerView list = list(a);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Lays the list out tall enough and returns its bound rows. */
    public static List<View> rows(RecyclerView list) {
        // A fixed 1080-wide, 40000-tall exact size leaves room for every row of a 25-item page, so
        // all rows are bound from the top and tests can index them by position, for example row 24
        // for the last item after load-more.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
        List<View> rows = new ArrayList<>();
        // Rows are taken in child order after this layout pass; callers call rows again after the
        // data changes to see the rebound views.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /**
     * Fails the test with ClassCastException if the id is not a TextView, or NullPointerException
     * if the row lacks it.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Runs a started picker for real: the action runs on it, and its result goes back to the caller. */
    public static <T extends Activity> void pick(Activity caller, Class<T> type, java.util.function.Consumer<T> action) {
        // Takes the next intent the caller started, so the click that opens the picker must come
        // right before pick, with no other start queued in between.
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        T picker = Robolectric.buildActivity(type, started).setup().get();
        action.accept(picker);
        // The picker's result code and intent are read only once it is finishing, so they are the
        // values it set on confirming.
        await(picker::isFinishing);
        // receiveResult calls the caller's onActivityResult with the original request intent, as
        // Android would when the picker returns.
        shadowOf(caller).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Types the text into the started SingleLineEditActivity and confirms it. */
    public static void enter(Activity caller, String text) {
        pick(caller, SingleLineEditActivity.class, edit -> {
            ((EditText) edit.findViewById(R.id.content_EditText_SingleLineEditActivity)).setText(text);
            edit.findViewById(R.id.right_Button_TrbActionBarView).performClick();
        });
        // Runs any work the caller posted while handling the result before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms a selector's default choice (the first entry at each level) once its list has loaded. */
    public static <T extends Activity> void pickDefault(Activity caller, Class<T> type, int listId) {
        pick(caller, type, picker -> {
            RecyclerView list = picker.findViewById(listId);
            // Waits for the selector's first-level list to fill so the confirm click has a first
            // entry to return.
            await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            picker.findViewById(R.id.right_Button_TrbActionBarView).performClick();
        });
    }

    /**
     * The default tab shows ConcernedFragment. For an account signed in with an empty type and
     * name, the publish tab shows MyBaseInfoFragment instead of PublishFragment.
     */
    @Test
    public void homeTabsShowTheirFragments() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(shown(home) instanceof ConcernedFragment);
        tab(home, R.id.publish_goods_home_activity_bottom);
        assertTrue(shown(home) instanceof PublishFragment);
        tab(home, R.id.discover_home_activity_bottom);
        assertTrue(shown(home) instanceof DiscoverFragment);
        tab(home, R.id.mine_home_activity_bottom);
        assertTrue(shown(home) instanceof MineFragment);

        // Signing in this new account replaces me for the activity built next.
        TestBackend.signIn(backend.user("13700000009", "pw", "", ""));
        HomeActivity newcomer = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tab(newcomer, R.id.publish_goods_home_activity_bottom);
        assertTrue(shown(newcomer) instanceof MyBaseInfoFragment);
    }

    /**
     * The first page holds 20 of the 25 wholesaler items, topped by wholesaler2's newest. One
     * load-more adds the remaining 5 dresses, ending with "连衣裙 0" at row 24. A second load-more
     * finds nothing, shows the no-more toast and leaves 25. Checking the seller radio button
     * replaces the list with the one seller item, whose forward action is gone.
     */
    @Test
    public void feedListsWholesalersPagesByTwentyAndSwitchesToSellers() {
        HomeActivity home = discover();
        assertEquals(20, count(home));
        View first = rows(list(home)).get(0);
        assertEquals("二号批发", text(first, R.id.name_TextView_CellGoodsAdDisplay));
        assertEquals("衬衫 12", text(first, R.id.content_AlignTextView_CellGoodsAdDisplay));
        // New accounts have no fans; the two prices are those the stub returns for this item,
        // shown with their labels and the ¥ sign.
        assertEquals("粉丝数：0", text(first, R.id.fansCount_TextView_CellGoodsAdDisplay));
        assertEquals("批发价：¥ 10", text(first, R.id.curtPrice_TextView_CellGoodsAdDisplay));
        assertEquals("市场价：¥ 20", text(first, R.id.origPrice_TextView_CellGoodsAdDisplay));
        // Row 13 is "连衣裙 11", the first dress item and one with four images.
        View wholesaler1Row = rows(list(home)).get(13);
        assertEquals(View.VISIBLE, wholesaler1Row.findViewById(R.id.img2_ImageView_CellGoodsAdDisplay).getVisibility());
        assertEquals(View.VISIBLE, wholesaler1Row.findViewById(R.id.forward_TextView_CellGoodsAdDisplay).getVisibility());

        SmartRefreshLayout refresh = home.findViewById(R.id.smartRefreshLayout_DiscoverFragment);
        assertTrue(refresh.autoLoadMore());
        // The second page holds the last 5 items, 20 + 5 = 25.
        await(() -> count(home) == 25);
        settle(refresh);
        assertEquals("连衣裙 0", text(rows(list(home)).get(24), R.id.content_AlignTextView_CellGoodsAdDisplay));
        assertTrue(refresh.autoLoadMore());
        // With all 25 shown the next page is empty, so the fragment toasts and keeps the count.
        awaitToast("已经没有更多内容了");
        settle(refresh);
        assertEquals(25, count(home));

        ((RadioButton) home.findViewById(R.id.seller_RadioButton_DiscoverFragment)).setChecked(true);
        await(() -> count(home) == 1);
        settle(refresh);
        List<View> sellerRows = rows(list(home));
        assertEquals("卖家的T恤", text(sellerRows.get(0), R.id.content_AlignTextView_CellGoodsAdDisplay));
        assertEquals(View.GONE, sellerRows.get(0).findViewById(R.id.forward_TextView_CellGoodsAdDisplay).getVisibility());
    }

    @Test
    public void filtersNarrowTheFeedAndClearButtonsLiftThem() {
        // "连衣裙 1" matches as a substring, so "连衣裙 1", "连衣裙 10" and "连衣裙 11" leave 3 rows. Clearing
        // the name restores the placeholder text, hides the clear icon and brings back the 20-row
        // first page.
        HomeActivity home = discover();
        TextView name = home.findViewById(R.id.goodsName_TextView_DiscoverFragment);
        name.performClick();
        enter(home, "连衣裙 1");
        await(() -> count(home) == 3);
        settle(home.findViewById(R.id.smartRefreshLayout_DiscoverFragment));
        assertEquals("连衣裙 1", name.getText().toString());
        View clearName = home.findViewById(R.id.clearGoodsName_ImageView_DiscoverFragment);
        assertEquals(View.VISIBLE, clearName.getVisibility());
        clearName.performClick();
        await(() -> count(home) == 20);
        settle(home.findViewById(R.id.smartRefreshLayout_DiscoverFragment));
        assertEquals("请输入商品名称", name.getText().toString());
        assertEquals(View.GONE, clearName.getVisibility());

        home.findViewById(R.id.shippingAddress_TextView_DiscoverFragment).performClick();
        // The location selector's default is its first province, which the label then shows as
        // 北京市; only the 13 shirts match it.
        pickDefault(home, LocationSelectorActivity.class, R.id.province_RecyclerView_LocationSelectorActivity);
        await(() -> count(home) == 13);
        settle(home.findViewById(R.id.smartRefreshLayout_DiscoverFragment));
        assertEquals("北京市", ((TextView) home.findViewById(R.id.shippingAddress_TextView_DiscoverFragment)).getText().toString());

        home.findViewById(R.id.goodsClassification_TextView_DiscoverFragment).performClick();
        // The classification selector's first entry is 连衣裙. No dress is from 北京市, so the two
        // filters together match nothing and the empty view must show.
        pickDefault(home, GoodsClassificationSelectorActivity.class, R.id.class0_RecyclerView_LocationSelectorActivity);
        await(() -> "连衣裙".equals(((TextView) home.findViewById(R.id.goodsClassification_TextView_DiscoverFragment)).getText().toString()));
        await(() -> count(home) == 0 && home.findViewById(R.id.empty_TextView_DiscoverFragment).getVisibility() == View.VISIBLE);
        settle(home.findViewById(R.id.smartRefreshLayout_DiscoverFragment));

        // Lifting the address leaves only the classification, so the 12 dresses return. Lifting
        // the classification too restores the 20-row page and hides the empty view.
        home.findViewById(R.id.clearShippingAddress_ImageView_DiscoverFragment).performClick();
        await(() -> count(home) == 12);
        settle(home.findViewById(R.id.smartRefreshLayout_DiscoverFragment));
        home.findViewById(R.id.clearGoodsClass_ImageView_DiscoverFragment).performClick();
        await(() -> count(home) == 20);
        assertEquals(View.GONE, home.findViewById(R.id.empty_TextView_DiscoverFragment).getVisibility());
    }

    /**
     * Following from row 0 adds wholesaler2 to me's follows. Every row of that owner, rows 0 to
     * 12, turns checked with the followed label, while the dress rows stay unchecked. Row 5 is
     * another wholesaler2 item, so unchecking it unfollows the same owner and clears every row.
     */
    @Test
    public void followFromARowMarksEveryRowOfThatOwner() {
        HomeActivity home = discover();
        rows(list(home)).get(0).findViewById(R.id.concerned_CheckBox_CellGoodsAdDisplay).performClick();
        awaitToast("添加关注成功");
        // Checks the server side: the follow map under "factory", keyed by follower id, holds the
        // followed owner ids.
        assertTrue(backend.server.follows.get("factory").get(me.userId).contains(wholesaler2.userId));
        for (View row : rows(list(home))) {
            boolean owner = text(row, R.id.name_TextView_CellGoodsAdDisplay).equals("二号批发");
            CheckBox box = row.findViewById(R.id.concerned_CheckBox_CellGoodsAdDisplay);
            assertEquals(owner, box.isChecked());
            assertEquals(owner ? "已关注" : "关注", box.getText().toString());
        }

        rows(list(home)).get(5).findViewById(R.id.concerned_CheckBox_CellGoodsAdDisplay).performClick();
        awaitToast("取消关注成功");
        assertTrue(backend.server.follows.get("factory").get(me.userId).isEmpty());
        for (View row : rows(list(home))) {
            assertEquals(false, ((CheckBox) row.findViewById(R.id.concerned_CheckBox_CellGoodsAdDisplay)).isChecked());
        }
    }

    /**
     * The long item is wholesaler2's only one containing "T恤" and has no images, so the name
     * filter leaves just it. Its row shows the full-text toggle, hides the image panel and loads
     * wholesaler2's new head image as the avatar. After switching to the seller tab, the one
     * seller row must show its own image, drop the toggle and keep an empty avatar, since only
     * wholesaler2 was given a head image here.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recycledRowsShowTheirOwnAvatarImagesAndFullTextToggle() throws Exception {
        wholesaler2.imageHead = backend.image(0x3366cc);
        StringBuilder longText = new StringBuilder("T恤长款");
        // Four hundred appended words make the text long enough for the row to offer the full-text
        // toggle.
        for (int i = 0; i < 400; i++) longText.append(" 连衣裙").append(i);
        backend.content(wholesaler2, longText.toString(), "衬衫", "北京市", "");
        HomeActivity home = discover();
        SmartRefreshLayout refresh = home.findViewById(R.id.smartRefreshLayout_DiscoverFragment);
        home.findViewById(R.id.goodsName_TextView_DiscoverFragment).performClick();
        enter(home, "T恤");
        await(() -> count(home) == 1);
        settle(refresh);
        View row = rows(list(home)).get(0);
        // Polled rather than asserted, since the toggle can turn visible after the row is first
        // bound.
        await(() -> row.findViewById(R.id.showFull_TextView_CellGoodsAdDisplay).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row.findViewById(R.id.imgViewPanel_LinearLayout_CellGoodsAdDisplay).getVisibility());
        ImageView avatar = row.findViewById(R.id.avatar_ImageView_CellGoodsAdDisplay);
        await(() -> avatar.getDrawable() != null);

        ((RadioButton) home.findViewById(R.id.seller_RadioButton_DiscoverFragment)).setChecked(true);
        // Both tabs filtered by "T恤" list one item, so the count alone cannot show the switch has
        // happened; the content text is checked too.
        await(() -> count(home) == 1 && text(rows(list(home)).get(0), R.id.content_AlignTextView_CellGoodsAdDisplay).equals("卖家的T恤"));
        settle(refresh);
        // An extra idle lets image loads posted for the rebound row finish before the avatar is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        View sellerRow = rows(list(home)).get(0);
        assertEquals(View.VISIBLE, sellerRow.findViewById(R.id.imgViewPanel_LinearLayout_CellGoodsAdDisplay).getVisibility());
        assertEquals(View.GONE, sellerRow.findViewById(R.id.showFull_TextView_CellGoodsAdDisplay).getVisibility());
        assertNull(sellerRow.<ImageView>findViewById(R.id.avatar_ImageView_CellGoodsAdDisplay).getDrawable());
    }

    /**
     * holdPath keeps replies on the wholesaler content path waiting until the latch is counted
     * down, so the refresh is still in flight when the seller tab is chosen. The list must end on
     * the seller's item, not the held wholesaler reply.
     */
    @Test
    public void aTabSwitchDuringALoadShowsTheNewTab() throws Exception {
        HomeActivity home = discover();
        SmartRefreshLayout refresh = home.findViewById(R.id.smartRefreshLayout_DiscoverFragment);
        CountDownLatch release = backend.holdPath("content/all-content-factory");
        assertTrue(refresh.autoRefresh());
        await(() -> refresh.getState() == RefreshState.Refreshing);
        ((RadioButton) home.findViewById(R.id.seller_RadioButton_DiscoverFragment)).setChecked(true);
        try {
            await(() -> count(home) == 1);
            settle(refresh);
        } finally {
            // Released in finally so the held request ends even when a wait or assertion fails.
            release.countDown();
        }
        assertEquals("卖家的T恤", text(rows(list(home)).get(0), R.id.content_AlignTextView_CellGoodsAdDisplay));
    }

    /**
     * A broken follow path shows the failure toast and leaves the box unchecked; once healed, the
     * same click succeeds. A broken content path empties the list and still ends the refresh, and
     * a healed one reloads 20. An expired token shows one dialog on refresh and a second on the
     * seller tab's load; with the real token back, the seller tab loads its item.
     */
    @Test
    public void unreadableOrExpiredRepliesEndTheLoadAndLaterLoadsRun() throws Exception {
        HomeActivity home = discover();
        SmartRefreshLayout refresh = home.findViewById(R.id.smartRefreshLayout_DiscoverFragment);
        backend.breakPath("focus/add-factory");
        rows(list(home)).get(0).findViewById(R.id.concerned_CheckBox_CellGoodsAdDisplay).performClick();
        awaitToast("添加关注失败");
        assertFalse(rows(list(home)).get(0).<CheckBox>findViewById(R.id.concerned_CheckBox_CellGoodsAdDisplay).isChecked());
        backend.healPath("focus/add-factory");
        rows(list(home)).get(0).findViewById(R.id.concerned_CheckBox_CellGoodsAdDisplay).performClick();
        awaitToast("添加关注成功");

        backend.breakPath("content/all-content-factory");
        assertTrue(refresh.autoRefresh());
        await(() -> count(home) == 0);
        settle(refresh);
        backend.healPath("content/all-content-factory");
        assertTrue(refresh.autoRefresh());
        await(() -> count(home) == 20);
        settle(refresh);

        // Keeps the real token to put back later; save writes each cache change before the next
        // load runs.
        String token = UserCacheInfo.get("userToken");
        UserCacheInfo.put("userToken", "expired");
        UserCacheInfo.save();
        assertTrue(refresh.autoRefresh());
        await(() -> ShadowDialog.getShownDialogs().size() == 1);
        // Each settle checks that the refresh also ends after an expired reply, so the next load
        // can start.
        settle(refresh);
        ((RadioButton) home.findViewById(R.id.seller_RadioButton_DiscoverFragment)).setChecked(true);
        await(() -> ShadowDialog.getShownDialogs().size() == 2);
        settle(refresh);
        UserCacheInfo.put("userToken", token);
        UserCacheInfo.save();
        assertTrue(refresh.autoRefresh());
        await(() -> count(home) == 1);
    }

    /**
     * Row 0 belongs to wholesaler2, so the dialog uses that owner's phone and WeChat id. Dialing
     * starts an ACTION_DIAL intent with a tel: URI, the WeChat entry copies the id to the
     * clipboard and toasts, and cancel dismisses the dialog.
     */
    @Test
    public void contactsDialogDialsCopiesAndCancels() {
        HomeActivity home = discover();
        rows(list(home)).get(0).findViewById(R.id.contact_TextView_CellGoodsAdDisplay).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.callPhone_TextView_ShowAdOwnerContactsDialog).performClick();
        // The dial intent is started through App.instance, so it is read from the application's
        // shadow rather than the activity's.
        Intent dial = shadowOf(App.instance).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + wholesaler2.contactPhone, dial.getDataString());

        dialog.findViewById(R.id.weChatID_TextView_ShowAdOwnerContactsDialog).performClick();
        ClipboardManager clipboard = (ClipboardManager) App.instance.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(wholesaler2.wechatId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制微信号成功", TestBackend.toast());

        dialog.findViewById(R.id.cancel_TextView_ShowAdOwnerContactsDialog).performClick();
        assertTrue(!dialog.isShowing());
    }

    /**
     * Tapping the first image of row 13, a four-image dress item, starts
     * DisplayAdItemDetailActivity, whose pager shows one page per image with a "1/4" index.
     * Scrolling to the last page switches the pager to the all-images adapter, with the "详情" title
     * and no fling listener. Back press then restores the paging adapter and its fling listener
     * instead of leaving the screen.
     */
    @Test
    public void imageDetailPagesThenListsAllImages() {
        HomeActivity home = discover();
        View row = rows(list(home)).get(13);
        row.findViewById(R.id.img1_ImageView_CellGoodsAdDisplay).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(DisplayAdItemDetailActivity.class.getName(), started.getComponent().getClassName());

        DisplayAdItemDetailActivity detail = Robolectric.buildActivity(DisplayAdItemDetailActivity.class, started).setup().get();
        RecyclerView pager = detail.findViewById(R.id.recyclerView_DisplayAdItemDetailActivity);
        // Idles so the pager's first layout and bind have run before its adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, pager.getAdapter().getItemCount());
        assertEquals("1/4", text(rows(pager).get(0), R.id.curtIndex_TextView_RawImageItemList));

        // An image that arrives mid-swipe lays the pager out and reports a zero scroll, which the
        // pager reads as no longer sliding right; loads are held so the swipe alone is judged.
        Glide.with(App.instance).pauseAllRequests();
        pager.smoothScrollToPosition(3);
        // Polls for the adapter switch that follows the smooth scroll to the last page; both
        // adapters hold 4 items.
        await(() -> pager.getAdapter().getItemCount() == 4 && pager.getAdapter().getClass().getSimpleName().equals("AllImageAdapter"));
        assertEquals("详情", ((TextView) detail.findViewById(R.id.title_TextView_TrbActionBarView)).getText().toString());
        assertNotNull(rows(pager).get(3).findViewById(R.id.imageView_CellDetailAllImgList));
        assertNull(pager.getOnFlingListener());
        detail.onBackPressed();
        assertEquals("ImageListAdapter", pager.getAdapter().getClass().getSimpleName());
        assertNotNull(pager.getOnFlingListener());
    }

    /**
     * Tapping the avatar on row 13 opens FactoryProfileActivity for wholesaler1, which lists only
     * that owner's 12 items under their name as title. Its own name filter matches 3 items, as on
     * the feed, and a load-more past them toasts that there is no more and keeps 3.
     */
    @Test
    public void avatarOpensTheOwnersProfileWithItsOwnListAndNameFilter() {
        HomeActivity home = discover();
        rows(list(home)).get(13).findViewById(R.id.avatar_ImageView_CellGoodsAdDisplay).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(FactoryProfileActivity.class.getName(), started.getComponent().getClassName());

        FactoryProfileActivity profile = Robolectric.buildActivity(FactoryProfileActivity.class, started).setup().get();
        RecyclerView own = profile.findViewById(R.id.recyclerView_ShopProfileActivity);
        await(() -> own.getAdapter().getItemCount() == 12);
        settle(profile.findViewById(R.id.smartRefreshLayout_ShopProfileActivity));
        assertEquals("一号批发", ((TextView) profile.findViewById(R.id.title_TextView_TrbActionBarView)).getText().toString());
        for (View row : rows(own)) assertEquals("一号批发", text(row, R.id.name_TextView_CellGoodsAdDisplay));

        profile.findViewById(R.id.goodsName_TextView_ShopProfileActivity).performClick();
        enter(profile, "连衣裙 1");
        await(() -> own.getAdapter().getItemCount() == 3);
        settle(profile.findViewById(R.id.smartRefreshLayout_ShopProfileActivity));

        assertTrue(((SmartRefreshLayout) profile.findViewById(R.id.smartRefreshLayout_ShopProfileActivity)).autoLoadMore());
        awaitToast("已经没有更多内容了");
        assertEquals(3, own.getAdapter().getItemCount());
    }

    /**
     * Opens the profile directly. shopType is a static field the activity reads, so it is set to 2
     * before setup, and the owner is passed as an AD_ITEM JSON string with userId and userName.
     */
    private ActivityController<FactoryProfileActivity> factoryProfile(BackendServer.User owner) {
        ShopProfileActivity.shopType = 2;
        Intent intent = new Intent(App.instance, FactoryProfileActivity.class)
                .putExtra(ShopProfileActivity.AD_ITEM, "{\"userId\":\"" + owner.userId + "\",\"userName\":\"" + owner.userName + "\"}");
        return Robolectric.buildActivity(FactoryProfileActivity.class, intent).setup();
    }

    /**
     * A thirteenth, long item from wholesaler1 is the newest, so row 0 shows the full-text toggle.
     * After recreate, the new activity lists the same 13 items and shopType is still 2.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recreatedProfileKeepsItsTypeAndLongTextGetsTheToggle() {
        StringBuilder longText = new StringBuilder("长款");
        for (int i = 0; i < 400; i++) longText.append(" 连衣裙").append(i);
        backend.content(wholesaler1, longText.toString(), "连衣裙", "杭州市", image);
        ActivityController<FactoryProfileActivity> controller = factoryProfile(wholesaler1);
        RecyclerView own = controller.get().findViewById(R.id.recyclerView_ShopProfileActivity);
        await(() -> own.getAdapter().getItemCount() == 13);
        settle(controller.get().findViewById(R.id.smartRefreshLayout_ShopProfileActivity));
        await(() -> rows(own).get(0).findViewById(R.id.showFull_TextView_CellGoodsAdDisplay).getVisibility() == View.VISIBLE);

        controller.recreate();
        RecyclerView recreated = controller.get().findViewById(R.id.recyclerView_ShopProfileActivity);
        await(() -> recreated.getAdapter().getItemCount() == 13);
        assertEquals(2, ShopProfileActivity.shopType);
    }

    /**
     * Repeats the feed's failure checks on FactoryProfileActivity: the follow path fails and then
     * heals, a broken content path empties the list and ends the refresh, and an expired token
     * shows a dialog until the real token brings back 12. A ShopProfileActivity for seller with
     * shopType 1, opened with an expired token, shows the second dialog; refreshing with the real
     * token lists its one item.
     */
    @Test
    public void profileEndsUnreadableAndExpiredLoadsAndLaterLoadsRun() throws Exception {
        FactoryProfileActivity profile = factoryProfile(wholesaler1).get();
        RecyclerView own = profile.findViewById(R.id.recyclerView_ShopProfileActivity);
        SmartRefreshLayout refresh = profile.findViewById(R.id.smartRefreshLayout_ShopProfileActivity);
        await(() -> own.getAdapter().getItemCount() == 12);
        settle(refresh);
        backend.breakPath("focus/add-factory");
        rows(own).get(0).findViewById(R.id.concerned_CheckBox_CellGoodsAdDisplay).performClick();
        awaitToast("添加关注失败");
        assertFalse(rows(own).get(0).<CheckBox>findViewById(R.id.concerned_CheckBox_CellGoodsAdDisplay).isChecked());
        backend.healPath("focus/add-factory");
        rows(own).get(0).findViewById(R.id.concerned_CheckBox_CellGoodsAdDisplay).performClick();
        awaitToast("添加关注成功");

        backend.breakPath("content/all-content-factory");
        assertTrue(refresh.autoRefresh());
        // The profile loads through the same content path as the wholesaler feed, so breaking it
        // empties this list.
        await(() -> own.getAdapter().getItemCount() == 0);
        settle(refresh);
        backend.healPath("content/all-content-factory");

        String token = UserCacheInfo.get("userToken");
        UserCacheInfo.put("userToken", "expired");
        UserCacheInfo.save();
        assertTrue(refresh.autoRefresh());
        await(() -> ShadowDialog.getShownDialogs().size() == 1);
        settle(refresh);
        UserCacheInfo.put("userToken", token);
        UserCacheInfo.save();
        assertTrue(refresh.autoRefresh());
        await(() -> own.getAdapter().getItemCount() == 12);
        settle(refresh);

        UserCacheInfo.put("userToken", "expired");
        UserCacheInfo.save();
        // Set before building, as in factoryProfile, because the activity reads it when it starts.
        ShopProfileActivity.shopType = 1;
        Intent intent = new Intent(App.instance, ShopProfileActivity.class)
                .putExtra(ShopProfileActivity.AD_ITEM, "{\"userId\":\"" + seller.userId + "\",\"userName\":\"三号卖家\"}");
        ShopProfileActivity shop = Robolectric.buildActivity(ShopProfileActivity.class, intent).setup().get();
        SmartRefreshLayout shopRefresh = shop.findViewById(R.id.smartRefreshLayout_ShopProfileActivity);
        await(() -> ShadowDialog.getShownDialogs().size() == 2);
        settle(shopRefresh);
        UserCacheInfo.put("userToken", token);
        UserCacheInfo.save();
        assertTrue(shopRefresh.autoRefresh());
        await(() -> ((RecyclerView) shop.findViewById(R.id.recyclerView_ShopProfileActivity)).getAdapter().getItemCount() == 1);
    }

    /**
     * With shopType 0 the profile toasts a type error and its list stays empty.
     */
    @Test
    public void profileWithoutAShopTypeRefusesToLoad() {
        ShopProfileActivity.shopType = 0;
        Intent intent = new Intent(App.instance, ShopProfileActivity.class)
                .putExtra(ShopProfileActivity.AD_ITEM, "{\"userId\":\"" + seller.userId + "\",\"userName\":\"三号卖家\"}");
        ShopProfileActivity profile = Robolectric.buildActivity(ShopProfileActivity.class, intent).setup().get();
        awaitToast("类型错误");
        assertEquals(0, ((RecyclerView) profile.findViewById(R.id.recyclerView_ShopProfileActivity)).getAdapter().getItemCount());
    }
}
