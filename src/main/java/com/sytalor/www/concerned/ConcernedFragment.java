/*
 * Shows the wholesalers and sellers the logged-in user follows, switched by two radio buttons
 * above one RecyclerView inside a pull-to-refresh layout. Checking a radio detaches the adapter
 * and starts an automatic refresh; the refresh and load-more listeners read which radio is checked
 * and call the matching load method, which disables both radios and starts a network task. The
 * task's OkHttp callback parses the JSON reply, then posts the UI update through App.handler,
 * which ends the refresh or load-more, fills or empties the adapter and enables the radios again.
 * Each list has its own task field that acts as an in-flight guard and is cleared when its
 * callback finishes.
 */
package com.sytalor.www.concerned;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import com.sytalor.www.common.dialog.LoginInvalidWarningDialog;
import com.sytalor.www.network.focus.GetAllFocusedFactoryTask;
import com.sytalor.www.network.focus.GetAllFocusedShopTask;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.widget.BaseFragment;
import com.telravio.android.superapp.widget.TrbToast;
import com.telravio.javax.collection.CollectionUtils;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 关注界面碎片
 */
public class ConcernedFragment extends BaseFragment {

    private RadioButton wholesalerRadio;    // 批发商单选框
    private RadioButton sellerRadio;  // 卖家单选框

    private SmartRefreshLayout smartRefreshLayout;
    private RecyclerView recyclerView; // 关注列表
    private TextView emptyView;  // 空视图

    private FocusedFactoryAdapter factoryAdapter; // 关注厂商适配器
    private FocusedShopAdapter shopAdapter; // 关注卖家适配器

    private int startForFactory = 0;
    private int startForShop = 0;

    /**
     * 视图绑定
     *
     * @param savedInstanceState onCreate参数
     */
    @Override
    public void onBindViews(@Nullable Bundle savedInstanceState) {
        wholesalerRadio = findViewById(R.id.wholesaler_RadioButton_ConcernedFragment);
        sellerRadio = findViewById(R.id.seller_RadioButton_ConcernedFragment);

        smartRefreshLayout = findViewById(R.id.smartRefreshLayout_ConcernedFragment);
        recyclerView = findViewById(R.id.recyclerView_ConcernedFragment);
        emptyView = findViewById(R.id.empty_TextView_ConcernedFragment);

        // recyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // requireNonNull makes a fragment with no activity fail here at once rather than hand null
        // to the divider.
        recyclerView.addItemDecoration(new DividerItemDecoration(Objects.requireNonNull(getActivity()), DividerItemDecoration.VERTICAL));

        // smartRefreshLayout
        smartRefreshLayout.setEnableAutoLoadMore(false);
        // Refresh always reloads from index 0 for whichever type is checked; if neither radio is
        // checked only a toast is shown, and nothing here finishes the refresh.
        smartRefreshLayout.setOnRefreshListener(layout -> {
            if (wholesalerRadio.isChecked()) {
                loadFocusedFactoryList(0, false);
            } else if (sellerRadio.isChecked()) {
                loadFocusedShopList(0, false);
            } else {
                TrbToast.show("类型错误");
            }
        });
        // Load-more passes the type's stored start index with append set to true.
        smartRefreshLayout.setOnLoadMoreListener(layout -> {
            if (wholesalerRadio.isChecked()) {
                loadFocusedFactoryList(startForFactory, true);
            } else if (sellerRadio.isChecked()) {
                loadFocusedShopList(startForShop, true);
            } else {
                TrbToast.show("类型错误");
            }
        });

        // 批发商单选框
        wholesalerRadio.setOnCheckedChangeListener((b, check) -> {
            // The adapter is detached on any change so the other type's rows are not shown while
            // the new list loads; only a check, not an uncheck, calls autoRefresh, which runs the
            // refresh listener above.
            recyclerView.setAdapter(null);
            b.setTextColor(getResources().getColor(check ? R.color.blue : R.color.black, null));
            if (check) {
                smartRefreshLayout.autoRefresh();
            }
        });

        // 个人卖家单选框
        sellerRadio.setOnCheckedChangeListener((b, check) -> {
            recyclerView.setAdapter(null);
            b.setTextColor(getResources().getColor(check ? R.color.blue : R.color.black, null));
            if (check) {
                smartRefreshLayout.autoRefresh();
            }
        });

        // 默认加载关注的批发商
        wholesalerRadio.setChecked(true);
    }


