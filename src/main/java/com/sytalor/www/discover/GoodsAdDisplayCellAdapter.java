/*
 * Binds a list of goods ad items into recycler rows and sends each row's taps back to the adapter.
 * The avatar opens a shop or factory profile, the follow box sends a follow or unfollow request,
 * contact opens a contact dialog, images open a detail screen, and forward hands the item as JSON
 * to an outside callback. Each holder keeps a reference to its adapter, and init resets the views
 * and listeners it uses, so a recycled row does not keep state from an earlier item. Only one
 * follow request of each kind runs at a time. A task field is set before the request is posted and
 * is cleared on the main thread after the list is refreshed. A successful change is copied to
 * every item with the same userId.
 */
package com.sytalor.www.discover;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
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
import com.sytalor.www.discover.detail.DisplayAdItemDetailActivity;
import com.sytalor.www.discover.profile.factory.FactoryProfileActivity;
import com.sytalor.www.discover.profile.shop.ShopProfileActivity;
import com.sytalor.www.network.entity.GoodsAdItem;
import com.sytalor.www.network.focus.AddOrDelFocusFactoryTask;
import com.sytalor.www.network.focus.AddOrDelFocusShopTask;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.view.AlignTextView;
import com.telravio.android.superapp.view.TrbToggleTextView;
import com.telravio.android.superapp.widget.TrbToast;
import com.telravio.javax.string.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Rows are bound in dataList order. Code that fills or changes the public list must notify the
 * adapter itself. The follow handlers also change items in the list, inside main-thread posts.
 */
public class GoodsAdDisplayCellAdapter extends RecyclerView.Adapter<GoodsAdDisplayCellAdapter.InnerViewHolder> {
    private static final String TAG = GoodsAdDisplayCellAdapter.class.getSimpleName();
    public final List<GoodsAdItem> dataList = new LinkedList<>();
    /**
     * Non-null while a shop follow request is in flight, and a tap during that time is ignored. It
     * is cleared only inside the main-thread posts of the request callbacks.
     */
    private AddOrDelFocusShopTask addOrDelFocusShopTask;
    private AddOrDelFocusFactoryTask addOrDelFocusFactoryTask;

    /**
     * Must be set before any forward tap, because handleForwardGoodsInfo calls it directly.
     */
    public OnGoodsAdDisplayCellAdapterCallback onGoodsAdDisplayCellAdapterCallback;

    public interface OnGoodsAdDisplayCellAdapterCallback {
        void onHandleForwardGoodsInfo(String json);
    }

    /**
     * Static, so it reaches the adapter only through the adapter field. The one-argument
     * constructor leaves that field null. The listeners in init need the two-argument constructor,
     * which onCreateViewHolder uses.
     */
    public static class InnerViewHolder extends RecyclerView.ViewHolder {
        private GoodsAdDisplayCellAdapter adapter;
        private ImageView avatarView;
        private TextView shopNameView;
        private TextView fansNumView;
        private CheckBox concernedCheckBox;
        private TextView contactView;
        private AlignTextView contentView;
        private TrbToggleTextView showFullView;
        private View imgPanel;   //用于在无图时隐藏图片区域
        /**
         * There are three fixed slots, so an item shows at most three images and any extra ids are
         * dropped.
         */
        private ImageView[] imgViewArray = new ImageView[3];
        private TextView curtPriceView;
        private TextView origPriceView;
        private TextView shareView;
        private TextView forwardView;

