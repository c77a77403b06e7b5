/*
 * Lists the signed-in user's goods ads in pages of 20. The endpoint follows the shop type parsed
 * from the cached "userType", and an optional goods name filters the list. onCreate parses the
 * type and calls autoRefresh; the refresh listener loads from offset 0 and the load-more listener
 * from startForShop, both through loadContentList. That method's callback parses the JSON reply,
 * and handleLoadContentListForSellerOrWholesaler updates the adapter list on App.handler. The
 * goods name comes back from SingleLineEditActivity, and a pending task blocks any new request.
 */
package com.sytalor.www.mine.shop;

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
import com.sytalor.www.network.account.GetAllContentForShopOrFactoryTask;
import com.sytalor.www.network.entity.GoodsAdItem;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.view.TrbActionBarView;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.android.superapp.widget.TrbToast;
import com.telravio.javax.collection.CollectionUtils;
import com.telravio.javax.string.StringUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MyShopActivity
        extends BaseActivity {
    
    public static final String AD_ITEM = "AD_ITEM";
    
    private TrbActionBarView trbActionBarView;
    private TextView goodsNameView;
    private SmartRefreshLayout smartRefreshLayout;
    private RecyclerView recyclerView;
    private TextView emptyView;
    
    /**
     * Holds the parsed "userType"; it is 0 until onCreate sets it, and a value matching neither
     * shop type constant stops loadContentList with an error.
     */
    public int shopType = 0;
    
    private MyShopProfileCellAdapter recyclerViewAdapter;
    
    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_my_shop;
    }
    
    @Override
    public void onBindViews(Bundle savedInstanceState) {
        trbActionBarView = findViewById(R.id.trbActionBarView_MyShopActivity);
        goodsNameView = findViewById(R.id.goodsName_TextView_MyShopActivity);
        smartRefreshLayout = findViewById(R.id.smartRefreshLayout_MyShopActivity);
        recyclerView = findViewById(R.id.recyclerView_MyShopActivity);
        emptyView = findViewById(R.id.empty_TextView_MyShopActivity);
        
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(this);
        verticalLayoutManager.setOrientation(RecyclerView.VERTICAL);
        
        recyclerView.setLayoutManager(verticalLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerViewAdapter = new MyShopProfileCellAdapter();
        recyclerView.setAdapter(recyclerViewAdapter);
        String userName = UserCacheInfo.get("userName");
        // A null or empty cached user name leaves the title blank.
        trbActionBarView.getTitleView().setText(StringUtils.isEmpty(userName) ? "" : userName);
        
        // 不自动加载更多
        smartRefreshLayout.setEnableAutoLoadMore(false);
        // 支持 加载更多的上拉回调
        smartRefreshLayout.setOnLoadMoreListener(refreshLayout -> loadContentList(startForShop, true));
        // 支持 刷新的下拉回调
        smartRefreshLayout.setOnRefreshListener(refreshLayout -> loadContentList(0, false));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // emptyView, recyclerView and smartRefreshLayout are used right after super.onCreate, so
        // the views must be bound by then.
        super.onCreate(savedInstanceState);
        String userType = UserCacheInfo.get("userType");
        // With no cached type the empty view replaces the list and no load starts.
        if (StringUtils.isEmpty(userType)) {
            TrbToast.show("用户身份错误");
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            return;
        }
        // A non-empty type that is not a decimal integer makes parseInt throw
        // NumberFormatException.
        shopType = Integer.parseInt(userType);
        // Starts the refresh animation, which fires the refresh listener and so loads the first
        // page.
        smartRefreshLayout.autoRefresh();
    }
    
    
    public void showEnterGoodsNameView_OnClick_MyShopActivity(View view) {
        Intent intent = new Intent(App.instance, SingleLineEditActivity.class);
        intent.putExtra("VIEW_TITLE", getString(R.string.goods_name));
        intent.putExtra("VIEW_HINT", getString(R.string.pls_enter_goods_name));
        // onActivityResult accepts the result only when request 3000 comes back with -3000, the
        // code handed to the editor here.
        intent.putExtra("VIEW_RESULT_CODE", -3000);
        startActivityForResult(intent, 3000);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without result data there is no goods name to read, so only the base class handles the
        // result.
        if (data == null) {
            super.onActivityResult(requestCode, resultCode, null);
            return;
        }
        if (requestCode == 3000 && resultCode == -3000) {
            // A missing extra gives null, which shows the goods-name prompt and clears the filter.
            String content = data.getStringExtra("VIEW_CONTENT");
            runOnUiThread(() -> handleGoodsNameUpdate(content));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void handleGoodsNameUpdate(String goodsName) {
        goodsNameView.setText(StringUtils.isEmpty(goodsName) ? getString(R.string.pls_enter_goods_name) : goodsName);
        // The name, empty or null included, is sent as the goodsName filter on every later
        // request.
        searchGoodsName = goodsName;
        // Refreshing reloads from offset 0 so the list matches the new filter.
        smartRefreshLayout.autoRefresh();
    }
    
    /**
     * Non-null while a content request is pending; loadContentList ignores calls until it is
     * cleared.
     */
    private GetAllContentForShopOrFactoryTask getAllContentForShopOrFactoryTask;
    
    private String searchGoodsName;
    
    /**
     * Offset for the next load-more: the number of items loaded since the last refresh.
     */
    private int startForShop = 0;
    
    private static final int limitForShop = 20;
    
    private void loadContentList(int start, boolean append) {
        // A pull or load-more made while a request is pending is dropped here.
        if (getAllContentForShopOrFactoryTask != null) {
            return;
        }
    
        String url = "";
        // Wholesalers load the factory content list and sellers the shop list; any other type
        // shows the error state instead.
        if (shopType == GoodsAdItem.SHOP_TYPE_WHOLESALER) {
            url = NetworkApiUrlSet.getAllContentForFactory;
        } else if (shopType == GoodsAdItem.SHOP_TYPE_SELLER) {
            url = NetworkApiUrlSet.getAllContentForShop;
        } else {
            TrbToast.show("用户身份错误");
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            return;
        }
        getAllContentForShopOrFactoryTask = new GetAllContentForShopOrFactoryTask();
        getAllContentForShopOrFactoryTask.inputParams.token = UserCacheInfo.get("userToken");
        getAllContentForShopOrFactoryTask.inputParams.userID = UserCacheInfo.get("userID");
        // userIdFocus gets the same cached ID as userID.
        getAllContentForShopOrFactoryTask.inputParams.userIdFocus = UserCacheInfo.get("userID");
        getAllContentForShopOrFactoryTask.inputParams.goodsName = searchGoodsName;
        // After a refresh of 20 items and one load-more of 20, start is "40" and limit stays "20".
        getAllContentForShopOrFactoryTask.inputParams.start = String.valueOf(start);
        getAllContentForShopOrFactoryTask.inputParams.limit = String.valueOf(limitForShop);
        getAllContentForShopOrFactoryTask.url = url; // 设置url
        getAllContentForShopOrFactoryTask.post(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is passed on as a null list, the same as an unreadable or
                // rejected reply.
                handleLoadContentListForSellerOrWholesaler(append, null);
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                GetAllContentForShopOrFactoryTask.OutputParams outputParams = null;
                try {
                    // Any reading or JSON parsing exception is logged and leaves outputParams
                    // null.
                    String content = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.d(TAG, "onResponse: " + content);
                    Gson gson = new Gson();
                    outputParams = gson.fromJson(content, GetAllContentForShopOrFactoryTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(TAG, "onResponse: ", e);
                }
                List<GoodsAdItem> dataList = null;
                // Only code 200 with a data object yields items; any other reply, or one that
                // can't be read, leaves dataList null.
                if (outputParams != null && outputParams.code == 200 && outputParams.data != null) {
                    dataList = outputParams.data.array;
                }
                handleLoadContentListForSellerOrWholesaler(append, dataList);
            }
        });
    }
    
    private void handleLoadContentListForSellerOrWholesaler(boolean append, List<GoodsAdItem> dataList) {
        // Cleared before the UI update is posted, so the next load can start at once.
        getAllContentForShopOrFactoryTask = null;
        // This runs on the network callback thread, so the list, which the views read, and the
        // view work are changed on App.handler. Both finish calls run because this method serves
        // refresh and load-more alike.
        App.handler.post(() -> {
            // A refresh empties the list even when the request failed, so a failed refresh shows
            // no items and the next load-more starts from the first page.
            if (!append) {
                recyclerViewAdapter.dataList.clear();
                startForShop = 0;
            }

            if (dataList != null) {
                recyclerViewAdapter.dataList.addAll(dataList);
                if (append) {
                    // Load-more advances by the page size received: offset 20 plus a page of 7
                    // gives 27.
                    startForShop += dataList.size();
                } else {
                    startForShop = dataList.size(); // 刷新后重置start
                }
            }
            // 为所有数据设置本用户的店铺类型
            for (int i = 0; i < recyclerViewAdapter.dataList.size(); i++) {
                // Every item in the list is stamped again, not only the page just added.
                recyclerViewAdapter.dataList.get(i).shopType = shopType;
            }
            recyclerViewAdapter.notifyDataSetChanged();
            smartRefreshLayout.finishRefresh();
            smartRefreshLayout.finishLoadMore();
            // Shown after a load-more that got no items, which includes a failed one since failure
            // passes null; an empty refresh shows nothing.
            if (CollectionUtils.isEmpty(dataList) && append) {
                TrbToast.show("已经没有更多内容了");
            }
        });
    }
    
}
