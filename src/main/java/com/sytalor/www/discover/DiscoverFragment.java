/*
 * Lists goods adverts from either wholesalers or sellers, filtered by goods name, classification
 * and shipping city, with pull-to-refresh and pull-only load-more paging. The filter views open
 * picker screens, and their results come back through onActivityResult into handlers that store
 * the filter and call reload, which restarts from offset 0. loadContentList keeps one content
 * request in flight. Its handler replaces or extends the adapter's list on the main thread, moves
 * the paging offset startForShop and chains a lookup of the user's followed shops or factories.
 * That lookup marks followed adverts, finishes the refresh and load-more indicators and shows or
 * hides the empty view.
 */
package com.sytalor.www.discover;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.sytalor.www.R;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.common.activity.GoodsClassificationSelectorActivity;
import com.sytalor.www.common.activity.LocationSelectorActivity;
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
import com.telravio.android.superapp.widget.BaseFragment;
import com.telravio.android.superapp.widget.TrbToast;
import com.telravio.javax.collection.CollectionUtils;
import com.telravio.javax.string.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DiscoverFragment extends BaseFragment {
    private TextView goodsNameTextView;
    private ImageView clearGoodsNameView;

    private TextView goodsClassificationTextView;
    private ImageView clearGoodsClassView;

    private TextView shippingAddressTextView;
    private ImageView clearShippingAddressView;

    private RadioButton wholesalerRadio;
    private RadioButton sellerRadio;

    private SmartRefreshLayout smartRefreshLayout;
    private RecyclerView recyclerView;

    private TextView emptyView;

    private GoodsAdDisplayCellAdapter recyclerViewAdapter;

    /**
     * The content request in flight, or null. It is read and set under this fragment's monitor in
     * loadContentList and cleared when its result is handled.
     */
    private GetAllContentForShopOrFactoryTask getAllContentForShopOrFactoryTask;
    /**
     * The follow-list requests in flight, or null. While one is set, a further lookup of the same
     * kind returns at once.
     */
    private GetAllFocusedShopTask getAllFocusedShopTask;
    private GetAllFocusedFactoryTask getAllFocusedFactoryTask;

    private String goodsClass2;
    private String goodsName;
    private String shippingAddress;
    /**
     * Offset sent as start by the next load-more. It equals the items held after the last refresh
     * plus those from each appended page.
     */
    private int startForShop;
    /**
     * Page size sent as limit with every content request.
     */
    private final static int limitForShop = 20;

    /**
     * Set by the host. The adapter callback at the end of onBindViews calls it without a null
     * check, so it has to be set before a row forwards goods info.
     */
    public OnDiscoverFragmentCallback onDiscoverFragmentCallback;

    @Override
    public int onBindLayoutViewId() {
        return R.layout.fragment_discover;
    }

    @Override
    public void onBindViews(Bundle savedInstanceState) {
        this.goodsNameTextView = findViewById(R.id.goodsName_TextView_DiscoverFragment);
        this.clearGoodsNameView = findViewById(R.id.clearGoodsName_ImageView_DiscoverFragment);

        this.goodsClassificationTextView = findViewById(R.id.goodsClassification_TextView_DiscoverFragment);
        this.clearGoodsClassView = findViewById(R.id.clearGoodsClass_ImageView_DiscoverFragment);

        this.shippingAddressTextView = findViewById(R.id.shippingAddress_TextView_DiscoverFragment);
        this.clearShippingAddressView = findViewById(R.id.clearShippingAddress_ImageView_DiscoverFragment);

        this.smartRefreshLayout = findViewById(R.id.smartRefreshLayout_DiscoverFragment);
        this.recyclerView = findViewById(R.id.recyclerView_DiscoverFragment);
        this.emptyView = findViewById(R.id.empty_TextView_DiscoverFragment);

        this.wholesalerRadio = findViewById(R.id.wholesaler_RadioButton_DiscoverFragment);
        this.sellerRadio = findViewById(R.id.seller_RadioButton_DiscoverFragment);

        // No filter is set at start, so all three clear buttons begin hidden. Each update handler
        // below shows its button once a value is chosen.
        this.clearGoodsNameView.setVisibility(View.GONE);
        this.clearGoodsClassView.setVisibility(View.GONE);
        this.clearShippingAddressView.setVisibility(View.GONE);

        // Each clear button nulls its filter, puts the placeholder text back, hides itself and
        // reloads, so the next request goes out without that filter.
        this.clearGoodsNameView.setOnClickListener(v -> {
            this.goodsName = null;
            this.goodsNameTextView.setText("请输入商品名称");
            this.clearGoodsNameView.setVisibility(View.GONE);
            this.reload();
        });

        this.clearGoodsClassView.setOnClickListener(v -> {
            this.goodsClass2 = null;
            this.goodsClassificationTextView.setText("商品分类");
            this.clearGoodsClassView.setVisibility(View.GONE);
            this.reload();
        });

        this.clearShippingAddressView.setOnClickListener(v -> {
            this.shippingAddress = null;
            this.shippingAddressTextView.setText("发货地址");
            this.clearShippingAddressView.setVisibility(View.GONE);
            this.reload();
        });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.addItemDecoration(new DividerItemDecoration(Objects.requireNonNull(getActivity()), RecyclerView.VERTICAL));
        this.recyclerViewAdapter = new GoodsAdDisplayCellAdapter();
        this.recyclerView.setAdapter(this.recyclerViewAdapter);
        // Goods info forwarded from a row goes straight to the host through
        // onDiscoverFragmentCallback.
        this.recyclerViewAdapter.onGoodsAdDisplayCellAdapterCallback = (goodsInfo) -> onDiscoverFragmentCallback.onHandleForwardGoodsInfo(goodsInfo);

        this.goodsNameTextView.setOnClickListener(v -> {
            // Each picker is started with a request code and given the matching negative result
            // code: 3000/-3000 here, 2000/-2000 and 1000/-1000 below. onActivityResult accepts a
            // result only when both codes match.
            final Intent intent = new Intent(App.instance, SingleLineEditActivity.class);
            intent.putExtra("VIEW_TITLE", getString(R.string.goods_name));
            intent.putExtra("VIEW_HINT", getString(R.string.pls_enter_goods_name));
            intent.putExtra("VIEW_RESULT_CODE", -3000);
            startActivityForResult(intent, 3000);
        });

        this.goodsClassificationTextView.setOnClickListener(v -> {
            final Intent intent = new Intent(App.instance, GoodsClassificationSelectorActivity.class);
            intent.putExtra("RESULT_CODE", -2000);
            startActivityForResult(intent, 2000);
        });

        this.shippingAddressTextView.setOnClickListener(v -> {
            final Intent intent = new Intent(App.instance, LocationSelectorActivity.class);
            intent.putExtra("RESULT_CODE", -1000);
            startActivityForResult(intent, 1000);
        });

        // Load-more runs only when the user pulls, not on reaching the end of the list. It
        // continues from startForShop, while a refresh always starts at 0 and replaces the list.
        this.smartRefreshLayout.setEnableAutoLoadMore(false);
        this.smartRefreshLayout.setOnLoadMoreListener(refreshLayout -> loadContentList(startForShop, true));
        this.smartRefreshLayout.setOnRefreshListener(refreshLayout -> loadContentList(0, false));

        // Switching tabs fires both listeners, one for the unchecked radio and one for the
        // checked. Each reloads, and a refresh made while another load is running replaces it.
        this.wholesalerRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            buttonView.setTextColor(isChecked ? getResources().getColor(R.color.blue, null): getResources().getColor(R.color.black, null));
            this.reload();
        });

        this.sellerRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            buttonView.setTextColor(isChecked ? getResources().getColor(R.color.blue, null): getResources().getColor(R.color.black, null));
            this.reload();
        });

        // Checking the wholesaler tab fires its listener when the state changes, which starts the
        // first load, so wholesaler is the default tab.
        this.wholesalerRadio.setChecked(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A result without an intent carries nothing to route, and it is still passed to the
        // superclass.
        if (data == null) {
            super.onActivityResult(requestCode, resultCode, null);
            return;
        }

        // The location and classification branches also require the intent's action to equal the
        // picker class's simple name. The goods-name branch checks only the two codes.
        final String callbackID = data.getAction();
        if (requestCode == 1000 && resultCode == -1000
                &&
                Objects.equals(LocationSelectorActivity.class.getSimpleName(), callbackID)) {
            final String city = data.getStringExtra("CITY");
            // Posting to App.handler runs the view updates and the reload on a later pass of the
            // main loop, not inside this callback.
            App.handler.post(() -> handleShippingAddressUpdated(city));

        } else if (requestCode == 2000 && resultCode == -2000
                &&
                Objects.equals(GoodsClassificationSelectorActivity.class.getSimpleName(), callbackID)) {
            final String class2 = data.getStringExtra("CLASS_2");
            App.handler.post(() -> handleGoodsClassificationUpdate(class2));

        } else if (requestCode == 3000
                &&
                resultCode == -3000) {
            final String content = data.getStringExtra("VIEW_CONTENT");
            App.handler.post(() -> handleGoodsNameUpdate(content));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleShippingAddressUpdated(final String city) {
        this.clearShippingAddressView.setVisibility(View.VISIBLE);
        this.shippingAddressTextView.setText(city);
        this.shippingAddress = city;
        // reload runs the refresh listener, which reloads from offset 0 with the new filter.
        this.reload();
    }

    private void handleGoodsClassificationUpdate(final String class2) {
        this.clearGoodsClassView.setVisibility(View.VISIBLE);
        this.goodsClassificationTextView.setText(class2);
        this.goodsClass2 = class2;
        this.reload();
    }

    private void handleGoodsNameUpdate(final String goodsName) {
        this.clearGoodsNameView.setVisibility(View.VISIBLE);
        // An empty name still shows the clear button and is stored as the filter, while the hint
        // text is shown in place of the name.
        this.goodsNameTextView.setText(StringUtils.isEmpty(goodsName) ? getString(R.string.pls_enter_goods_name): goodsName);
        this.goodsName = goodsName;
        this.reload();
    }

    /**
     * Reloads from the first page with the current tab and filters. autoRefresh does nothing while
     * a refresh or load-more is running, so the load then starts directly.
     */
    private void reload() {
        if (!this.smartRefreshLayout.autoRefresh()) loadContentList(0, false);
    }

    private void loadContentList(final int startIndex, final boolean append) {
        Log.d(TAG, "loadContentList() called with: startIndex = [" + startIndex + "]");
        // Only one content request runs at a time. A load-more made while one is in flight is
        // dropped, not queued; a refresh cancels it, since its tab or filters may be out of date.
        // The field is cleared in handleLoadContentListForSellerOrWholesaler under the same lock.
        synchronized (this) {
            if (this.getAllContentForShopOrFactoryTask != null) {
                if (append) {
                    Log.w(TAG, "loadContentListForSeller: executing ...");
                    return;
                }
                // The replaced request's callbacks find isCanceled true and return, so only this
                // refresh fills the list.
                this.getAllContentForShopOrFactoryTask.cancel();
            }

            // The task is stored before posting, so a load-more arriving while it runs finds it
            // and returns.
            final GetAllContentForShopOrFactoryTask task = this.getAllContentForShopOrFactoryTask = new GetAllContentForShopOrFactoryTask();
            task.inputParams.token = UserCacheInfo.get("userToken");
            task.inputParams.userID = UserCacheInfo.get("userID");
            task.inputParams.goodsClassification = this.goodsClass2;
            task.inputParams.goodsName = this.goodsName;
            task.inputParams.shippingAddress = this.shippingAddress;
            // start and limit are sent as strings. For example, a load-more after two full pages
            // sends start 40 and limit 20.
            task.inputParams.start = "" + startIndex;
            task.inputParams.limit = "" + limitForShop;

            // 2 = wholesaler (factory), 1 = seller (shop)
            int shopType = 0;
            // With neither tab checked, task.url keeps whatever the task sets and shopType stays
            // 0, so the handler starts no follow lookup.
            if (this.wholesalerRadio.isChecked()) {
                task.url = NetworkApiUrlSet.getAllContentForFactory;
                shopType = GoodsAdItem.SHOP_TYPE_WHOLESALER;
            } else if (this.sellerRadio.isChecked()) {
                task.url = NetworkApiUrlSet.getAllContentForShop;
                shopType = GoodsAdItem.SHOP_TYPE_SELLER;
            }
            // Copied into a final local so the callback lambdas can capture it.
            final int _shopType = shopType;

            task.post(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // A load that a refresh cancelled ends here, as in onResponse; the refresh
                    // fills the list.
                    if (call.isCanceled()) return;
                    App.handler.post(() -> handleLoadContentListForSellerOrWholesaler(append, null, _shopType));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // A cancelled call's result is discarded without touching the list or the task
                    // field, which the cancelling refresh has already replaced.
                    if (call.isCanceled()) return;
                    GetAllContentForShopOrFactoryTask.OutputParams params = null;
                    try {
                        final String string = TrbHttpResponseParser.parseWithUTF8(response);
                        Log.d(TAG, "onResponse: " + string);
                        params = new Gson().fromJson(string, GetAllContentForShopOrFactoryTask.OutputParams.class);
                    } catch (Exception e) {
                        Log.e(TAG, "onResponse: ", e);
                    }

                    List<GoodsAdItem> adItems = null;
                    // A failed call, a null or unreadable body, a non-200 code or a missing data
                    // block all pass null on, which the handler treats as no new items.
                    if (params != null && params.code == 200 && params.data != null) {
                        adItems = params.data.array;
                    }

                    // The adapter's list is changed on the main thread, where the views read it.
                    final List<GoodsAdItem> finalAdItems = adItems;
                    App.handler.post(() -> handleLoadContentListForSellerOrWholesaler(append, finalAdItems, _shopType));
                }
            });
        }
    }

    /**
     * Runs on the main thread, posted from the content callbacks. It applies one page to the
     * adapter's list and moves the offset. It then stamps the current tab's type on every held
     * item and chains the follow lookup.
     */
    private void handleLoadContentListForSellerOrWholesaler(final boolean append, final List<GoodsAdItem> adItems, final int shopType) {
        synchronized (this) {
            // Clearing the field first lets the next load-more or refresh start a new request.
            this.getAllContentForShopOrFactoryTask = null;
            // A refresh clears the list even when its request failed, so the list is then empty
            // and the next load-more starts from the first page.
            if (!append) {
                this.recyclerViewAdapter.dataList.clear();
                this.startForShop = 0;
            }
            if (adItems != null) {
                this.recyclerViewAdapter.dataList.addAll(adItems);
                if (append) {
                    // Offset example: a refresh returning 20 items sets it to 20, a load-more then
                    // returning 20 raises it to 40, and the next request starts at 40. A null
                    // load-more result leaves it unchanged.
                    this.startForShop = this.startForShop + adItems.size();
                } else {
                    this.startForShop = adItems.size();
                }
            }

            // Every held item takes the current tab's type, old pages included, so the whole list
            // is treated as one kind of shop.
            for (int i=0; i<this.recyclerViewAdapter.dataList.size(); i++) {
                this.recyclerViewAdapter.dataList.get(i).shopType = shopType;
            }
            // The views are told of the changed list at once, on the main thread that changed it.
            this.recyclerViewAdapter.notifyDataSetChanged();

            // Only a null or empty load-more result shows the no-more-content toast. An empty
            // refresh is shown by the empty view in the follow step instead.
            App.handler.post(() -> {
                if (CollectionUtils.isEmpty(adItems)) {
                    if (append) {
                        TrbToast.show("已经没有更多内容了");
                    }
                }
            });

            // Chaining the focus list here marks followed rows, redraws the adapter and finishes
            // the refresh and load-more indicators.
            if (shopType == GoodsAdItem.SHOP_TYPE_SELLER) {
                loadAllFocusedShop(append);
            } else if (shopType == GoodsAdItem.SHOP_TYPE_WHOLESALER) {
                loadAllFocusedFactory(append);
            }
        }
    }

    /**
     * Fetches every shop the user follows and sets focused on each held advert whose userId equals
     * a followed userID. It is called from the content handler's synchronized block and also locks
     * this fragment. If a lookup is already in flight, it returns and leaves that lookup's
     * callback to redraw and finish the indicators.
     */
    private synchronized void loadAllFocusedShop(final boolean append) {
        if (this.getAllFocusedShopTask != null) {
            return;
        }

        final GetAllFocusedShopTask task = this.getAllFocusedShopTask = new GetAllFocusedShopTask();
        task.inputParams.token = UserCacheInfo.get("userToken");
        task.inputParams.userID = UserCacheInfo.get("userID");
        task.post(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                App.handler.post(() -> {
                    recyclerViewAdapter.notifyDataSetChanged();
                    DiscoverFragment.this.smartRefreshLayout.finishRefresh();
                    DiscoverFragment.this.smartRefreshLayout.finishLoadMore();
                });
                // The field is reset on the network thread, outside the posted block, so the next
                // lookup can start once this failure has been handled.
                DiscoverFragment.this.getAllFocusedShopTask = null;
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                GetAllFocusedShopTask.OutputParams outputParams = null;
                try {
                    final String string = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.v(TAG, "loadAllFocusedShop: onResponse: " + string);
                    outputParams = new Gson().fromJson(string, GetAllFocusedShopTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(TAG, "loadAllFocusedShop: onResponse: ", e);
                }
                List<FocusedShopItem> focusShopItems = null;
                // Only a 200 with a data block yields follow items. Any other result leaves the
                // adverts unmarked but still redraws and finishes the indicators below.
                if (outputParams != null && outputParams.code == 200 && outputParams.data != null) {
                    focusShopItems = outputParams.data.array;
                }

                // A 401 shows the login-expired dialog, redraws the list and ends the indicators,
                // without marking follows.
                if (outputParams != null && outputParams.code == 401) {
                    App.handler.post(() -> {
                        LoginInvalidWarningDialog.show(Objects.requireNonNull(getActivity()));
                        recyclerViewAdapter.notifyDataSetChanged();
                        DiscoverFragment.this.smartRefreshLayout.finishRefresh();
                        DiscoverFragment.this.smartRefreshLayout.finishLoadMore();
                    });
                    DiscoverFragment.this.getAllFocusedShopTask = null;
                    return;
                }

                // Each followed item is compared with every held advert, so the work grows as
                // followed count times list size. Flags are only ever set true here; an advert
                // stays marked until a refresh replaces the list with new items.
                if (focusShopItems != null && !DiscoverFragment.this.recyclerViewAdapter.dataList.isEmpty()) {
                    for (FocusedShopItem focusShopItem: focusShopItems) {
                        for (GoodsAdItem adItem: DiscoverFragment.this.recyclerViewAdapter.dataList) {
                            if (Objects.equals(focusShopItem.userID, adItem.userId)) {
                                adItem.focused = true;
                            }
                        }
                    }
                }

                App.handler.post(() -> {
                    recyclerViewAdapter.notifyDataSetChanged();
                    DiscoverFragment.this.smartRefreshLayout.finishRefresh();
                    DiscoverFragment.this.smartRefreshLayout.finishLoadMore();
                    // The empty view is decided here, after the content handler has filled or
                    // cleared the list, so an empty refresh shows it.
                    DiscoverFragment.this.emptyView.setVisibility(DiscoverFragment.this.recyclerViewAdapter.dataList.isEmpty() ? View.VISIBLE: View.GONE);

                    // After a refresh the list jumps back to its top; a load-more keeps the
                    // current scroll position.
                    if (!append) {
                        DiscoverFragment.this.recyclerView.smoothScrollToPosition(0);
                        DiscoverFragment.this.recyclerView.scrollToPosition(0);
                    }
                });
                DiscoverFragment.this.getAllFocusedShopTask = null;

                // Logs each advert's focused flag after marking, one line per held item.
                for (GoodsAdItem adItem: DiscoverFragment.this.recyclerViewAdapter.dataList) {
                    Log.d(TAG, "onResponse: adItem.focused=" + adItem.focused);
                }
            }
        });
    }

    /**
     * Same flow as loadAllFocusedShop, using the followed-factory list and its own in-flight
     * field, so a shop lookup and a factory lookup do not block each other.
     */
    private synchronized void loadAllFocusedFactory(final boolean append) {
        if (this.getAllFocusedFactoryTask != null) {
            return;
        }

        final GetAllFocusedFactoryTask task = this.getAllFocusedFactoryTask = new GetAllFocusedFactoryTask();
        task.inputParams.token = UserCacheInfo.get("userToken");
        task.inputParams.userID = UserCacheInfo.get("userID");
        task.post(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                App.handler.post(() -> {
                    recyclerViewAdapter.notifyDataSetChanged();
                    DiscoverFragment.this.smartRefreshLayout.finishRefresh();
                    DiscoverFragment.this.smartRefreshLayout.finishLoadMore();
                });
                DiscoverFragment.this.getAllFocusedFactoryTask = null;
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                GetAllFocusedFactoryTask.OutputParams outputParams = null;
                try {
                    final String string = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.v(TAG, "loadAllFocusedFactory: onResponse: " + string);
                    outputParams = new Gson().fromJson(string, GetAllFocusedFactoryTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(TAG, "loadAllFocusedFactory: onResponse: ", e);
                }
                List<FocusedFactoryItem> focusFactoryItems = null;
                if (outputParams != null && outputParams.code == 200 && outputParams.data != null) {
                    focusFactoryItems = outputParams.data.array;
                }

                // A 401 is handled as for shops: the login-expired dialog is shown, the list is
                // redrawn and the indicators are finished, with no adverts marked.
                if (outputParams != null && outputParams.code == 401) {
                    App.handler.post(() -> {
                        LoginInvalidWarningDialog.show(Objects.requireNonNull(getActivity()));
                        recyclerViewAdapter.notifyDataSetChanged();
                        DiscoverFragment.this.smartRefreshLayout.finishRefresh();
                        DiscoverFragment.this.smartRefreshLayout.finishLoadMore();
                    });
                    DiscoverFragment.this.getAllFocusedFactoryTask = null;
                    return;
                }

                if (focusFactoryItems != null && !DiscoverFragment.this.recyclerViewAdapter.dataList.isEmpty()) {
                    for (FocusedFactoryItem focusFactoryItem: focusFactoryItems) {
                        for (GoodsAdItem adItem: DiscoverFragment.this.recyclerViewAdapter.dataList) {
                            if (Objects.equals(focusFactoryItem.userID, adItem.userId)) {
                                // A match sets the flag on every held advert with that userId, so
                                // several adverts from one factory are all marked.
                                adItem.focused = true;
                            }
                        }
                    }
                }

                App.handler.post(() -> {
                    recyclerViewAdapter.notifyDataSetChanged();
                    DiscoverFragment.this.smartRefreshLayout.finishRefresh();
                    DiscoverFragment.this.smartRefreshLayout.finishLoadMore();
                    DiscoverFragment.this.emptyView.setVisibility(DiscoverFragment.this.recyclerViewAdapter.dataList.isEmpty() ? View.VISIBLE: View.GONE);

                    if (!append) {
                        DiscoverFragment.this.recyclerView.smoothScrollToPosition(0);
                        DiscoverFragment.this.recyclerView.scrollToPosition(0);
                    }
                });
                DiscoverFragment.this.getAllFocusedFactoryTask = null;

                for (GoodsAdItem adItem: DiscoverFragment.this.recyclerViewAdapter.dataList) {
                    Log.d(TAG, "onResponse: adItem.focused=" + adItem.focused);
                }
            }
        });
    }


    /**
     * Implemented by the host to receive the goods info that a row of the list forwards.
     */
    public interface OnDiscoverFragmentCallback {
        void onHandleForwardGoodsInfo(final String goodsInfo);
    }
}
