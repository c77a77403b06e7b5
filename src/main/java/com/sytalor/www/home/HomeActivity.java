/*
 * Hosts four bottom-navigation tabs and swaps one fragment at a time into the fmc_HomeActivity
 * container. Each tab's fragment is created the first time its tab is selected, then kept in a
 * field and reused. While UserCacheInfo.shopInfoIsFull() is false, the publish tab shows
 * MyBaseInfoFragment, whose callback then switches to publishing. The discover fragment's callback
 * turns a JSON goods item into a prefilled PublishFragment and selects the publish tab, so the
 * listener's publish branch decides what appears.
 */
package com.sytalor.www.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.sytalor.www.R;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.common.entity.GoodsPublishInfo;
import com.sytalor.www.concerned.ConcernedFragment;
import com.sytalor.www.discover.DiscoverFragment;
import com.sytalor.www.mine.MineFragment;
import com.sytalor.www.mine.personal.MyBaseInfoFragment;
import com.sytalor.www.network.entity.GoodsAdItem;
import com.sytalor.www.publish.PublishFragment;
import com.telravio.android.superapp.widget.BaseActivity;

public class HomeActivity extends BaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    private BottomNavigationView bottomNavigationView;

    /**
     * Shown in place of the publish tab while shop info is incomplete; its callback is attached
     * only once, when it is first created.
     */
    private MyBaseInfoFragment myBaseInfoFragment;

    //退出当前窗口，返回到桌面
    @Override
    public void onBackPressed() {
        // Starts the home screen instead of calling super, so this activity is not finished and
        // stays behind the launcher.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    public void onBindViews(Bundle savedInstanceState) {
        bottomNavigationView = findViewById(R.id.bottomNavigationView_HomeActivity);
        // A null tint list leaves the menu icons in their own drawable colors instead of tinting
        // them.
        bottomNavigationView.setItemIconTintList(null);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
        // The listener is attached first, so selecting the first item here runs
        // onNavigationItemSelected and shows that tab's fragment at start.
        bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(0).getItemId());
    }

    /**
     * Each is null until its tab is first selected; publishFragment is also replaced by the
     * discover callback.
     */
    private ConcernedFragment concernedFragment;
    private DiscoverFragment discoverFragment;
    private PublishFragment publishFragment;
    private MineFragment mineFragment;

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.concerned_home_activity_bottom:
                if (concernedFragment == null) {
                    concernedFragment = new ConcernedFragment();
                }
                // replace removes whatever fragment the container holds; commitAllowingStateLoss
                // lets the commit go ahead even after the activity's state has been saved, though
                // the change may then not be restored.
                getSupportFragmentManager().beginTransaction().replace(R.id.fmc_HomeActivity, concernedFragment).commitAllowingStateLoss();
                break;
            case R.id.publish_goods_home_activity_bottom:
                if (UserCacheInfo.shopInfoIsFull()) {
                    if (publishFragment == null) {
                        publishFragment = new PublishFragment();
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.fmc_HomeActivity, publishFragment).commitAllowingStateLoss();
                } else {
                    if (myBaseInfoFragment == null) {
                        myBaseInfoFragment = new MyBaseInfoFragment();
                        // runOnUiThread moves the transaction to the main thread. A
                        // publishFragment already cached, including one prefilled by the discover
                        // callback, is reused.
                        myBaseInfoFragment.setCallback(() -> runOnUiThread(() -> {
                            if (publishFragment == null) {
                                publishFragment = new PublishFragment();
                            }
                            getSupportFragmentManager().beginTransaction().replace(R.id.fmc_HomeActivity, publishFragment).commitAllowingStateLoss();
                        }));
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.fmc_HomeActivity, myBaseInfoFragment).commitAllowingStateLoss();
                }
                break;
            case R.id.discover_home_activity_bottom:
                if (discoverFragment == null) {
                    discoverFragment = new DiscoverFragment();
                    discoverFragment.onDiscoverFragmentCallback = data -> runOnUiThread(() -> {
                        Log.d(TAG, "onNavigationItemSelected: discover_home_activity_bottom: " + data);
                        Gson gson = new Gson();
                        GoodsAdItem goodsAdItem = gson.fromJson(data, GoodsAdItem.class);

                        // A new PublishFragment replaces any cached one on each call, so the
                        // publish form starts from this item's fields with isForward set.
                        publishFragment = new PublishFragment();
                        publishFragment.goodsPublishInfo = new GoodsPublishInfo();

                        publishFragment.goodsPublishInfo.isForward = true;
                        publishFragment.goodsPublishInfo.goodsClass2 = goodsAdItem.contentType;
                        publishFragment.goodsPublishInfo.goodsDescription = goodsAdItem.content;
                        publishFragment.goodsPublishInfo.goodsCurtPrice = goodsAdItem.curtPrice;
                        publishFragment.goodsPublishInfo.goodsOrigPrice = goodsAdItem.origPrice;
                        publishFragment.goodsPublishInfo.addressSendFromCity = goodsAdItem.region;
                        publishFragment.goodsPublishInfo.goodsNumber = goodsAdItem.shopCode;

                        // resIdArray is a semicolon-separated list, so "a;b" gives two images of
                        // type 0. split drops trailing empty parts; an item without images has none.
                        String[] resArray = goodsAdItem.resIdArray == null ? new String[0] : goodsAdItem.resIdArray.split(";");
                        // Clearing first leaves only this item's entries in the list.
                        publishFragment.goodsPublishInfo.goodsImgList.clear();
                        for (String res : resArray) {
                            if (res.isEmpty()) continue;
                            GoodsPublishInfo.ImageInfo imageInfo = new GoodsPublishInfo.ImageInfo();
                            imageInfo.type = GoodsPublishInfo.ImageInfo.TYPE_IMG;
                            imageInfo.resID = res;
                            publishFragment.goodsPublishInfo.goodsImgList.add(imageInfo);
                        }
                        // One TYPE_ADD entry always goes last, so "a;b" yields three entries:
                        // image a, image b, add. An item without images yields the add entry
                        // alone.
                        GoodsPublishInfo.ImageInfo imageInfo = new GoodsPublishInfo.ImageInfo();
                        imageInfo.type = GoodsPublishInfo.ImageInfo.TYPE_ADD;
                        publishFragment.goodsPublishInfo.goodsImgList.add(imageInfo);


                        // Selecting the publish tab runs the listener's publish branch, which
                        // shows this prefilled fragment, or MyBaseInfoFragment first while shop
                        // info is incomplete.
                        bottomNavigationView.setSelectedItemId(R.id.publish_goods_home_activity_bottom);
                    });
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.fmc_HomeActivity, discoverFragment).commitAllowingStateLoss();
                break;
            case R.id.mine_home_activity_bottom:
                if (mineFragment == null) {
                    mineFragment = new MineFragment();
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.fmc_HomeActivity, mineFragment).commitAllowingStateLoss();
                break;
            default:
                // Returning false leaves an unknown item unselected and the current fragment in
                // place.
                return false;
        }
        return true;
    }

    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_home;
    }
}