    /**
     * 加载关注的批发商列表
     *
     * @param startIndex 起始索引
     * @param append     是否追加到结尾
     */
    private void loadFocusedFactoryList(int startIndex, boolean append) {
        Log.d(TAG, "loadFocusedFactoryList() called with: startIndex = [" + startIndex + "], append = [" + append + "]");
        // Both radios are disabled before the request so the type cannot be switched while it
        // runs; the callbacks enable them again when the request ends.
        wholesalerRadio.setEnabled(false);
        sellerRadio.setEnabled(false);
        loadAllFocusedFactory();
    }

    // 任务：获取所有关注厂商
    private GetAllFocusedFactoryTask getAllFocusedFactoryTask;

    /**
     * synchronized together with the non-null task check means a call made while a request is in
     * flight returns at once, and the running request's reply is the one shown.
     */
    private synchronized void loadAllFocusedFactory() {
        if (getAllFocusedFactoryTask != null) {
            return;
        }
        getAllFocusedFactoryTask = new GetAllFocusedFactoryTask();
        // Token and user ID are read from UserCacheInfo each time a request is built.
        getAllFocusedFactoryTask.inputParams.token = UserCacheInfo.get("userToken");
        getAllFocusedFactoryTask.inputParams.userID = UserCacheInfo.get("userID");

        // post runs asynchronously and its callbacks run on an OkHttp thread, so every view change
        // is posted through App.handler instead of done here.
        getAllFocusedFactoryTask.post(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // On a network failure the current list is kept as it is; the adapter is attached,
                // created empty if needed, and the refresh and load-more spinners end.
                App.handler.post(() -> {
                    if (factoryAdapter == null) {
                        factoryAdapter = new FocusedFactoryAdapter();
                    }
                    recyclerView.setAdapter(factoryAdapter);
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                    wholesalerRadio.setEnabled(true);
                    sellerRadio.setEnabled(true);
                });
                // Clearing the field is what lets the next loadAllFocusedFactory call send a
                // request; it is cleared on the callback thread, not inside the posted runnable.
                getAllFocusedFactoryTask = null;
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Gson returns null for an empty body, and a body that can't be read or parsed
                // gives null too, so every field access below is null-checked.
                GetAllFocusedFactoryTask.OutputParams outputParams = null;
                try {
                    String res = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.v(TAG, "loadAllFocusedFactory: onResponse: " + res);
                    outputParams = new Gson().fromJson(res, GetAllFocusedFactoryTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(TAG, "loadAllFocusedFactory: onResponse: ", e);
                }
                List dataList = null;
                // Only code 200 with non-null data and array yields a list. For example, a reply
                // with code 500, or code 200 whose data has no array, leaves dataList null, and
                // the update below shows it as no followed wholesalers.
                if (outputParams != null && outputParams.code == 200 && outputParams.data != null) {
                    if (outputParams.data.array != null) {
                        dataList = outputParams.data.array;
                    }
                }
                // 登录失效
                if (outputParams != null && outputParams.code == 401) {
                    // On 401 the login dialog is posted and the list update below does not run; the
                    // refresh still ends and the radios come back, as after a failure.
                    App.handler.post(() -> {
                        LoginInvalidWarningDialog.show(Objects.requireNonNull(getActivity()));
                        smartRefreshLayout.finishRefresh();
                        smartRefreshLayout.finishLoadMore();
                        wholesalerRadio.setEnabled(true);
                        sellerRadio.setEnabled(true);
                    });
                    getAllFocusedFactoryTask = null;
                    return;
                }

                // Copied into an effectively final local so the posted lambda can capture it.
                List finalDataList = dataList;
                App.handler.post(() -> {
                    if (factoryAdapter == null) {
                        factoryAdapter = new FocusedFactoryAdapter();
                    }
                    // A null or empty list shows the empty text and empties the adapter. A non-empty
                    // list replaces the adapter's contents.
                    if (CollectionUtils.isEmpty(finalDataList)) {
                        emptyView.setText("您尚未关注任何批发商");
                        emptyView.setVisibility(View.VISIBLE);
                        factoryAdapter.dataList.clear();
                    } else {
                        emptyView.setVisibility(View.GONE);
                        factoryAdapter.dataList.clear();
                        factoryAdapter.dataList.addAll(finalDataList);
                    }
                    // The adapter is attached after its list changes, so setAdapter makes the
                    // RecyclerView bind the new contents without a separate notify call.
                    recyclerView.setAdapter(factoryAdapter);
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                    wholesalerRadio.setEnabled(true);
                    sellerRadio.setEnabled(true);
                });
                getAllFocusedFactoryTask = null;
            }
        });
    }

    /**
     * 加载关注的卖家列表
     *
     * @param startIndex 起始索引
     * @param append     是否追加到结尾
     */
    private void loadFocusedShopList(int startIndex, boolean append) {
        Log.d(TAG, "loadFocusedShopList() called with: startIndex = [" + startIndex + "], append = [" + append + "]");
        wholesalerRadio.setEnabled(false);
        sellerRadio.setEnabled(false);
        loadAllFocusedShop();
    }

    // 任务：获取所有关注卖家
    private GetAllFocusedShopTask getAllFocusedShopTask;

    /**
     * Mirrors loadAllFocusedFactory with its own guard field, adapter and empty text, so a
     * wholesaler request and a seller request can be in flight at the same time.
     */
    private synchronized void loadAllFocusedShop() {
        if (getAllFocusedShopTask != null) {
            return;
        }
        getAllFocusedShopTask = new GetAllFocusedShopTask();
        getAllFocusedShopTask.inputParams.token = UserCacheInfo.get("userToken");
        getAllFocusedShopTask.inputParams.userID = UserCacheInfo.get("userID");

        getAllFocusedShopTask.post(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                App.handler.post(() -> {
                    if (shopAdapter == null) {
                        shopAdapter = new FocusedShopAdapter();
                    }
                    recyclerView.setAdapter(shopAdapter);
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                    wholesalerRadio.setEnabled(true);
                    sellerRadio.setEnabled(true);
                });
                getAllFocusedShopTask = null;
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                GetAllFocusedShopTask.OutputParams outputParams = null;
                try {
                    String res = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.v(TAG, "loadAllFocusedShop: onResponse: " + res);
                    outputParams = new Gson().fromJson(res, GetAllFocusedShopTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(TAG, "loadAllFocusedShop: onResponse: ", e);
                }
                List dataList = null;
                if (outputParams != null && outputParams.code == 200 && outputParams.data != null) {
                    if (outputParams.data.array != null) {
                        dataList = outputParams.data.array;
                    }
                }
                // 登录失效
                if (outputParams != null && outputParams.code == 401) {
                    // Same 401 handling as for wholesalers: show the dialog, end the refresh,
                    // enable the radios and skip the list update.
                    App.handler.post(() -> {
                        LoginInvalidWarningDialog.show(Objects.requireNonNull(getActivity()));
                        smartRefreshLayout.finishRefresh();
                        smartRefreshLayout.finishLoadMore();
                        wholesalerRadio.setEnabled(true);
                        sellerRadio.setEnabled(true);
                    });
                    getAllFocusedShopTask = null;
                    return;
                }

                List finalDataList = dataList;
                App.handler.post(() -> {
                    if (shopAdapter == null) {
                        shopAdapter = new FocusedShopAdapter();
                    }
                    // Same rule as the wholesaler list: a null or empty list shows the seller
                    // empty text and empties the adapter, otherwise the contents are replaced.
                    if (CollectionUtils.isEmpty(finalDataList)) {
                        emptyView.setText("您还没有关注任何卖家");
                        emptyView.setVisibility(View.VISIBLE);
                        shopAdapter.dataList.clear();
                    } else {
                        emptyView.setVisibility(View.GONE);
                        shopAdapter.dataList.clear();
                        shopAdapter.dataList.addAll(finalDataList);
                    }
                    recyclerView.setAdapter(shopAdapter);
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                    wholesalerRadio.setEnabled(true);
                    sellerRadio.setEnabled(true);
                });
                getAllFocusedShopTask = null;
            }
        });
    }

    @Override
    public int onBindLayoutViewId() {
        // Layout whose views onBindViews looks up.
        return R.layout.fragment_concerned;
    }
}
