/*
 * Shows the user's followed shops in a RecyclerView and lets each row unfollow its shop or open
 * the shop's profile. Callers fill the public dataList, which getItemCount and onBindViewHolder
 * read by position. Every holder is built with a reference back to this adapter, so the click
 * listeners set in init can call the adapter's private handlers. Ticking off a row's check box
 * sends an unfollow request. Its callback runs off the main thread and posts the toast, any list
 * removal and the redraw to App.handler. Tapping the profile text opens the shop profile screen
 * with the item serialised as JSON.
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
import com.sytalor.www.discover.profile.shop.ShopProfileActivity;
import com.sytalor.www.network.entity.FocusedShopItem;
import com.sytalor.www.network.entity.GoodsAdItem;
import com.sytalor.www.network.focus.AddOrDelFocusShopTask;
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

public class FocusedShopAdapter extends RecyclerView.Adapter<FocusedShopAdapter.InnerViewHolder> {
    private static final String TAG = FocusedShopAdapter.class.getSimpleName();

    /**
     * Filled from outside this class and read as is by position, so a change that is not followed
     * by a notify call leaves the views out of step with the list.
     */
    public final List<FocusedShopItem> dataList = new LinkedList<>();

    @NonNull
    @Override
    public InnerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The two-argument constructor stores this adapter in the holder, where the row's click
        // listeners reach showShopProfileView and handleDelFocusedShop.
        return new InnerViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_focused_shop_factory, parent, false), FocusedShopAdapter.this);
    }

    @Override
    public void onBindViewHolder(@NonNull InnerViewHolder holder, int position) {
        holder.init(dataList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    private void showShopProfileView(Context context, FocusedShopItem adItem) {
        // The shop type goes into a static field on ShopProfileActivity, not into the intent, so
        // it has to be set before startActivity; every profile opened from this list uses the
        // seller type.
        ShopProfileActivity.shopType = GoodsAdItem.SHOP_TYPE_SELLER;
        final Intent intent = new Intent(context, ShopProfileActivity.class);
        // The whole item is serialised with Gson into the AD_ITEM extra, so every field of
        // FocusedShopItem travels to the profile screen.
        intent.putExtra("AD_ITEM", new Gson().toJson(adItem));
        context.startActivity(intent);
    }

    /**
     * Builds an unfollow request for the row's shop: add is false, and the shop is named by
     * adItem.userID along with the cached token and user ID.
     */
    private void handleDelFocusedShop(final FocusedShopItem adItem) {
        final AddOrDelFocusShopTask focusTask = new AddOrDelFocusShopTask();
        focusTask.inputParams.add = false;
        focusTask.inputParams.token = UserCacheInfo.get("userToken");
        focusTask.inputParams.userID = UserCacheInfo.get("userID");
        focusTask.inputParams.userIDFocus = adItem.userID;
        focusTask.post(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                App.handler.post(() -> {
                    TrbToast.show("取消关注失败");
                    // The tap has already unticked the check box; the redraw rebinds the row, and
                    // init ticks it again, so a failed unfollow shows the row still followed.
                    notifyDataSetChanged();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                AddOrDelFocusShopTask.OutputParams outputParams = null;
                try {
                    final String string = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.d(TAG, "handleDelFocusedShop: onResponse: " + string);
                    outputParams = new Gson().fromJson(string, AddOrDelFocusShopTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(TAG, "handleDelFocusedShop: onResponse: ", e);
                }
                // A null or unreadable body or any code other than 200 counts as a failed
                // unfollow, and the row stays in the list.
                boolean focusStatus = outputParams != null && outputParams.code == 200;
                String toastMsg = focusStatus ? "取消关注成功" : "取消关注失败";
                App.handler.post(() -> {
                    if (focusStatus) {
                        // Removes the first entry equal to adItem on the main thread, which the
                        // list's views read; the rebind that follows drops its row.
                        dataList.remove(adItem);
                    }
                    TrbToast.show(toastMsg);
                    // On failure this rebind also re-ticks the row's check box, as in onFailure.
                    notifyDataSetChanged();
                });
            }
        });
    }

    /**
     * Holds one row's views and the adapter whose handlers the row's listeners call.
     */
    public static class InnerViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarView;
        private TextView userNameView;
        private CheckBox focusedView;
        private TextView profileView;
        private FocusedShopAdapter adapter;

        public InnerViewHolder(@NonNull View itemView) {
            super(itemView);
            this.avatarView = itemView.findViewById(R.id.avatar_ImageView_CellFocusedShopFactory);
            this.userNameView = itemView.findViewById(R.id.userName_TextView_CellFocusedShopFactory);
            this.focusedView = itemView.findViewById(R.id.focus_CheckBox_CellFocusedShopFactor);
            this.profileView = itemView.findViewById(R.id.profile_TextView_CellGoodsAdDisplay);
        }

        public InnerViewHolder(@NonNull View itemView, FocusedShopAdapter adapter) {
            this(itemView);
            this.adapter = adapter;
        }

        private void init(final FocusedShopItem adItem) {
            // No image request is made when imageHead is empty; the row's earlier avatar is cleared.
            if (StringUtils.isNotEmpty(adItem.imageHead)) {
                Glide.with(App.instance)
                        .load(NetworkApiUrlSet.imgOnlineSmall + adItem.imageHead)
                        .into(avatarView);
            } else {
                Glide.with(App.instance).clear(avatarView);
            }
            this.userNameView.setText(StringUtils.isEmpty(adItem.userName) ? "" : adItem.userName);
            // Every row here is a followed shop, so the box is always bound ticked and a tap on it
            // always means unfollow.
            this.focusedView.setChecked(true);
            // Listeners are set again on each bind, so a recycled holder acts on the item it now
            // shows, not on one it showed earlier.
            this.focusedView.setOnClickListener(v -> adapter.handleDelFocusedShop(adItem));
            this.profileView.setOnClickListener(v -> adapter.showShopProfileView(v.getContext(), adItem));
        }
    }
}
