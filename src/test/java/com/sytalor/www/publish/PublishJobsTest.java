/*
 * Tests the publish screen end to end under Robolectric against the server behind the TestBackend
 * rule. Each test signs a user in and opens the publish tab of HomeActivity or a forward screen.
 * It fills the form through the views, taps publish, and checks the record stored in
 * backend.server. Pictures are real PNG files written to a temporary folder and passed to the
 * fragment through PictureSelector's static result listener, so no picker screen runs. The main
 * looper is idled after taps and tab switches, and later results such as the next activity or a
 * toast are polled with await.
 */
package com.sytalor.www.publish;

import static com.sytalor.www.TestBackend.await;
import static com.sytalor.www.TestBackend.awaitToast;
import static com.sytalor.www.TestBackend.toast;
import static com.sytalor.www.discover.DiscoverJobsTest.enter;
import static com.sytalor.www.discover.DiscoverJobsTest.pickDefault;
import static com.sytalor.www.discover.DiscoverJobsTest.rows;
import static com.sytalor.www.discover.DiscoverJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DoubleUtils;
import com.sytalor.www.R;
import com.sytalor.www.TestBackend;
import com.sytalor.www.common.activity.GoodsClassificationSelectorActivity;
import com.sytalor.www.common.activity.LocationSelectorActivity;
import com.sytalor.www.common.other.GlideEngine;
import com.sytalor.www.discover.profile.shop.ShopProfileActivity;
import com.sytalor.www.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishJobsTest {
    /**
     * Tests read backend.server through this rule to see which contents and resources the app
     * stored.
     */
    @Rule
    public TestBackend backend = new TestBackend();
    /**
     * Holds the generated PNGs. newFile fails on a name that already exists, so the picture names
     * within one test must differ.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by publishTab and read by every helper that looks up views. Calling publishTab again
     * replaces it with a freshly built activity.
     */
    private HomeActivity home;

    /**
     * Selecting the item only posts the fragment switch, so the main looper is idled before any
     * view of the new tab is looked up.
     */
    private void tab(int id) {
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView_HomeActivity)).setSelectedItemId(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs the user in before the activity is built, then asserts that the publish tab really put
     * a PublishFragment into the container.
     */
    private HomeActivity publishTab(BackendServer.User user) {
        TestBackend.signIn(user);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tab(R.id.publish_goods_home_activity_bottom);
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fmc_HomeActivity);
        assertTrue(shown instanceof PublishFragment);
        return home;
    }

    /**
     * Each form row is a compound view. The tap goes to the button inside the row with the given
     * id, not to the row itself.
     */
    private static void click(Activity a, int rowId) {
        a.findViewById(rowId).findViewById(R.id.click_Button_TrbTitleTitleItemVie).performClick();
    }

    /**
     * Fills a 64×48 image with one colour so that any pixel, including the centre pixel read by
     * bigImageColour, gives back rgb. The image is drawn with desktop AWT and ImageIO because the
     * test runs on the JVM.
     */
    private File picture(String name, int rgb) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, rgb);
        File file = folder.newFile(name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * Delivers the picker's result through the listener the fragment registered, as PictureSelector does.
     * PictureSelector drops an open within 800 ms of the last one as a double tap, and keeps that time in a
     * static across tests; it is cleared first so each open here stands alone.
     */
    private void pickPictures(File... files) throws Exception {
        Field lastClickTime = DoubleUtils.class.getDeclaredField("lastClickTime");
        lastClickTime.setAccessible(true);
        lastClickTime.setLong(null, 0L);
        RecyclerView grid = home.findViewById(R.id.goodsImg_RecyclerView_PublishFragment);
        List<android.view.View> cells = rows(grid);
        // The last grid cell is the add tile, so it is found after the existing pictures, however
        // many there are.
        cells.get(cells.size() - 1).findViewById(R.id.addView_CellAddImageList).performClick();
        // Opening the picker only records the started activity. The result is delivered below by
        // calling the listener directly.
        assertEquals("com.luck.picture.lib.PictureSelectorActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PictureSelectionConfig.imageEngine instanceof GlideEngine);
        LocalMedia[] media = new LocalMedia[files.length];
        for (int i = 0; i < files.length; i++) {
            media[i] = new LocalMedia();
            media[i].setPath(files[i].getPath());
            media[i].setRealPath(files[i].getPath());
        }
        // Each LocalMedia gets the temporary file as both path and real path. The listener
        // receives them in argument order.
        PictureSelectionConfig.listener.onResult(Arrays.asList(media));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the content text of the most recently added record, which is the one the last
     * successful publish stored.
     */
    private static String publishedPrefix(BackendServer server) {
        return server.contents.get(server.contents.size() - 1).cotent;
    }

    @Test
    public void publishWithTwoImagesAndKeywordsThenFindItInTheFeed() throws Exception {
        BackendServer.User me = backend.user("13500000001", "pw", "2", "大发批发");
        publishTab(me);
        EditText description = home.findViewById(R.id.goodsDescription_EditText_PublishFragment);
        description.setText("夏季新款连衣裙");
        // The counter counts characters, not bytes: the seven Chinese characters give "7/50字".
        assertEquals("7/50字", ((TextView) home.findViewById(R.id.goodsDescriptionCharCount_TextView_PublishFragment)).getText().toString());

        File red = picture("red.png", 0xff0000), green = picture("green.png", 0x00ff00), blue = picture("blue.png", 0x0000ff);
        pickPictures(red, green, blue);
        RecyclerView grid = home.findViewById(R.id.goodsImg_RecyclerView_PublishFragment);
        // Three pictures plus the add tile make 4 items.
        assertEquals(4, grid.getAdapter().getItemCount());
        // Deleting row 1 removes the green picture, which leaves red, blue and the add tile.
        rows(grid).get(1).findViewById(R.id.delete_ImageView_CellAddImageList).performClick();
        assertEquals(3, grid.getAdapter().getItemCount());
        List<android.view.View> cells = rows(grid);
        // The callback is called directly because a touch drag cannot be simulated here. The
        // assertion below expects onMove from 0 to 1 to reorder the grid's data.
        ItemTouchHelper.Callback drag = dragCallback(grid);
        drag.onMove(grid, grid.getChildViewHolder(cells.get(0)), grid.getChildViewHolder(cells.get(1)));
        // After the move the order is blue, red, so the first cell must show blue (0x0000ff). The
        // same order is checked on the server below.
        assertEquals("the tapped picture, big", 0x0000ff, bigImageColour(grid, 0));

        ((EditText) home.findViewById(R.id.curtPrice_EditText_PublishFragment)).setText("35");
        ((EditText) home.findViewById(R.id.origPrice_EditText_PublishFragment)).setText("69");
        click(home, R.id.goodsNumber_TrbTitleTitleItemView_PublishFragment);
        enter(home, "G-001");
        click(home, R.id.goodsClassification_TrbTitleTitleItemView_PublishFragment);
        pickDefault(home, GoodsClassificationSelectorActivity.class, R.id.class0_RecyclerView_LocationSelectorActivity);
        // The region row already shows a city before any choice is made. The choice below must
        // replace it.
        assertEquals("杭州市", ((TextView) home.findViewById(R.id.addressSendFrom_AlignTextView_PublishFragment)).getText().toString());
        click(home, R.id.addressSendFrom_TrbTitleTitleItemView_PublishFragment);
        pickDefault(home, LocationSelectorActivity.class, R.id.province_RecyclerView_LocationSelectorActivity);
        // Idles again so the picked province is written back to the row before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("北京市", ((TextView) home.findViewById(R.id.addressSendFrom_AlignTextView_PublishFragment)).getText().toString());
        click(home, R.id.searchKeyword_TrbTitleTitleItemView_PublishFragment);
        enter(home, "夏装");
        // The keyword row is opened a second time. Both entries must be kept, in entry order, as
        // checked in keyWord below.
        click(home, R.id.searchKeyword_TrbTitleTitleItemView_PublishFragment);
        enter(home, "新款");

        home.findViewById(R.id.publish_View_PublishFragment).performClick();
        // The progress dialog's maximum counts the pictures to upload. The add tile is not
        // counted, so the maximum here is 2.
        ProgressBar progress = ShadowDialog.getLatestDialog().findViewById(R.id.progressBar_PublishProgressDialog);
        assertEquals("two images, without the + tile", 2, progress.getMax());
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the started intent out to the assertion.
        await(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(PublishSuccessActivity.class.getName(), next[0].getComponent().getClassName());
        // Both uploads must be counted as done by the time the success screen opens.
        assertEquals(2, progress.getProgress());

        BackendServer.Content item = backend.server.contents.get(backend.server.contents.size() - 1);
        assertEquals("夏季新款连衣裙", item.cotent);
        // resId joins the uploaded ids with ";". Their order must follow the grid, which after the
        // move is blue, red.
        String[] ids = item.resId.split(";");
        assertEquals(2, ids.length);
        assertTrue(Arrays.equals(Files.readAllBytes(blue.toPath()), backend.server.resources.get(ids[0])));
        assertTrue(Arrays.equals(Files.readAllBytes(red.toPath()), backend.server.resources.get(ids[1])));
        assertEquals("35", item.curPrice);
        assertEquals("69", item.origPrice);
        assertEquals("G-001", item.shopCode);
        assertEquals("连衣裙", item.contentType);
        assertEquals("北京市", item.region);
        assertEquals("夏装;新款", item.keyWord);

        tab(R.id.discover_home_activity_bottom);
        RecyclerView[] feed = new RecyclerView[1];
        // Waits until the feed exists and has loaded the one published item before reading its
        // row.
        await(() -> (feed[0] = home.findViewById(R.id.recyclerView_DiscoverFragment)) != null && feed[0].getAdapter().getItemCount() == 1);
        settle(home.findViewById(R.id.smartRefreshLayout_DiscoverFragment));
        assertEquals("夏季新款连衣裙", ((TextView) rows(feed[0]).get(0).findViewById(R.id.content_AlignTextView_CellGoodsAdDisplay)).getText().toString());

        // A new HomeActivity is built. Two keyword history entries show that the keywords entered
        // above were kept beyond the first activity.
        publishTab(me);
        RecyclerView keywords = home.findViewById(R.id.searchKeyword_RecyclerView_PublishFragment);
        assertEquals("saved keyword history", 2, keywords.getAdapter().getItemCount());
    }

    /** Taps a picture in the grid and waits for the big-image dialog to show it; returns the shown colour. */
    private static int bigImageColour(RecyclerView grid, int index) {
        rows(grid).get(index).findViewById(R.id.imageView_CellAddImageList).performClick();
        Dialog big = ShadowDialog.getLatestDialog();
        ImageView view = big.findViewById(R.id.imageView_ShowBigImageDialog);
        await(() -> view.getDrawable() instanceof BitmapDrawable && view.getWidth() > 0);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Dismissing the dialog keeps it from covering the next tap on the grid.
        big.dismiss();
        // Masking with 0xffffff drops the alpha byte so the result compares with a plain RGB value
        // such as 0x0000ff.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
    }

    /**
     * ItemTouchHelper attaches itself to the RecyclerView as an item decoration, which is how it
     * is found here. Its callback is a private field, read by reflection.
     */
    private static ItemTouchHelper.Callback dragCallback(RecyclerView grid) throws Exception {
        for (int i = 0; i < grid.getItemDecorationCount(); i++) {
            if (grid.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
                field.setAccessible(true);
                return (ItemTouchHelper.Callback) field.get(grid.getItemDecorationAt(i));
            }
        }
        // Fails the test when the grid has no ItemTouchHelper attached.
        throw new AssertionError("no drag helper");
    }

    /**
     * Each tap on publish must stop at the first missing field in this order: description,
     * pictures, wholesale price, market price, goods number, classification, keyword. The region
     * row is never filled here.
     */
    @Test
    public void publishChecksEachFieldInOrder() throws Exception {
        publishTab(backend.user("13500000002", "pw", "2", "二发批发"));
        Runnable publish = () -> home.findViewById(R.id.publish_View_PublishFragment).performClick();
        publish.run();
        assertEquals("请输入商品关键描述", toast());
        ((EditText) home.findViewById(R.id.goodsDescription_EditText_PublishFragment)).setText("衬衫");
        publish.run();
        assertEquals("请添加商品图片", toast());
        pickPictures(picture("one.png", 0x123456));
        publish.run();
        assertEquals("请输入商品批发价", toast());
        ((EditText) home.findViewById(R.id.curtPrice_EditText_PublishFragment)).setText("10");
        publish.run();
        assertEquals("请输入商品市场价", toast());
        ((EditText) home.findViewById(R.id.origPrice_EditText_PublishFragment)).setText("20");
        publish.run();
        assertEquals("请输入商品货号", toast());
        click(home, R.id.goodsNumber_TrbTitleTitleItemView_PublishFragment);
        enter(home, "S-1");
        publish.run();
        assertEquals("请选择商品分类", toast());
        click(home, R.id.goodsClassification_TrbTitleTitleItemView_PublishFragment);
        pickDefault(home, GoodsClassificationSelectorActivity.class, R.id.class0_RecyclerView_LocationSelectorActivity);
        shadowOf(Looper.getMainLooper()).idle();
        publish.run();
        assertEquals("请输入搜索关键字", toast());
        // None of the attempts above may reach the server.
        assertTrue(backend.server.contents.isEmpty());
    }

    /**
     * Each round below installs a fault on one path and taps publish. It then waits for that
     * path's failure toast, checks that the progress dialog closed, and heals the path before the
     * next round.
     */
    @Test
    public void failedUploadsAndAnUnreadablePublishReplyEndTheDialogAndTheNextTryPublishes() throws Exception {
        publishTab(backend.user("13500000007", "pw", "2", "断网批发"));
        ((EditText) home.findViewById(R.id.goodsDescription_EditText_PublishFragment)).setText("断网的货");
        pickPictures(picture("one.png", 0x445566));
        ((EditText) home.findViewById(R.id.curtPrice_EditText_PublishFragment)).setText("10");
        ((EditText) home.findViewById(R.id.origPrice_EditText_PublishFragment)).setText("20");
        click(home, R.id.goodsNumber_TrbTitleTitleItemView_PublishFragment);
        enter(home, "D-1");
        click(home, R.id.goodsClassification_TrbTitleTitleItemView_PublishFragment);
        pickDefault(home, GoodsClassificationSelectorActivity.class, R.id.class0_RecyclerView_LocationSelectorActivity);
        click(home, R.id.searchKeyword_TrbTitleTitleItemView_PublishFragment);
        enter(home, "断网");
        String[][] faults = {{"resource/upload", "break", "上传失败"}, {"resource/upload", "cut", "上传失败"}, {"content/publish", "break", "发布失败"}};
        for (String[] fault : faults) {
            // The "cut" case uses cutPath and the others use breakPath. The last round breaks the
            // publish call after the upload has worked.
            if (fault[1].equals("cut")) backend.cutPath(fault[0]);
            else backend.breakPath(fault[0]);
            // Earlier toasts are cleared so awaitToast can only match the toast from this round.
            ShadowToast.reset();
            home.findViewById(R.id.publish_View_PublishFragment).performClick();
            awaitToast(fault[2]);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            backend.healPath(fault[0]);
        }
        // None of the failed rounds stored content.
        assertTrue(backend.server.contents.isEmpty());
        // The same form, unchanged since the failures, must now publish.
        home.findViewById(R.id.publish_View_PublishFragment).performClick();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(PublishSuccessActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("断网的货", publishedPrefix(backend.server));
    }

    /**
     * The wholesaler has user type "2" and the forwarding seller has type "1". The seller forwards
     * the wholesaler's item from the discover feed.
     */
    @Test
    public void aSellerForwardsAWholesalersItemFromTheFeed() throws Exception {
        BackendServer.User wholesaler = backend.user("13500000003", "pw", "2", "源头批发");
        String ids = backend.image(0x111111) + ";" + backend.image(0x222222);
        backend.content(wholesaler, "源头好货", "T恤", "广州市", ids);
        BackendServer.User me = backend.user("13500000004", "pw", "1", "转发卖家");
        publishTab(me);
        tab(R.id.discover_home_activity_bottom);
        RecyclerView[] feed = new RecyclerView[1];
        await(() -> (feed[0] = home.findViewById(R.id.recyclerView_DiscoverFragment)) != null && feed[0].getAdapter().getItemCount() == 1);
        settle(home.findViewById(R.id.smartRefreshLayout_DiscoverFragment));
        // Tapping forward in the feed must switch this activity to the publish tab with the item's
        // fields filled in.
        rows(feed[0]).get(0).findViewById(R.id.forward_TextView_CellGoodsAdDisplay).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        BottomNavigationView tabs = home.findViewById(R.id.bottomNavigationView_HomeActivity);
        assertEquals(R.id.publish_goods_home_activity_bottom, tabs.getSelectedItemId());
        assertEquals("源头好货", ((EditText) home.findViewById(R.id.goodsDescription_EditText_PublishFragment)).getText().toString());
        assertEquals("广州市", ((TextView) home.findViewById(R.id.addressSendFrom_AlignTextView_PublishFragment)).getText().toString());
        // The first grid picture must be the wholesaler's first image, 0x111111, fetched from the
        // server.
        assertEquals("downloaded from the stand-in", 0x111111, bigImageColour(home.findViewById(R.id.goodsImg_RecyclerView_PublishFragment), 0));
        click(home, R.id.searchKeyword_TrbTitleTitleItemView_PublishFragment);
        enter(home, "T恤");
        // Only the keyword is entered by hand. Everything else comes from the forwarded item.
        home.findViewById(R.id.publish_View_PublishFragment).performClick();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(PublishSuccessActivity.class.getName(), next[0].getComponent().getClassName());

        // Index 0 is the wholesaler's item and index 1 is the forwarded copy. The copy must belong
        // to the seller and reuse the same resId string, so the pictures are not uploaded again.
        BackendServer.Content item = backend.server.contents.get(1);
        assertEquals(me.userId, item.userId);
        assertEquals(ids, item.resId);
        assertEquals("T恤", item.contentType);
        assertEquals("广州市", item.region);
    }

    /**
     * Forwards from the wholesaler's profile page, which opens ForwardGoodsInfoActivity instead of
     * switching tabs.
     */
    @Test
    public void aSellerForwardsFromAProfilePage() throws Exception {
        BackendServer.User wholesaler = backend.user("13500000005", "pw", "2", "工厂店");
        String ids = backend.image(0x333333);
        backend.content(wholesaler, "工厂直供", "衬衫", "北京市", ids);
        TestBackend.signIn(backend.user("13500000006", "pw", "1", "小店"));
        // The static shop type is set before the profile activity is built.
        ShopProfileActivity.shopType = 2;
        // The profile reads the shop to show from a JSON extra carrying the wholesaler's userId
        // and userName.
        Intent intent = new Intent(com.sytalor.www.app.App.instance, ShopProfileActivity.class)
                .putExtra(ShopProfileActivity.AD_ITEM, "{\"userId\":\"" + wholesaler.userId + "\",\"userName\":\"工厂店\"}");
        ShopProfileActivity profile = Robolectric.buildActivity(ShopProfileActivity.class, intent).setup().get();
        RecyclerView own = profile.findViewById(R.id.recyclerView_ShopProfileActivity);
        await(() -> own.getAdapter().getItemCount() == 1);
        settle(profile.findViewById(R.id.smartRefreshLayout_ShopProfileActivity));
        rows(own).get(0).findViewById(R.id.forward_TextView_CellGoodsAdDisplay).performClick();
        Intent started = shadowOf(profile).getNextStartedActivity();
        assertEquals(ForwardGoodsInfoActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<ForwardGoodsInfoActivity> screen = Robolectric.buildActivity(ForwardGoodsInfoActivity.class, started).setup();
        // Recreating the forward screen checks that its prefilled form survives a configuration
        // change. The publish below must still carry the original resId.
        screen.recreate();
        ForwardGoodsInfoActivity forward = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView back = forward.findViewById(R.id.left_Button_TrbActionBarView);
        // The action bar's left button shows the back label.
        assertEquals("返回", back.getText().toString());
        click(forward, R.id.searchKeyword_TrbTitleTitleItemView_PublishFragment);
        enter(forward, "衬衫");
        forward.findViewById(R.id.publish_View_PublishFragment).performClick();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(forward).getNextStartedActivity()) != null);
        assertEquals(PublishSuccessActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(ids, backend.server.contents.get(1).resId);
        assertEquals("工厂直供", publishedPrefix(backend.server));
    }
}
