/*
 * Shows the followed wholesalers as rows, each with an avatar, name, checked follow box and
 * profile link, taken from the public dataList that ConcernedFragment fills. Each view holder
 * keeps a reference to the adapter and routes clicks back to it: the box starts an unfollow
 * request, and the profile link opens FactoryProfileActivity with the item as JSON. The unfollow
 * reply is parsed on the OkHttp callback thread, and the removal, toast and full rebind are posted
 * through App.handler.
 */
package com.sytalor.www.concerned;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.sytalor.www.R;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.discover.profile.factory.FactoryProfileActivity;
import com.sytalor.www.network.entity.FocusedFactoryItem;
import com.sytalor.www.network.entity.GoodsAdItem;
import com.sytalor.www.network.focus.AddOrDelFocusFactoryTask;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.widget.TrbToast;
import com.telravio.javax.string.StringUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 关注批发商适配器
 */
public class FocusedFactoryAdapter extends RecyclerView.Adapter<FocusedFactoryAdapter.InnerViewHolder> {

    private static final String TAG = FocusedFactoryAdapter.class.getSimpleName();
    // 数据源
    public final List<FocusedFactoryItem> dataList = new LinkedList<>();

    /**
     * 创建ViewHolder
     *
     * @param parent
     * @param viewType
     * @return ViewHolder
     */
    @NonNull
    @Override
    public InnerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is not consulted; every row uses the same cell layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_focused_shop_factory, parent, false);
        return new InnerViewHolder(view, this);
    }

    /**
     * 绑定ViewHolder
     *
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(@NonNull InnerViewHolder holder, int position) {
        // Rebinding also resets the checkbox and both click listeners, which the unfollow path
        // relies on after notifyDataSetChanged.
        holder.init(dataList.get(position));
    }

    /**
     * 获取Item总数量
     *
     * @return item count
     */
    @Override
    public int getItemCount() {
        return dataList.size();
    }

    // 进入批发商档案页面
    private void showFactoryProfileView(Context context, FocusedFactoryItem item) {
        // shopType is a static field on the activity, so it is set before startActivity and stays
        // set until something changes it; the item itself travels in the intent as JSON under
        // AD_ITEM.
        FactoryProfileActivity.shopType = GoodsAdItem.SHOP_TYPE_WHOLESALER; // 必须是批发商
        Intent intent = new Intent(context, FactoryProfileActivity.class);
        intent.putExtra("AD_ITEM", new Gson().toJson(item));
        context.startActivity(intent);
    }

    /**
     * 从我的关注批发商列表删除指定批发商，并联网取消关注她
     *
     * @param dataItem 关注批发商数据项
     */
    private void handleDelFocusedFactory(FocusedFactoryItem dataItem) {
        // add set to false makes the task an unfollow, and userIDFocus carries the userID of the
        // wholesaler on the clicked item.
        AddOrDelFocusFactoryTask task = new AddOrDelFocusFactoryTask();
        task.inputParams.add = false;
        task.inputParams.token = UserCacheInfo.get("userToken");
        task.inputParams.userID = UserCacheInfo.get("userID");
        task.inputParams.userIDFocus = dataItem.userID;
        task.post(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // On a network failure nothing is removed; clicking had already unchecked the box,
                // and the rebind sets it back to checked.
                App.handler.post(() -> {
                    TrbToast.show("取消关注失败");
                    FocusedFactoryAdapter.this.notifyDataSetChanged();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                boolean successFlag = false;
                AddOrDelFocusFactoryTask.OutputParams outputParams = null;
                try {
                    String body = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.d(TAG, "handleDelFocusedFactory: onResponse: " + body);
                    outputParams = new Gson().fromJson(body, AddOrDelFocusFactoryTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(TAG, "handleDelFocusedFactory: onResponse: ", e);
                }
                // Only code 200 counts as success. A null or unreadable result counts as failure.
                if (outputParams != null && outputParams.code == 200 ) {
                    successFlag = true;
                }

                String msg = successFlag ? "取消关注成功" : "取消关注失败";
                // Copied to a final local so the posted lambda can capture it.
                final boolean removed = successFlag;

                App.handler.post(() -> {
                    if (removed) {
                        // The item is removed only on success, on the main thread that the list's
                        // views read it from. On failure it stays, and the rebind restores its
                        // checked box.
                        dataList.remove(dataItem);
                    }
                    TrbToast.show(msg);
                    // A full notifyDataSetChanged rather than a single-item notify, so the rows
                    // after a removed one are rebound at their new positions too.
                    FocusedFactoryAdapter.this.notifyDataSetChanged();
                });
            }
        });
    }



    /**
     * 内部ViewHolder
     */
    public static class InnerViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set only by the two-argument constructor, which onCreateViewHolder uses; the click
         * handlers in init call back through it.
         */
        private FocusedFactoryAdapter adapter;

        private ImageView avatarView;   // 头像
        private TextView userNameView;  // 用户名
        private CheckBox focusedView;  // 关注
        private TextView profileView;   // 档案

        public InnerViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatar_ImageView_CellFocusedShopFactory);
            userNameView = itemView.findViewById(R.id.userName_TextView_CellFocusedShopFactory);
            focusedView = itemView.findViewById(R.id.focus_CheckBox_CellFocusedShopFactor);
            profileView = itemView.findViewById(R.id.profile_TextView_CellGoodsAdDisplay);
        }

        public InnerViewHolder(View itemView, FocusedFactoryAdapter adapter) {
            this(itemView);
            this.adapter = adapter;
        }

        /**
         * 初始化Item
         *
         * @param dataItem 数据源
         */
        private void init(FocusedFactoryItem dataItem) {
            // 图像
            if (StringUtils.isNotEmpty(dataItem.imageHead)) {
                // When imageHead is empty nothing is loaded, and a recycled view's previous image
                // is cleared.
                Glide.with(App.instance)
                        .load(NetworkApiUrlSet.imgOnlineSmall + dataItem.imageHead)
                        .into(avatarView);
            } else {
                // clear goes through the same application-bound Glide as the load, so it also
                // cancels any request still pending for this recycled view.
                Glide.with(App.instance).clear(avatarView);
            }

            // 用户名
            userNameView.setText(StringUtils.isEmpty(dataItem.userName) ? "" : dataItem.userName);

            // 关注
            focusedView.setText("已关注");
            focusedView.setChecked(true);
            // Every row starts as followed; a click toggles the box off before this listener runs,
            // and it stays unchecked until the reply's rebind either removes the row or restores
            // it.
            focusedView.setOnClickListener(b -> {
                adapter.handleDelFocusedFactory(dataItem);
            });
            // 档案
            profileView.setOnClickListener(b -> {
                // The clicked view's own context starts the activity, since the holder keeps no
                // Context of its own.
                adapter.showFactoryProfileView(b.getContext(), dataItem);
            });
        }
    }


}
