/*
 * Shows one shop's or factory's goods list for the ad item handed over as JSON under AD_ITEM,
 * paged 20 at a time, with an optional goods-name filter. The static shopType picks both the
 * content endpoint and which follow list is checked; the opener sets it, onCreate stores it in the
 * intent and onResume reads it back. A pull to refresh or load more calls loadContentList, whose
 * callback hands the page to handleLoadContentListForSellerOrWholesaler on the main thread. That
 * method fills the adapter and then requests the user's followed shops or factories to flag
 * followed items. Outside the type-error case, only those follow-list callbacks stop the refresh
 * or load-more animation and update the empty view, so each load runs two requests in a row.
 */
package com.sytalor.www.discover.profile.shop;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.sytalor.www.R;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.common.activity.SingleLineEditActivity;
import com.sytalor.www.common.dialog.LoginInvalidWarningDialog;
import com.sytalor.www.network.account.GetAllContentForShopOrFactoryTask;
import com.sytalor.www.network.entity.FocusedFactoryItem;
import com.sytalor.www.network.entity.FocusedShopItem;
import com.sytalor.www.network.entity.GoodsAdItem;
import com.sytalor.www.network.focus.GetAllFocusedFactoryTask;
import com.sytalor.www.network.focus.GetAllFocusedShopTask;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.view.TrbActionBarView;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.android.superapp.widget.TrbToast;
import com.telravio.javax.collection.CollectionUtils;
import com.telravio.javax.string.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ShopProfileActivity extends BaseActivity
{
    /**
     * Intent extra key whose value is a GoodsAdItem serialized as JSON; onCreate parses it with
     * Gson and closes the screen when the result is null.
     */
    public static final String AD_ITEM = "AD_ITEM";

    /**
     * Shared by every instance of this screen and set by the caller before launch; only
     * SHOP_TYPE_WHOLESALER and SHOP_TYPE_SELLER load anything, and the default 0 ends each load in
     * the type-error toast.
     */
    public static int shopType = 0;

    /**
     * Page size sent as the request's limit; the next offset grows by the number of items actually
     * returned, not by this value.
     */
    private static final int limitForShop = 20;

    /**
     * Binds the views and wires the pull gestures: a refresh always asks for offset 0 and replaces
     * the list, while a load-more asks from startForShop and appends. onCreate uses
     * trbActionBarView and smartRefreshLayout, so they must be bound by the time super.onCreate
     * returns.
     */
    @Override
    public void onBindViews(Bundle savedInstanceState)
    {
        trbActionBarView = findViewById(R.id.trbActionBarView_ShopProfileActivity);
        goodsNameView = findViewById(R.id.goodsName_TextView_ShopProfileActivity);
        smartRefreshLayout = findViewById(R.id.smartRefreshLayout_ShopProfileActivity);
        recyclerView = findViewById(R.id.recyclerView_ShopProfileActivity);
        emptyView = findViewById(R.id.empty_TextView_ShopProfileActivity);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        recyclerViewAdapter = new ShopProfileCellAdapter();
        recyclerView.setAdapter(recyclerViewAdapter);

        // With auto load-more off, a new page is requested only when the user pulls up, not on
        // merely reaching the bottom.
        smartRefreshLayout.setEnableAutoLoadMore(false);
        // startForShop is read when the gesture fires, so it is the offset left by the last
        // finished load.
        smartRefreshLayout.setOnLoadMoreListener(refreshLayout -> loadContentList(startForShop, true));
        smartRefreshLayout.setOnRefreshListener(refreshLayout -> loadContentList(0, false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Leaves before anything is shown or loaded, so the rest of the screen may assume an
        // intent and an ad item.
        if (intent == null)
        {
            finish();
            return;
        }

        String goodsAdString = intent.getStringExtra(AD_ITEM);
        // A missing extra parses to null and closes the screen just like an absent intent.
        goodsAdItem = new Gson().fromJson(goodsAdString, GoodsAdItem.class);
        if (goodsAdItem == null)
        {
            finish();
            return;
        }

        trbActionBarView.getTitleView().setText(goodsAdItem.userName);
        // The type set by the opener is kept with this screen's intent, so a recreated screen, or
        // one uncovered after another profile closed, gets it back in onResume.
        if (savedInstanceState == null)
        {
            intent.putExtra("SHOP_TYPE", shopType);
        }

        // Starts the first page: the refresh listener runs loadContentList(0, false).
        smartRefreshLayout.autoRefresh();
    }

    /**
     * Another profile screen opened on top may have overwritten the shared static, so this screen
     * puts its own stored type back. If the extra is absent, the current static value is kept as
     * the default.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        shopType = getIntent().getIntExtra("SHOP_TYPE", shopType);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cleared so a later launch without a type set gets the type-error toast and no stale
        // endpoint; a screen still open takes its own type back when it resumes.
        shopType = 0;

    }

    @Override
    protected int onBindContentViewID()
    {
        return R.layout.activity_shop_profile;
    }

    /**
     * Opens the single-line editor for a goods name; the answer comes back in onActivityResult
     * under request code 3000, with the -3000 passed here as VIEW_RESULT_CODE as the expected
     * result code.
     */
    public void showEnterGoodsNameView_OnClick_ShopProfileActivity(View buttonView)
    {
        Intent intent = new Intent(App.instance, SingleLineEditActivity.class);
        intent.putExtra("VIEW_TITLE", getString(R.string.goods_name));
        intent.putExtra("VIEW_HINT", getString(R.string.pls_enter_goods_name));
        intent.putExtra("VIEW_RESULT_CODE", -3000);
        startActivityForResult(intent, 3000);
    }

    /**
     * Acts only on request 3000 with result -3000 and non-null data, and every result, matched or
     * not, still goes to super. This callback already runs on the main thread, so runOnUiThread
     * performs the update at once.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (data == null)
        {
            super.onActivityResult(requestCode, resultCode, null);
            return;
        }

        if (requestCode == 3000 && resultCode == -3000)
        {
            String goodsName = data.getStringExtra("VIEW_CONTENT");
            runOnUiThread(() -> handleGoodsNameUpdate(goodsName));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the hint text when the name is empty but still stores the raw value as the filter, so
     * an empty entry clears the search. autoRefresh then reloads from offset 0 with the new
     * filter.
     */
    private void handleGoodsNameUpdate(String goodsName)
    {
        goodsNameView.setText(StringUtils.isEmpty(goodsName) ? getString(R.string.pls_enter_goods_name) : goodsName);
        searchGoodsName = goodsName;

        smartRefreshLayout.autoRefresh();
    }

    /**
     * Builds and posts one page request from offset start. The task field doubles as a busy flag:
     * while a request is in flight any further call returns at once, and only
     * handleLoadContentListForSellerOrWholesaler clears it. Both network outcomes end there on the
     * main thread, a failure with a null list.
     */
    private void loadContentList(int start, final boolean isAppendToList)
    {
        if (getAllContentForShopOrFactoryTask != null)
        {
            return;
        }

        String url;
        // Wholesaler maps to the factory endpoint and seller to the shop endpoint; any other value
        // stops both animations here, since no follow-list request will run to stop them.
        if (shopType == GoodsAdItem.SHOP_TYPE_WHOLESALER)
        {
            url = NetworkApiUrlSet.getAllContentForFactory;
        } else if (shopType == GoodsAdItem.SHOP_TYPE_SELLER)
        {
            url = NetworkApiUrlSet.getAllContentForShop;
        } else
        {
            TrbToast.show("类型错误");
            smartRefreshLayout.finishRefresh();
            smartRefreshLayout.finishLoadMore();
            return;
        }


        getAllContentForShopOrFactoryTask = new GetAllContentForShopOrFactoryTask();
        getAllContentForShopOrFactoryTask.inputParams.token = UserCacheInfo.get("userToken");
        getAllContentForShopOrFactoryTask.inputParams.userID = UserCacheInfo.get("userID");
        // Content is fetched for the ad item's user, while the token and id of the signed-in user
        // come from the cache.
        getAllContentForShopOrFactoryTask.inputParams.userIdFocus = goodsAdItem.userId;
        getAllContentForShopOrFactoryTask.inputParams.goodsName = searchGoodsName;
        // Offset and limit go out as strings; after two full pages a load-more sends start 40 and
        // limit 20.
        getAllContentForShopOrFactoryTask.inputParams.start = start + "";
        getAllContentForShopOrFactoryTask.inputParams.limit = limitForShop + "";
        getAllContentForShopOrFactoryTask.url = url;

        getAllContentForShopOrFactoryTask.post(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                runOnUiThread(() -> handleLoadContentListForSellerOrWholesaler(isAppendToList, null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // A body that can't be read or parsed is handled like a failure.
                GetAllContentForShopOrFactoryTask.OutputParams outputParams = null;
                try
                {
                    String json = TrbHttpResponseParser.parseWithUTF8(response);

                    Log.d(TAG, "GetAllContentForShopOrFactoryTask: onResponse: " + json);
                    Gson gson = new Gson();
                    outputParams = gson.fromJson(json, GetAllContentForShopOrFactoryTask.OutputParams.class);
                } catch (Exception e)
                {
                    Log.e(TAG, "GetAllContentForShopOrFactoryTask: onResponse: ", e);
                }

                List<GoodsAdItem> goodsAdItemList = null;
                // Only a 200 code with a data object yields a list; any other code, including 401,
                // reaches the handler as null, which it treats as no new items.
                if (outputParams != null && outputParams.code == 200 && outputParams.data != null)
                {
                    goodsAdItemList = outputParams.data.array;
                }

                // The adapter's list is changed on the main thread, where the views read it.
                final List<GoodsAdItem> finalGoodsAdItemList = goodsAdItemList;
                runOnUiThread(() -> handleLoadContentListForSellerOrWholesaler(isAppendToList, finalGoodsAdItemList));
            }
        });
    }

    /**
     * Runs on the main thread once per page result, successful or not.
     */
    private void handleLoadContentListForSellerOrWholesaler(boolean isAppendToList, final List<GoodsAdItem> goodsAdItemList)
    {
        // Clearing the busy flag first lets the next pull start a new request even when this
        // result failed or was empty.
        getAllContentForShopOrFactoryTask = null;

        // A refresh empties the list even when the request failed and the new list is null, so a
        // failed refresh leaves nothing shown and the next load-more starts from the first page.
        if (!isAppendToList)
        {
            recyclerViewAdapter.dataList.clear();
            startForShop = 0;
        }

        if (goodsAdItemList != null)
        {
            recyclerViewAdapter.dataList.addAll(goodsAdItemList);
            if (isAppendToList)
            {
                // Offset for the next load-more page. A refresh that returns 20 items sets it to
                // 20, and a following page of 20 raises it to 40. A null load-more list, from a
                // failure or a non-200 code, leaves the offset unchanged.
                startForShop += goodsAdItemList.size();
            } else
            {
                startForShop = goodsAdItemList.size();
            }
        }

        // Every item in the list, earlier pages included, is tagged with the current type.
        for (int i = 0; i < recyclerViewAdapter.dataList.size(); i++)
        {
            recyclerViewAdapter.dataList.get(i).shopType = shopType;
        }
        // The views are told of the changed list at once, on the main thread that changed it.
        recyclerViewAdapter.notifyDataSetChanged();

        // The callbacks hand this method to the main thread; the toast is posted after it.
        App.handler.post(() -> {
            // Shown only for a load-more that returned null or no items; a refresh with nothing to
            // show gets the empty view instead, which the follow-list response sets.
            if (CollectionUtils.isEmpty(goodsAdItemList) && isAppendToList)
            {
                TrbToast.show("已经没有更多内容了");
            }
        });

        // Mark items the user already follows
        if (shopType == GoodsAdItem.SHOP_TYPE_SELLER)
        {
            loadAllFocusedShop();
        } else if (shopType == GoodsAdItem.SHOP_TYPE_WHOLESALER)
        {
            loadAllFocusedFactory();
        }
    }

    /**
     * Parsed from AD_ITEM in onCreate and set whenever the screen stays open; its userId selects
     * whose content is loaded.
     */
    private GoodsAdItem goodsAdItem;

    /**
     * Goods-name filter sent with each page request; null until the user enters a name.
     */
    private String searchGoodsName;
    /**
     * Offset for the next load-more; each refresh resets it to 0 and then sets it from the result.
     */
    private int startForShop = 0;

    /**
     * Non-null while a content request is in flight, which keeps a second one from starting.
     */
    private GetAllContentForShopOrFactoryTask getAllContentForShopOrFactoryTask;
    /**
     * Busy flags for the two follow-list requests; each is set before posting and cleared in every
     * callback path, so one request of each kind runs at a time.
     */
    private GetAllFocusedFactoryTask getAllFocusedFactoryTask;
    private GetAllFocusedShopTask getAllFocusedShopTask;

    private TrbActionBarView trbActionBarView;
    private TextView goodsNameView;
    private RecyclerView recyclerView;
    private SmartRefreshLayout smartRefreshLayout;
    private TextView emptyView;

    private ShopProfileCellAdapter recyclerViewAdapter;

    /**
     * Fetches the user's followed shops and flags matching list items, then on the main thread
     * redraws the list, stops both animations and shows the empty view when the list is empty. The
     * synchronized check on the task field drops a call while a request is still in flight.
     */
    private synchronized void loadAllFocusedShop()
    {
        if (getAllFocusedShopTask != null)
        {
            return;
        }
        getAllFocusedShopTask = new GetAllFocusedShopTask();
        getAllFocusedShopTask.inputParams.token = UserCacheInfo.get("userToken");
        getAllFocusedShopTask.inputParams.userID = UserCacheInfo.get("userID");
        getAllFocusedShopTask.post(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                // A failed request still stops both animations; items stay unflagged and the empty
                // view keeps its last state.
                App.handler.post(() -> {
                    recyclerViewAdapter.notifyDataSetChanged();
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                });

                getAllFocusedShopTask = null;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                GetAllFocusedShopTask.OutputParams outputParams = null;
                try
                {
                    String json = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.v(TAG, "loadAllFocusedShop: onResponse: " + json);

                    Gson gson = new Gson();
                    outputParams = gson.fromJson(json, GetAllFocusedShopTask.OutputParams.class);
                } catch (Exception e)
                {
                    Log.e(TAG, "loadAllFocusedShop: onResponse: ", e);
                }
                List<FocusedShopItem> focusedShopItems = null;
                if (outputParams != null && outputParams.code == 200 && outputParams.data != null)
                {
                    focusedShopItems = outputParams.data.array;
                }

                // A 401 code shows the login-invalid dialog and stops the animations without
                // flagging items or touching the empty view.
                if (outputParams != null && outputParams.code == 401)
                {
                    App.handler.post(() -> {
                        LoginInvalidWarningDialog.show(ShopProfileActivity.this);
                        recyclerViewAdapter.notifyDataSetChanged();
                        smartRefreshLayout.finishRefresh();
                        smartRefreshLayout.finishLoadMore();
                    });
                    getAllFocusedShopTask = null;
                    return;
                }

                // Each followed entry is compared with every list item by user id, and a match
                // sets focused to true; nothing here sets it back to false. With 5 followed shops
                // and 20 items that is 100 comparisons.
                if (focusedShopItems != null && !recyclerViewAdapter.dataList.isEmpty())
                {
                    for (int i = 0; i < focusedShopItems.size(); i++)
                    {
                        FocusedShopItem focusedShopItem = focusedShopItems.get(i);
                        for (GoodsAdItem adItem : recyclerViewAdapter.dataList)
                        {
                            if (Objects.equals(focusedShopItem.userID, adItem.userId))
                            {
                                adItem.focused = true;
                            }
                        }
                    }
                }

                // Redrawing and the empty-view check run on the main thread after the flags are
                // set, so both reflect the flagged list.
                App.handler.post(() -> {
                    recyclerViewAdapter.notifyDataSetChanged();
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                    emptyView.setVisibility(recyclerViewAdapter.dataList.isEmpty() ? View.VISIBLE : View.GONE);
                });

                getAllFocusedShopTask = null;

                // Logs each item's flag after the update, still on the network callback thread.
                for (GoodsAdItem adItem : recyclerViewAdapter.dataList)
                {
                    Log.d(TAG, "onResponse: adItem.focused=" + adItem.focused);
                }
            }
        });
    }

    /**
     * Follows the same steps as loadAllFocusedShop for followed factories, using its own busy
     * flag, so a factory request is not blocked by a shop request in flight.
     */
    private synchronized void loadAllFocusedFactory()
    {
        if (getAllFocusedFactoryTask != null)
        {
            return;
        }
        getAllFocusedFactoryTask = new GetAllFocusedFactoryTask();
        getAllFocusedFactoryTask.inputParams.token = UserCacheInfo.get("userToken");
        getAllFocusedFactoryTask.inputParams.userID = UserCacheInfo.get("userID");
        getAllFocusedFactoryTask.post(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                // On failure the animations stop and the list is redrawn unflagged, with the empty
                // view left unchanged.
                App.handler.post(() -> {
                    recyclerViewAdapter.notifyDataSetChanged();
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                });

                getAllFocusedFactoryTask = null;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                GetAllFocusedFactoryTask.OutputParams outputParams = null;
                try
                {
                    String json = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.v(TAG, "loadAllFocusedFactory: onResponse: " + json);

                    Gson gson = new Gson();
                    outputParams = gson.fromJson(json, GetAllFocusedFactoryTask.OutputParams.class);
                } catch (Exception e)
                {
                    Log.e(TAG, "loadAllFocusedFactory: onResponse: ", e);
                }
                List<FocusedFactoryItem> focusedFactoryItems = null;
                if (outputParams != null && outputParams.code == 200 && outputParams.data != null)
                {
                    focusedFactoryItems = outputParams.data.array;
                }

                // A 401 code shows the login-invalid dialog and stops the animations, leaving
                // flags and the empty view as they were.
                if (outputParams != null && outputParams.code == 401)
                {
                    App.handler.post(() -> {
                        LoginInvalidWarningDialog.show(ShopProfileActivity.this);
                        recyclerViewAdapter.notifyDataSetChanged();
                        smartRefreshLayout.finishRefresh();
                        smartRefreshLayout.finishLoadMore();
                    });
                    getAllFocusedFactoryTask = null;
                    return;
                }

                // Matches each followed factory against every list item by user id and only ever
                // sets focused to true.
                if (focusedFactoryItems != null && !recyclerViewAdapter.dataList.isEmpty())
                {
                    for (int i = 0; i < focusedFactoryItems.size(); i++)
                    {
                        FocusedFactoryItem focusedFactoryItem = focusedFactoryItems.get(i);
                        for (GoodsAdItem adItem : recyclerViewAdapter.dataList)
                        {
                            if (Objects.equals(focusedFactoryItem.userID, adItem.userId))
                            {
                                adItem.focused = true;
                            }
                        }
                    }
                }

                // Redraw, animation stop and empty-view update happen together on the main thread
                // once matching is done.
                App.handler.post(() -> {
                    recyclerViewAdapter.notifyDataSetChanged();
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                    emptyView.setVisibility(recyclerViewAdapter.dataList.isEmpty() ? View.VISIBLE : View.GONE);
                });
                getAllFocusedFactoryTask = null;

                for (GoodsAdItem adItem : recyclerViewAdapter.dataList)
                {
                    Log.d(TAG, "onResponse: adItem.focused=" + adItem.focused);
                }
            }
        });
    }
}