        public InnerViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatar_ImageView_CellGoodsAdDisplay);
            shopNameView = itemView.findViewById(R.id.name_TextView_CellGoodsAdDisplay);
            fansNumView = itemView.findViewById(R.id.fansCount_TextView_CellGoodsAdDisplay);
            concernedCheckBox = itemView.findViewById(R.id.concerned_CheckBox_CellGoodsAdDisplay);
            contactView = itemView.findViewById(R.id.contact_TextView_CellGoodsAdDisplay);
            contentView = itemView.findViewById(R.id.content_AlignTextView_CellGoodsAdDisplay);
            showFullView = itemView.findViewById(R.id.showFull_TextView_CellGoodsAdDisplay);
            imgPanel = itemView.findViewById(R.id.imgViewPanel_LinearLayout_CellGoodsAdDisplay);
            imgViewArray[0] = itemView.findViewById(R.id.img0_ImageView_CellGoodsAdDisplay);
            imgViewArray[1] = itemView.findViewById(R.id.img1_ImageView_CellGoodsAdDisplay);
            imgViewArray[2] = itemView.findViewById(R.id.img2_ImageView_CellGoodsAdDisplay);
            curtPriceView = itemView.findViewById(R.id.curtPrice_TextView_CellGoodsAdDisplay);
            origPriceView = itemView.findViewById(R.id.origPrice_TextView_CellGoodsAdDisplay);
            shareView = itemView.findViewById(R.id.share_TextView_CellGoodsAdDisplay);
            forwardView = itemView.findViewById(R.id.forward_TextView_CellGoodsAdDisplay);
            origPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //原价设置中划线
            origPriceView.getPaint().setAntiAlias(true);    //抗锯齿
        }

        public InnerViewHolder(View itemView, GoodsAdDisplayCellAdapter adapter) {
            this(itemView);
            this.adapter = adapter;
        }

        /**
         * Runs on every bind, including when a recycled holder takes a new item. Each branch sets
         * both the visible state and the listener so nothing is left over from the previous item.
         */
        private void init(final GoodsAdItem dataItem) {
            if (StringUtils.isNotEmpty(dataItem.imageHead)) {
                Glide.with(App.instance).load(NetworkApiUrlSet.imgOnlineSmall + dataItem.imageHead).into(avatarView);
            } else {
                // Clearing cancels any pending load from the previous item, so that image cannot
                // appear in this row.
                Glide.with(App.instance).clear(avatarView);
            }
            // shopType 1 opens the shop profile and 2 the factory profile; any other value leaves
            // the avatar without a listener.
            if (dataItem.shopType == GoodsAdItem.SHOP_TYPE_SELLER) {
                avatarView.setOnClickListener(v -> adapter.handleShowShopProfileView(v.getContext(), dataItem));
            } else if (dataItem.shopType == GoodsAdItem.SHOP_TYPE_WHOLESALER) {
                avatarView.setOnClickListener(v -> adapter.handleShowFactoryProfileView(v.getContext(), dataItem));
            } else {
                avatarView.setOnClickListener(null);
            }
            shopNameView.setText(StringUtils.isEmpty(dataItem.userName) ? "" : dataItem.userName);
            fansNumView.setText("粉丝数：" + dataItem.fansNum);
            concernedCheckBox.setText(dataItem.focused ? "已关注" : "关注");
            concernedCheckBox.setChecked(dataItem.focused);
            // setChecked shows the stored state. A tap toggles the box at once. The
            // notifyDataSetChanged after the request rebinds it to dataItem.focused, so the old
            // state shows again if the request fails.
            concernedCheckBox.setOnClickListener(v -> {
                if (dataItem.shopType == GoodsAdItem.SHOP_TYPE_SELLER) {
                    adapter.handleFocusShop(dataItem);
                } else if (dataItem.shopType == GoodsAdItem.SHOP_TYPE_WHOLESALER) {
                    adapter.handleFocusFactory(dataItem);
                } else {
                    // No request is sent here, so the toggle caused by the tap is undone.
                    concernedCheckBox.setChecked(dataItem.focused);
                    TrbToast.show("类型错误");
                }
            });
            contactView.setOnClickListener(v -> adapter.handleShowContactWay(v.getContext(), dataItem));
            if (StringUtils.isEmpty(dataItem.content)) {
                showFullView.setVisibility(View.GONE);
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(dataItem.content);
                // More than three lines shows the toggle. Three or fewer hides it and drops its
                // callback. The lines are counted once the new text is laid out.
                contentView.post(() -> {
                    boolean isShowFull = contentView.getLineCount() > 3;//大于3行则显示“全文”按钮，否则不显示
                    showFullView.setVisibility(isShowFull ? View.VISIBLE : View.GONE);
                    // The callback receives isExpanded. When it is true the text is clamped to 3
                    // lines. Otherwise it is set to the line count read at the moment of the tap.
                    showFullView.setCallback(!isShowFull ? null : (v, isExpanded) -> {  //显示“全文”按钮，设置相应行为
                        contentView.setLines(isExpanded ? 3 : contentView.getLineCount());
                    });
                });
            }
            // Ids are separated by ';'. For example, "a;b;c;d" gives four ids, and only the first
            // three are shown.
            if (StringUtils.isEmpty(dataItem.resIdArray)) {
                imgPanel.setVisibility(View.GONE);
            } else {
                String[] resIDArray = dataItem.resIdArray.split(";");    //资源ID数组
                Log.v(TAG, "init: resIDArray: " + Arrays.toString(resIDArray));
                // split drops trailing empty strings. ";;" therefore gives length 0 and takes the
                // else branch, while "a;" gives one id.
                if (resIDArray.length > 0) {
                    imgPanel.setVisibility(View.VISIBLE);
                    //先一律设置为不可见
                    for (ImageView imgView : imgViewArray) {
                        // INVISIBLE keeps the slot's space, so the images that are shown keep
                        // their positions in the panel.
                        imgView.setVisibility(View.INVISIBLE);
                        imgView.setOnClickListener(null);
                    }
                    //设为可见并分别展示
                    int showCount = Math.min(resIDArray.length, imgViewArray.length);
                    for (int i = 0; i < showCount; i++) {
                        imgViewArray[i].setVisibility(View.VISIBLE);
                        String src = NetworkApiUrlSet.imgOnlineSmall + resIDArray[i];
                        // thumbnail(0.1f) first shows a copy at a tenth of the size, and the full
                        // small image replaces it when loaded.
                        Glide.with(App.instance).load(src).thumbnail(0.1f).into(imgViewArray[i]);
                        // Every image opens the same detail screen with the whole item, whichever
                        // slot was tapped.
                        imgViewArray[i].setOnClickListener(v -> adapter.handleShowAdBigImagesView(v.getContext(), dataItem));
                        Log.v(TAG, "init: resIDArray: Glide set picture into ImageView");
                    }
                } else {
                    imgPanel.setVisibility(View.GONE);
                }
            }
            curtPriceView.setText("批发价：¥ " + dataItem.curtPrice);
            origPriceView.setText("市场价：¥ " + dataItem.origPrice);
            shareView.setVisibility(View.GONE);
            shareView.setOnClickListener(v -> {
            });
            //根据用户类型及店铺类型显示转发
            if ("1".equals(UserCacheInfo.get("userType"))
                    && dataItem.shopType == GoodsAdItem.SHOP_TYPE_WHOLESALER) {
                // The else branch leaves the old listener in place, but the view is gone and
                // cannot be tapped.
                forwardView.setVisibility(View.VISIBLE);
                forwardView.setOnClickListener(v -> adapter.handleForwardGoodsInfo(dataItem));
            } else {
                forwardView.setVisibility(View.GONE);
            }
        }
    }

    @NonNull
    @Override
    public InnerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passes this adapter so the holder's listeners can call back into it.
        return new InnerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_goods_ad_display, parent, false), this);
    }

    @Override
    public void onBindViewHolder(@NonNull InnerViewHolder holder, int position) {
        holder.init(dataList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * The add flag is the opposite of the current state, so an item that is already followed sends
     * an unfollow request. The synchronized null check lets only one shop request run. The field
     * is reset only after the outcome is posted, so taps in between are dropped.
     */
    private synchronized void handleFocusShop(GoodsAdItem dataItem) {
        if (addOrDelFocusShopTask != null) {
            return;
        }
        addOrDelFocusShopTask = new AddOrDelFocusShopTask();
        addOrDelFocusShopTask.inputParams.add = !dataItem.focused;  //若已关注，则取消关注，否则添加到关注
        addOrDelFocusShopTask.inputParams.token = UserCacheInfo.get("userToken");
        addOrDelFocusShopTask.inputParams.userID = UserCacheInfo.get("userID");
        addOrDelFocusShopTask.inputParams.userIDFocus = dataItem.userId;
        // OkHttp runs these callbacks on a background thread. All UI and list work is posted to
        // App.handler.
        addOrDelFocusShopTask.post(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A network failure leaves focused unchanged, and the rebind returns the check box
                // to its old state.
                App.handler.post(() -> {
                    TrbToast.show(addOrDelFocusShopTask.inputParams.add ? "添加关注失败" : "取消关注失败");
                    notifyDataSetChanged();
                    addOrDelFocusShopTask = null;
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                boolean respOK = false;
                // This runs off the main thread. Only a parsed body with code 200 counts as
                // success, and Gson returns null for an empty body, which counts as failure,
                // as does a body that can't be read or parsed.
                AddOrDelFocusShopTask.OutputParams outputParams = null;
                try {
                    String resStr = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.d(TAG, "handleFocusShop: onResponse: " + resStr);
                    outputParams = new Gson().fromJson(resStr, AddOrDelFocusShopTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(TAG, "handleFocusShop: onResponse: ", e);
                }
                if (outputParams != null && outputParams.code == 200) {
                    respOK = true;
                }
                // The task field is still set at this point because it is cleared only in the
                // later post, so its add flag still describes this request.
                String successStr = addOrDelFocusShopTask.inputParams.add ? "添加关注成功" : "取消关注成功";
                String failStr = addOrDelFocusShopTask.inputParams.add ? "添加关注失败" : "取消关注失败";
                // Only a success changes focused. On failure, the copy loop below writes back the
                // unchanged value.
                if (addOrDelFocusShopTask.inputParams.add && respOK) {
                    //若请求添加关注，返回成功，将赋予其关注值
                    dataItem.focused = true;
                } else if (!addOrDelFocusShopTask.inputParams.add && respOK) {
                    //若请求取消关注，返回成功，则将原数据关注值设为false
                    dataItem.focused = false;
                }
                // An effectively final copy, so the lambda can capture it.
                final boolean finalRespOK = respOK;
                // The list copy, toast and rebind run on the main thread, where the list is changed
                // and read. The task field is cleared last, so another tap is accepted only after
                // the list has been refreshed.
                App.handler.post(() -> {
                    //注意设置原数据的关注值！
                    for (GoodsAdItem adItem : dataList) {
                        // Objects.equals also matches two null userIds. For example, if two ads
                        // share one userId, following through either ad marks both as followed.
                        if (Objects.equals(adItem.userId, dataItem.userId)) {
                            //若userID相同，则代表是同一个店铺；则需要统一关注值
                            adItem.focused = dataItem.focused;
                        }
                    }
                    TrbToast.show(finalRespOK ? successStr : failStr);
                    notifyDataSetChanged();
                    addOrDelFocusShopTask = null;
                });
            }
        });
    }

    /**
     * Same flow as handleFocusShop, but with its own task field. One shop request and one factory
     * request can therefore be in flight together.
     */
    private synchronized void handleFocusFactory(GoodsAdItem dataItem) {
        if (addOrDelFocusFactoryTask != null) {
            return;
        }
        addOrDelFocusFactoryTask = new AddOrDelFocusFactoryTask();
        addOrDelFocusFactoryTask.inputParams.add = !dataItem.focused;  //若已关注，则取消关注，否则添加到关注
        addOrDelFocusFactoryTask.inputParams.token = UserCacheInfo.get("userToken");
        addOrDelFocusFactoryTask.inputParams.userID = UserCacheInfo.get("userID");
        addOrDelFocusFactoryTask.inputParams.userIDFocus = dataItem.userId;
        addOrDelFocusFactoryTask.post(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                App.handler.post(() -> {
                    TrbToast.show(addOrDelFocusFactoryTask.inputParams.add ? "添加关注失败" : "取消关注失败");
                    notifyDataSetChanged();
                    addOrDelFocusFactoryTask = null;
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                boolean respOK = false;
                AddOrDelFocusFactoryTask.OutputParams outputParams = null;
                try {
                    String resStr = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.d(TAG, "handleFocusFactory: onResponse: " + resStr);
                    outputParams = new Gson().fromJson(resStr, AddOrDelFocusFactoryTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(TAG, "handleFocusFactory: onResponse: ", e);
                }
                if (outputParams != null && outputParams.code == 200) {
                    respOK = true;
                }
                String successStr = addOrDelFocusFactoryTask.inputParams.add ? "添加关注成功" : "取消关注成功";
                String failStr = addOrDelFocusFactoryTask.inputParams.add ? "添加关注失败" : "取消关注失败";
                if (addOrDelFocusFactoryTask.inputParams.add && respOK) {
                    //若请求添加关注，返回成功，将赋予其关注值
                    dataItem.focused = true;
                } else if (!addOrDelFocusFactoryTask.inputParams.add && respOK) {
                    //若请求取消关注，返回成功，则将原数据关注值设为false
                    dataItem.focused = false;
                }
                final boolean finalRespOK = respOK;
                App.handler.post(() -> {
                    //注意设置原数据的关注值！
                    for (GoodsAdItem adItem : dataList) {
                        // The loop does not check shopType, so any item with a matching userId
                        // gets the new state.
                        if (Objects.equals(adItem.userId, dataItem.userId)) {
                            //若userID相同，则代表是同一个工厂；则需要统一关注值
                            adItem.focused = dataItem.focused;
                        }
                    }
                    TrbToast.show(finalRespOK ? successStr : failStr);
                    notifyDataSetChanged();
                    addOrDelFocusFactoryTask = null;
                });
            }
        });
    }

    /**
     * Builds a new dialog on each tap. The phone and WeChat id are set before show, which attaches
     * the tap handlers.
     */
    private synchronized void handleShowContactWay(Context context, GoodsAdItem dataItem) {
        ShowAdOwnerContactsDialog dialog = new ShowAdOwnerContactsDialog(context);
        dialog.setCallPhone(dataItem.contactPhone);
        dialog.setWeChatID(dataItem.wechatId);
        dialog.show();
    }

    private void handleShowAdBigImagesView(Context context, GoodsAdItem goodsAdItem) {
        Log.d(TAG, "handleShowAdBigImagesView: ");
        Intent intent = new Intent(context, DisplayAdItemDetailActivity.class);
        // The whole item is passed as JSON under the "AD_ITEM" key.
        intent.putExtra("AD_ITEM", new Gson().toJson(goodsAdItem));
        context.startActivity(intent);
    }

    private void handleShowShopProfileView(Context context, GoodsAdItem goodsAdItem) {
        // A static field, set before the start so the profile screen can read it. It is shared, so
        // the last tap decides its value.
        ShopProfileActivity.shopType = GoodsAdItem.SHOP_TYPE_SELLER;   //显示类型为店铺
        Intent intent = new Intent(context, ShopProfileActivity.class);
        intent.putExtra("AD_ITEM", new Gson().toJson(goodsAdItem));
        context.startActivity(intent);
    }

    private void handleShowFactoryProfileView(Context context, GoodsAdItem goodsAdItem) {
        // The factory path writes to ShopProfileActivity's static field, not to one on
        // FactoryProfileActivity.
        ShopProfileActivity.shopType = GoodsAdItem.SHOP_TYPE_WHOLESALER;   //显示类型为工厂
        Intent intent = new Intent(context, FactoryProfileActivity.class);
        intent.putExtra("AD_ITEM", new Gson().toJson(goodsAdItem));
        context.startActivity(intent);
    }

    private void handleForwardGoodsInfo(GoodsAdItem goodsAdItem) {
        // Passes the item as JSON, the same form used for the detail and profile screens.
        onGoodsAdDisplayCellAdapterCallback.onHandleForwardGoodsInfo(new Gson().toJson(goodsAdItem));
    }
}
