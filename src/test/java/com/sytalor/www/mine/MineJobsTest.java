/*
 * Robolectric tests that drive the Mine tab and the screens it opens against the fake backend that
 * the TestBackend rule provides. Each test creates a user on that backend and signs in as them. It
 * opens activities with open or mineTab, presses rows or buttons, and then checks four things: the
 * next started intent, toasts, values in UserCacheInfo and the backend's own user record. Helpers
 * idle the main looper after clicks so that posted work runs before the asserts. breakPath and
 * healPath make one backend path fail for a first attempt and succeed on the retry.
 */
package com.sytalor.www.mine;

import static com.sytalor.www.TestBackend.await;
import static com.sytalor.www.TestBackend.awaitToast;
import static com.sytalor.www.TestBackend.toast;
import static com.sytalor.www.discover.DiscoverJobsTest.enter;
import static com.sytalor.www.discover.DiscoverJobsTest.pickDefault;
import static com.sytalor.www.discover.DiscoverJobsTest.rows;
import static com.sytalor.www.discover.DiscoverJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.sytalor.www.R;
import com.sytalor.www.TestBackend;
import com.sytalor.www.account.login.LoginActivity;
import com.sytalor.www.account.password.ModifyPasswordActivity;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.common.activity.LocalHtmlActivity;
import com.sytalor.www.common.activity.LocationSelectorActivity;
import com.sytalor.www.discover.detail.DisplayAdItemDetailActivity;
import com.sytalor.www.home.HomeActivity;
import com.sytalor.www.mine.about.AboutUsActivity;
import com.sytalor.www.mine.agent.BecomeAgentActivity;
import com.sytalor.www.mine.feedback.FeedbackActivity;
import com.sytalor.www.mine.personal.EditPersonalBaseInfoActivity;
import com.sytalor.www.mine.personal.EditPersonalSingleItemInfoActivity;
import com.sytalor.www.mine.personal.UpdateUserAvatarActivity;
import com.sytalor.www.mine.seller.BecomeSellerActivity;
import com.sytalor.www.mine.settings.SettingsActivity;
import com.sytalor.www.mine.share.ShareMyShopActivity;
import com.sytalor.www.mine.shop.MyShopActivity;
import com.sytalor.www.publish.PublishFragment;
import com.telravio.android.superapp.view.TrbTitleTitleItemView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stub.backend.BackendServer;

/**
 * Native graphics mode gives real bitmap decoding and drawing, which the avatar, QR-code and Glide
 * assertions need to get non-null drawables and readable PNG files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineJobsTest {
    /**
     * JUnit builds a fresh rule for each test, and every test uses its own phone number when it
     * creates users.
     */
    @Rule
    public TestBackend backend = new TestBackend();

    /**
     * setup() drives the activity through create, start and resume, so its views and any load
     * started in onResume exist before the test touches them. The activity gets no intent extras.
     */
    static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Rows are TrbTitleTitleItemView compounds whose listener sits on the inner click button, so a
     * click on the row view itself would do nothing. Idling runs whatever the listener posts.
     */
    private static void click(Activity a, int rowId) {
        a.findViewById(rowId).findViewById(R.id.click_Button_TrbTitleTitleItemVie).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so consecutive calls see
     * consecutive launches and later checks are not fooled by an earlier one. Returns null when
     * nothing was started.
     */
    private static String next(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Selecting the bottom-navigation item and idling lets the fragment transaction commit, so
     * MineFragment's views can be found through the activity.
     */
    private static HomeActivity mineTab() {
        HomeActivity home = open(HomeActivity.class);
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView_HomeActivity)).setSelectedItemId(R.id.mine_home_activity_bottom);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void mineTabShowsTheCachedUserAndEachRowOpensItsScreen() {
        // With an empty type and name, the Mine header shows the prompt to complete personal info
        // instead of a name.
        TestBackend.signIn(backend.user("13400000001", "pw", "", ""));
        assertEquals("请完善您的个人信息", text(mineTab(), R.id.userName_TextView_MineFragment));

        TestBackend.signIn(backend.user("13400000002", "pw", "1", "小铺"));
        HomeActivity home = mineTab();
        assertEquals("小铺", text(home, R.id.userName_TextView_MineFragment));
        home.findViewById(R.id.userSimpleInfo_Button_MineFragment).performClick();
        assertEquals(EditPersonalBaseInfoActivity.class.getName(), next(home));
        // rows and screens are parallel arrays of eight entries, and row i must launch screens[i].
        // Both the share row and the mini-program QR-code row lead to ShareMyShopActivity.
        int[] rows = {R.id.becomeSeller_TrbTitleTitleItemView_MineFragment, R.id.becomeAgent_TrbTitleTitleItemView_MineFragment,
                R.id.myShop_TrbTitleTitleItemView_MineFragment, R.id.share_TrbTitleTitleItemView_MineFragment,
                R.id.myWeChatLittleProgramQrCode_TrbTitleTitleItemView_MineFragment, R.id.feedback_TrbTitleTitleItemView_MineFragment,
                R.id.settings_TrbTitleTitleItemView_MineFragment, R.id.aboutUs_TrbTitleTitleItemView_MineFragment};
        Class<?>[] screens = {BecomeSellerActivity.class, BecomeAgentActivity.class, MyShopActivity.class, ShareMyShopActivity.class,
                ShareMyShopActivity.class, FeedbackActivity.class, SettingsActivity.class, AboutUsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(home, rows[i]);
            assertEquals(screens[i].getName(), next(home));
        }
    }

    /** Edits one row through EditPersonalSingleItemInfoActivity and waits for its save. */
    private void editRow(Activity host, int rowId, String value) {
        click(host, rowId);
        // The started intent is kept so the editor is built with the same extras, which tell it
        // which field it is editing.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(EditPersonalSingleItemInfoActivity.class.getName(), started.getComponent().getClassName());
        EditPersonalSingleItemInfoActivity edit = Robolectric.buildActivity(EditPersonalSingleItemInfoActivity.class, started).setup().get();
        ((EditText) edit.findViewById(R.id.content_EditText_EditPersonalSingleItemInfoActivity)).setText(value);
        // Clearing earlier toasts means the success toast awaited next can only come from this
        // save.
        ShadowToast.reset();
        edit.findViewById(R.id.right_Button_TrbActionBarView).performClick();
        awaitToast("保存成功");
    }

    @Test
    public void baseInfoChecksThenSavesEachValueAndTheIdentity() {
        BackendServer.User user = backend.user("13400000003", "pw", "", "");
        TestBackend.signIn(user);
        ActivityController<EditPersonalBaseInfoActivity> screen = Robolectric.buildActivity(EditPersonalBaseInfoActivity.class).setup();
        EditPersonalBaseInfoActivity info = screen.get();
        assertEquals("保存", text(info, R.id.right_Button_TrbActionBarView));
        Runnable save = () -> info.findViewById(R.id.right_Button_TrbActionBarView).performClick();
        save.run();
        assertEquals(info.getString(R.string.pls_select_your_identity_type), toast());
        ((RadioButton) info.findViewById(R.id.seller_RadioButton_MyBaseInfoFragment)).setChecked(true);
        save.run();
        assertEquals(info.getString(R.string.pls_enter_your_shop_name), toast());

        editRow(info, R.id.shopName_TrbTitleTitleItemView_MyBaseInfoFragment, "好运小铺");
        // The row text is checked only after a pause/resume cycle, which is where this screen
        // shows the value saved by the editor.
        screen.pause().resume();
        assertEquals("好运小铺", text(info, R.id.shopName_AlignTextView_MyBaseInfoFragment));
        // One edit updates three places: the row, the backend record and the local cache.
        assertEquals("好运小铺", user.userName);
        assertEquals("好运小铺", UserCacheInfo.get("userName"));
        save.run();
        assertEquals(info.getString(R.string.pls_enter_your_shipping_address), toast());

        click(info, R.id.shippingAddress_TrbTitleTitleItemView_MyBaseInfoFragment);
        // pickDefault chooses the selector's default province. Both the cache write and the row
        // text are awaited because the address save answers asynchronously.
        pickDefault(info, LocationSelectorActivity.class, R.id.province_RecyclerView_LocationSelectorActivity);
        await(() -> "北京市".equals(UserCacheInfo.get("shippingAddress")));
        assertEquals("北京市", user.addr);
        await(() -> "北京市".equals(text(info, R.id.shippingAddress_AlignTextView_MyBaseInfoFragment)));
        save.run();
        assertEquals(info.getString(R.string.pls_enter_your_call_phone), toast());

        editRow(info, R.id.callPhone_TrbTitleTitleItemView_MyBaseInfoFragment, "0571-8888");
        save.run();
        assertEquals(info.getString(R.string.pls_enter_your_we_chat_id), toast());
        editRow(info, R.id.weCharID_TrbTitleTitleItemView_MyBaseInfoFragment, "wx-lucky");
        screen.pause().resume();
        assertEquals("wx-lucky", text(info, R.id.weChatID_AlignTextView_MyBaseInfoFragment));
        assertEquals("0571-8888", user.contactPhone);
        assertEquals("wx-lucky", user.wechatId);

        // Earlier toasts are cleared so that the awaited success toast belongs to the identity
        // save.
        ShadowToast.reset();
        save.run();
        awaitToast("设置成功");
        // Identity "1" is shown as seller, and once an identity is saved the radio group for
        // choosing one is hidden.
        assertEquals("1", UserCacheInfo.get("userType"));
        assertEquals("1", user.userType);
        assertEquals("卖家", text(info, R.id.userType_AlignTextView_MyBaseInfoFragment));
        assertEquals(View.GONE, info.findViewById(R.id.identitySelector_RadioGroup_MyBaseInfoFragment).getVisibility());
    }

    @Test
    public void unreadableRepliesFailEachBaseInfoSaveAndTheNextOneGoesThrough() throws Exception {
        BackendServer.User user = backend.user("13400000010", "pw", "", "");
        TestBackend.signIn(user);
        EditPersonalBaseInfoActivity info = open(EditPersonalBaseInfoActivity.class);
        click(info, R.id.shopName_TrbTitleTitleItemView_MyBaseInfoFragment);
        EditPersonalSingleItemInfoActivity edit = Robolectric.buildActivity(EditPersonalSingleItemInfoActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.content_EditText_EditPersonalSingleItemInfoActivity)).setText("断网小铺");
        backend.breakPath("user/updateUserBaseMsg");
        edit.findViewById(R.id.right_Button_TrbActionBarView).performClick();
        awaitToast(edit.getString(R.string.save_failure));
        backend.healPath("user/updateUserBaseMsg");
        edit.findViewById(R.id.right_Button_TrbActionBarView).performClick();
        awaitToast("保存成功");
        assertEquals("断网小铺", user.userName);

        backend.breakPath("user/updateUserBaseMsg");
        click(info, R.id.shippingAddress_TrbTitleTitleItemView_MyBaseInfoFragment);
        pickDefault(info, LocationSelectorActivity.class, R.id.province_RecyclerView_LocationSelectorActivity);
        awaitToast(info.getString(R.string.save_failure));
        backend.healPath("user/updateUserBaseMsg");
        click(info, R.id.shippingAddress_TrbTitleTitleItemView_MyBaseInfoFragment);
        pickDefault(info, LocationSelectorActivity.class, R.id.province_RecyclerView_LocationSelectorActivity);
        await(() -> "北京市".equals(UserCacheInfo.get("shippingAddress")));

        // Phone and WeChat id are written straight into the cache, so the field checks pass and
        // the save reaches the set-identity request. Shop name and address were already saved
        // above.
        UserCacheInfo.put("userCallPhone", "0571-1");
        UserCacheInfo.put("userWeChatID", "wx-1");
        UserCacheInfo.save();
        ((RadioButton) info.findViewById(R.id.seller_RadioButton_MyBaseInfoFragment)).setChecked(true);
        backend.breakPath("user/set-identity");
        info.findViewById(R.id.right_Button_TrbActionBarView).performClick();
        awaitToast(info.getString(R.string.set_user_identity_failure));
        backend.healPath("user/set-identity");
        info.findViewById(R.id.right_Button_TrbActionBarView).performClick();
        awaitToast("设置成功");
        assertEquals("1", user.userType);
    }

    @Test
    public void onThePublishTabASavedIdentityMovesOnToPublishing() {
        BackendServer.User user = backend.user("13400000004", "pw", "2", "批发行");
        // The type is cleared after the user is created, so the Publish tab shows the identity
        // selector (views with MyBaseInfoFragment ids) inside HomeActivity.
        user.userType = "";
        TestBackend.signIn(user);
        HomeActivity home = open(HomeActivity.class);
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView_HomeActivity)).setSelectedItemId(R.id.publish_goods_home_activity_bottom);
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) home.findViewById(R.id.wholesaler_RadioButton_MyBaseInfoFragment)).setChecked(true);
        home.findViewById(R.id.right_Button_TrbActionBarView).performClick();
        awaitToast("设置成功");
        // After the identity is saved, the Publish tab swaps the selector for PublishFragment in
        // the same container.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fmc_HomeActivity);
        assertTrue(shown instanceof PublishFragment);
        assertEquals("2", user.userType);
    }

    @Test
    public void avatarIsPickedCroppedUploadedAndShownOnMine() throws Exception {
        BackendServer.User user = backend.user("13400000005", "pw", "1", "头像店");
        TestBackend.signIn(user);
        UpdateUserAvatarActivity avatar = open(UpdateUserAvatarActivity.class);
        avatar.findViewById(R.id.right_Button_TrbActionBarView).performClick();
        // Saving before any picture is picked fails with the upload-failure toast.
        assertEquals("no picture chosen yet", "上传头像失败", toast());
        avatar.selectImage_UpdateUserAvatarActivity(null);
        Intent gallery = shadowOf(avatar).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(avatar).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // A one-element array lets the lambda hand the crop intent back to the test, since
        // captured locals must be effectively final. The crop launch is awaited because it follows
        // the gallery result asynchronously.
        Intent[] crop = new Intent[1];
        await(() -> (crop[0] = shadowOf(avatar).getNextStartedActivity()) != null);
        assertEquals("com.android.camera.action.CROP", crop[0].getAction());
        Uri output = crop[0].getParcelableExtra("output");
        // No crop activity runs here, so the test writes a 400×400 PNG to the crop output path
        // itself, then delivers RESULT_OK so the screen loads that file into its preview.
        java.awt.image.BufferedImage square = new java.awt.image.BufferedImage(400, 400, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ImageIO.write(square, "png", new File(output.getPath()));
        shadowOf(avatar).receiveResult(crop[0], Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ImageView) avatar.findViewById(R.id.avatar_ImageView_UpdateUserAvatarActivity)).getDrawable());

        // Breaking the upload and then the profile update in turn shows that either failure gives
        // the same toast and leaves imageHead empty.
        for (String path : new String[]{"resource/upload", "user/updateUserBaseMsg"}) {
            backend.breakPath(path);
            ShadowToast.reset();
            avatar.findViewById(R.id.right_Button_TrbActionBarView).performClick();
            awaitToast("上传头像失败");
            backend.healPath(path);
        }
        assertEquals("", user.imageHead);
        avatar.findViewById(R.id.right_Button_TrbActionBarView).performClick();
        awaitToast("保存成功");
        assertEquals(user.imageHead, UserCacheInfo.get("userAvatar"));
        // The bytes the backend stored under the new image key must equal the cropped file's
        // bytes, and the cache's avatar value must be that key.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(output.getPath()).toPath()), backend.server.resources.get(user.imageHead)));

        // The Mine tab loads the avatar asynchronously through the image loader, so its drawable
        // is awaited.
        ImageView onMine = mineTab().findViewById(R.id.userAvatar_ImageView_MineFragment);
        await(() -> onMine.getDrawable() != null);
    }

    @Test
    public void myShopListsOwnItemsPagesFiltersAndOpensImages() throws Exception {
        BackendServer.User me = backend.user("13400000006", "pw", "2", "自家批发");
        BackendServer.User other = backend.user("13400000007", "pw", "2", "别家");
        // Twenty-two own items alternate between two names by even and odd index, and one item
        // from another user tests that only the owner's goods are listed.
        String image = backend.image(0x808080);
        for (int i = 0; i < 22; i++) backend.content(me, (i % 2 == 0 ? "羊毛衫 " : "短裙 ") + i, "外套", "杭州市", image);
        backend.content(other, "别家的羊毛衫", "外套", "杭州市", image);
        TestBackend.signIn(me);
        MyShopActivity shop = open(MyShopActivity.class);
        RecyclerView list = shop.findViewById(R.id.recyclerView_MyShopActivity);
        SmartRefreshLayout refresh = shop.findViewById(R.id.smartRefreshLayout_MyShopActivity);
        // The first page holds 20 items, and the load-more returns the remaining 2, for 22.
        await(() -> list.getAdapter().getItemCount() == 20);
        settle(refresh);
        assertEquals("自家批发", text(shop, R.id.title_TextView_TrbActionBarView));
        assertTrue(refresh.autoLoadMore());
        await(() -> list.getAdapter().getItemCount() == 22);
        settle(refresh);

        shop.showEnterGoodsNameView_OnClick_MyShopActivity(null);
        enter(shop, "羊毛衫");
        // The filter matches the even indices 0, 2, … 20, giving 11 rows. The first row is "羊毛衫
        // 20", the last one created.
        await(() -> list.getAdapter().getItemCount() == 11);
        settle(refresh);
        View row = rows(list).get(0);
        assertEquals("羊毛衫 20", ((TextView) row.findViewById(R.id.content_AlignTextView_CellGoodsAdDisplay)).getText().toString());
        row.findViewById(R.id.img0_ImageView_CellGoodsAdDisplay).performClick();
        assertEquals(DisplayAdItemDetailActivity.class.getName(), next(shop));
    }

    @Test
    public void shareSavesTheShopQrCodeAndPutsItInTheGallery() throws Exception {
        BackendServer.User me = backend.user("13400000008", "pw", "1", "二维码店");
        TestBackend.signIn(me);
        ShareMyShopActivity share = open(ShareMyShopActivity.class);
        // The QR file is named after the shop name plus "_" and the userId, under the app's
        // external Pictures directory. The test waits for both the file and the on-screen
        // drawable.
        File saved = new File(share.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "二维码店_" + me.userId + ".png");
        await(() -> saved.length() > 0 && ((ImageView) share.findViewById(R.id.qrCode_ImageView_ShareMyShopActivity)).getDrawable() != null);
        java.awt.image.BufferedImage qr = ImageIO.read(saved);
        // The saved QR code is 300 pixels wide.
        assertEquals(300, qr.getWidth());

        share.saveQrCodeImage_OnClick_ShareMyShopActivity(null);
        awaitToast("保存成功");
    }

    @Test
    public void settingsShowsTheAccountResetsPasswordClearsCacheAndLogsOut() throws Exception {
        BackendServer.User me = backend.user("13400000009", "pw", "1", "设置店");
        // The avatar image is set so the Mine tab loads it and fills Glide's disk cache, which
        // gives clear-cache something to remove.
        me.imageHead = backend.image(0x4080c0);
        TestBackend.signIn(me);
        ImageView onMine = mineTab().findViewById(R.id.userAvatar_ImageView_MineFragment);
        await(() -> onMine.getDrawable() != null && glideDiskCacheEntries() > 0);
        SettingsActivity settings = open(SettingsActivity.class);
        // The login-account row shows the userId in its second title.
        assertEquals(me.userId, ((TrbTitleTitleItemView) settings.findViewById(R.id.loginAccount_TrbTitleTitleItemView_SettingsActivity)).getSecondTitleView().getText().toString());
        click(settings, R.id.modifyPassword_TrbTitleTitleItemView_SettingsActivity);
        assertEquals(ModifyPasswordActivity.class.getName(), next(settings));
        click(settings, R.id.clearCache_TrbTitleTitleItemView_SettingsActivity);
        assertEquals("清理缓存成功", toast());
        // Entries may be removed off the main thread, so the empty disk cache is awaited, not
        // asserted at once.
        await(() -> glideDiskCacheEntries() == 0);

        // Logout asks for confirmation first. Only the positive button removes the token, starts
        // LoginActivity and finishes Settings.
        settings.logout_SettingsActivity(null);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(UserCacheInfo.get("userToken"));
        assertEquals(LoginActivity.class.getName(), next(settings));
        assertTrue(settings.isFinishing());
    }

    /** Files in Glide's disk cache directory other than its journal. */
    private static int glideDiskCacheEntries() {
        // DiskLruCache keeps its journal files even when the cache is empty, so names starting
        // with "journal" are excluded. listFiles returns null if the directory does not exist,
        // which is counted as 0.
        File[] files = Glide.getPhotoCacheDir(App.instance).listFiles((dir, name) -> !name.startsWith("journal"));
        return files == null ? 0 : files.length;
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsPages() {
        AboutUsActivity about = open(AboutUsActivity.class);
        assertEquals("版本号：2020.09.13.01", text(about, R.id.appVersionName_TextView_AboutUsActivity));
        int[] rows = {R.id.aboutApp_TrbTitleTitleItemView_AboutUsActivity, R.id.functionsIntroduce_TrbTitleTitleItemView_AboutUsActivity,
                R.id.contactUs_TrbTitleTitleItemView_AboutUsActivity};
        // Each pages entry pairs the expected title with the HTML name under android_asset/html,
        // in the same order as rows.
        String[][] pages = {{"关于摊位", "aboutUs"}, {"功能介绍", "funcIntroduction"}, {"联系我们", "contactUs"}};
        for (int i = 0; i < rows.length; i++) {
            click(about, rows[i]);
            assertEquals(LocalHtmlActivity.class.getName(), next(about));
            // The page is built without the started intent yet still shows the right title and
            // URL. Its content therefore comes from static state such as localHtmlUrl, set before
            // the launch.
            LocalHtmlActivity page = open(LocalHtmlActivity.class);
            assertEquals(pages[i][0], text(page, R.id.title_TextView_TrbActionBarView));
            assertEquals("file:////android_asset/html/" + pages[i][1] + ".html",
                    shadowOf((WebView) page.findViewById(R.id.webView_LocalHtmlActivity)).getLastLoadedUrl());
        }
        about.gotoServiceProtocolView_AboutUsActivity(null);
        assertEquals(LocalHtmlActivity.class.getName(), next(about));
        assertEquals("file:////android_asset/html/serviceText.html", LocalHtmlActivity.localHtmlUrl);
        about.gotoPrivacyProtocolView_AboutUsActivity(null);
        assertEquals("file:////android_asset/html/privacyText.html", LocalHtmlActivity.localHtmlUrl);
        // Checking for updates only shows a toast pointing to the app store.
        click(about, R.id.checkForUpdate_TrbTitleTitleItemView_AboutUsActivity);
        assertEquals("请前往应用商店检查更新", toast());
    }

    @Test
    public void feedbackRefusesEmptyTextAndClearsAfterSending() {
        FeedbackActivity feedback = open(FeedbackActivity.class);
        EditText content = feedback.findViewById(R.id.content_EditText_FeedbackActivity);
        // Text made only of spaces counts as empty. After a successful submit the field is
        // cleared. No user is signed in for this test.
        content.setText("   ");
        feedback.commit_FeedbackActivity(null);
        assertEquals("意见反馈不能为空", toast());
        content.setText("希望增加搜索历史");
        feedback.commit_FeedbackActivity(null);
        assertEquals("提交成功", toast());
        assertEquals("", content.getText().toString());
    }

    @Test
    public void rowUnderlineTakesItsOwnStartAndEndMargins() {
        TrbTitleTitleItemView row = new TrbTitleTitleItemView(App.instance, Robolectric.buildAttributeSet()
                .addAttribute(com.telravio.android.superapp.view.R.attr.TrbItemViewUnderLinePaddingStart, "10px")
                .addAttribute(com.telravio.android.superapp.view.R.attr.TrbItemViewUnderLinePaddingEnd, "30px")
                .build());
        // The underline's padding attributes become start and end margins on its FrameLayout
        // params. Pixel values are used unscaled, so 10px gives 10 and 30px gives 30.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) row.getUnderLineView().getLayoutParams();
        assertEquals(10, params.getMarginStart());
        assertEquals(30, params.getMarginEnd());
    }
}
