/*
 * Binds goods ad items to a RecyclerView of cards, each showing the poster's avatar, name, fan
 * count, follow checkbox, text, up to three images, prices and an optional forward button. The
 * adapter owns the item list. onCreateViewHolder builds holders that keep a reference back to the
 * adapter, and onBindViewHolder hands each item to the holder's init, whose click listeners call
 * the adapter's private handlers. A follow click sends one request per shop type at a time, copies
 * the result onto every item with the same userId and refreshes the whole list on the main thread.
 * Other clicks open the contacts dialog, the detail activity or the forward activity.
 */
package com.sytalor.www.discover.profile.shop;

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
import com.sytalor.www.discover.ShowAdOwnerContactsDialog;
import com.sytalor.www.discover.detail.DisplayAdItemDetailActivity;
import com.sytalor.www.network.entity.GoodsAdItem;
import com.sytalor.www.network.focus.AddOrDelFocusFactoryTask;
import com.sytalor.www.network.focus.AddOrDelFocusShopTask;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.sytalor.www.publish.ForwardGoodsInfoActivity;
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

public class ShopProfileCellAdapter extends RecyclerView.Adapter<ShopProfileCellAdapter.InnerViewHolder> {
    private static final String TAG = ShopProfileCellAdapter.class.getSimpleName();

    /**
     * Callers fill this list and then notify the adapter. Positions passed to onBindViewHolder
     * index straight into it, and the follow handlers walk it to sync the follow state across
     * items.
     */
    public final List<GoodsAdItem> dataList = new LinkedList<>();

    public static class InnerViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarView;
        private TextView shopNameView;
        private TextView fansNumView;
        private CheckBox concernedCheckBox;
        private TextView contactView;
        private AlignTextView contentView;
        private TrbToggleTextView showFullView;
        private View imgPanel;
        private ImageView[] imgViewArray = new ImageView[3];
        private TextView curtPriceView;
        private TextView origPriceView;
        private TextView shareView;
        private TextView forwardView;


        /**
         * Set only by the two-argument constructor. Every listener that init installs calls
         * through this reference, so holders must be built with that constructor, as
         * onCreateViewHolder does.
         */
        private ShopProfileCellAdapter adapter;
        public InnerViewHolder(@NonNull View itemView) {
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

            // setFlags replaces every paint flag with strike-through alone, which drops
            // anti-aliasing, so the next line turns it back on.
            origPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            origPriceView.getPaint().setAntiAlias(true);
        }

        public InnerViewHolder(@NonNull View itemView, ShopProfileCellAdapter adapter) {
            this(itemView);
            this.adapter = adapter;
        }


        /**
         * Called on every bind, including for recycled holders, so each view is set or cleared for
         * both branches. Otherwise it would keep what the previous item put there.
         */
        private void init(GoodsAdItem dataItem) {
            // 头像
            if (StringUtils.isNotEmpty(dataItem.imageHead)) {
                Glide.with(App.instance)
                        .load(NetworkApiUrlSet.imgOnlineSmall + dataItem.imageHead)
                        .into(avatarView);
            } else {
                // Clearing cancels any pending load and empties the view, so a recycled cell never
                // shows the last item's avatar.
                Glide.with(App.instance).clear(avatarView);
            }
            // 用户店铺昵称
            shopNameView.setText(StringUtils.isEmpty(dataItem.userName) ? "" : dataItem.userName);
            // 粉丝数
            fansNumView.setText("粉丝数："+dataItem.fansNum);
            // 关注
            concernedCheckBox.setChecked(dataItem.focused);

            // The listener reads shopType on each click: sellers go through the shop follow
            // request and wholesalers through the factory one.
            concernedCheckBox.setOnClickListener(v -> {
                if (dataItem.shopType == GoodsAdItem.SHOP_TYPE_SELLER) {
                    adapter.handleFocusShop(dataItem);
                } else {
                    if (dataItem.shopType == GoodsAdItem.SHOP_TYPE_WHOLESALER) {
                        adapter.handleFocusFactory(dataItem);
                    } else {
                        // The click has already toggled the box, so any other shop type puts it
                        // back to the model's value before the toast.
                        concernedCheckBox.setChecked(dataItem.focused);
                        TrbToast.show("类型错误");
                    }
                }
            });

            // 联系方式
            contactView.setOnClickListener(v -> adapter.handleShowContactWay(v.getContext(), dataItem));

            // 介绍文字
            // With no content, both the text and its toggle are hidden.
            if (StringUtils.isEmpty(dataItem.content)) {
                showFullView.setVisibility(View.GONE);
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(dataItem.content);
                // Text longer than three lines gets the show-full toggle. Shorter text hides the
                // toggle and clears its callback. The lines are counted once the text is laid out.
                contentView.post(() -> {
                    boolean ellipsized;
                    if (contentView.getLineCount() > 3) {
                        ellipsized = true;
                    } else {
                        ellipsized = false;
                    }
                    showFullView.setVisibility(ellipsized ? View.VISIBLE : View.GONE);
                    // The toggle's callback gets a flag and sets the view to 3 lines when it is
                    // true, or else to the line count at that moment.
                    showFullView.setCallback(ellipsized ? (v, isAll) -> {
                        contentView.setLines(isAll ? 3 : contentView.getLineCount());
                    } : null);
                });
            }

            // 图片
            if (StringUtils.isEmpty(dataItem.resIdArray)) {
                imgPanel.setVisibility(View.GONE);
            } else {
                // String.split drops trailing empty parts, so a value like ";;" yields zero
                // entries and the panel is hidden by the next check.
                String[] resIDArray = dataItem.resIdArray.split(";");
                Log.v(TAG, "init: resIDArray: " + Arrays.toString(resIDArray));

                if (resIDArray.length <= 0) {
                    imgPanel.setVisibility(View.GONE);
                } else {
                    imgPanel.setVisibility(View.VISIBLE);
                    // A recycled holder may still show up to three images and click handlers from
                    // its last item. INVISIBLE rather than GONE keeps the three slots' spacing
                    // when fewer images are filled.
                    for (ImageView imgView : imgViewArray) {
                        imgView.setVisibility(View.INVISIBLE);
                        imgView.setOnClickListener(null);
                    }
                    // Caps the images at the three slots. For "a;b;c;d;e", length 5 gives 3, so
                    // only a, b and c load. For "a", only the first slot is shown.
                    int powerSize = Math.min(resIDArray.length, 3);
                    for (int i = 0; i < powerSize; i++) {
                        ImageView imageView = imgViewArray[i];
                        imageView.setVisibility(View.VISIBLE);
                        String url = NetworkApiUrlSet.imgOnlineSmall + resIDArray[i];
                        Glide.with(App.instance).load(url).thumbnail(0.1f).into(imageView);
                        // Each visible image opens the same detail screen for the whole item,
                        // whichever slot was tapped.
                        imageView.setOnClickListener(v -> {
                            adapter.handleShowAdBigImagesView(v.getContext(), dataItem);
                        });
                        Log.v(TAG, "init: resIDArray: " + "Glide set picture into ImageView");
                    }
                }
            }

            // 价格
            curtPriceView.setText("批发价：¥ " + dataItem.curtPrice);
            origPriceView.setText("市场价：¥ " + dataItem.origPrice);

            // 分享
            shareView.setVisibility(View.GONE);
            shareView.setOnClickListener(v -> {

            });

            // 转发商家回来的货源
            // type: 1 商家; 2工厂。
            boolean isProvider = "1".equals(UserCacheInfo.get("userType"));
            if (isProvider && dataItem.shopType == GoodsAdItem.SHOP_TYPE_WHOLESALER) {
                forwardView.setVisibility(View.VISIBLE);

                forwardView.setOnClickListener(v -> adapter.handleForwardGoodsInfo(forwardView.getContext(), dataItem));
            } else {
                forwardView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Non-null while a shop follow request is in flight. It is set under the lock and cleared on
     * the main thread, so clicks made before the reply are ignored.
     */
    private AddOrDelFocusShopTask addOrDelFocusShopTask;
    /**
     * The request asks for the opposite of the model's state: with focused false, add is true. The
     * click has already toggled the checkbox, but focused changes only after a successful reply.
     */
    private synchronized void handleFocusShop(GoodsAdItem dataItem) {
        if (addOrDelFocusShopTask != null) return;
        addOrDelFocusShopTask = new AddOrDelFocusShopTask();
        addOrDelFocusShopTask.inputParams.add = !dataItem.focused;
        addOrDelFocusShopTask.inputParams.token = UserCacheInfo.get("userToken");
        addOrDelFocusShopTask.inputParams.userID = UserCacheInfo.get("userID");
        addOrDelFocusShopTask.inputParams.userIDFocus = dataItem.userId;

        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp runs this callback on a worker thread, so the toast, the refresh and the
                // release of the guard are posted to the main handler. The refresh rebinds the
                // checkbox from the unchanged focused value, undoing the user's toggle.
                App.handler.post(() -> {
                    String msg = addOrDelFocusShopTask.inputParams.add ? "添加关注失败" : "取消关注失败";
                    TrbToast.show(msg);
                    notifyDataSetChanged();
                    addOrDelFocusShopTask = null;
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                AddOrDelFocusShopTask.OutputParams outputParams = null;
                try {
                    String responseStr = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.d(TAG, "handleFocusShop: onResponse: " + responseStr);
                    // Any read or parse error is logged and leaves outputParams null, which counts
                    // as failure below.
                    outputParams = new Gson().fromJson(responseStr, AddOrDelFocusShopTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(TAG, "handleFocusShop: onResponse: ", e);
                }
                // Success needs both a parsed body and a code of exactly 200. Any other code, an
                // empty body or bad JSON fails.
                boolean success = outputParams != null && outputParams.code == 200;
                String successMsg = addOrDelFocusShopTask.inputParams.add ? "添加关注成功" : "取消关注成功";
                String failMsg = addOrDelFocusShopTask.inputParams.add ? "添加关注失败" : "取消关注失败";

                // focused moves only on success and only in the asked direction. Adding sets it
                // true, removing sets it false, and on failure it keeps its old value.
                if (addOrDelFocusShopTask.inputParams.add && success) {
                    dataItem.focused = true;
                } else {
                    if (!addOrDelFocusShopTask.inputParams.add && success) {
                        dataItem.focused = false;
                    }
                }

                App.handler.post(() -> {
                    // Every item with the same userId gets the new state, so other cells for the
                    // same shop show the same follow state after the refresh. The list is read on
                    // the main thread, where it is changed.
                    for (GoodsAdItem it : dataList) {
                        if (Objects.equals(it.userId, dataItem.userId)) {
                            it.focused = dataItem.focused;
                        }
                    }
                    String msg = success ? successMsg : failMsg;
                    TrbToast.show(msg);
                    notifyDataSetChanged();
                    // Released last, once the refresh is queued, so a new follow click can start
                    // only after this result is on screen.
                    addOrDelFocusShopTask = null;
                });
            }
        };
        addOrDelFocusShopTask.post(callback);
    }

    private AddOrDelFocusFactoryTask addOrDelFocusFactoryTask;
    /**
     * Follows the same steps as handleFocusShop with the factory request. It has its own guard, so
     * one shop request and one factory request can be in flight together.
     */
    private synchronized void handleFocusFactory(GoodsAdItem dataItem) {
        if (addOrDelFocusFactoryTask != null) return;
        addOrDelFocusFactoryTask = new AddOrDelFocusFactoryTask();
        addOrDelFocusFactoryTask.inputParams.add = !dataItem.focused;
        addOrDelFocusFactoryTask.inputParams.token = UserCacheInfo.get("userToken");
        addOrDelFocusFactoryTask.inputParams.userID = UserCacheInfo.get("userID");
        addOrDelFocusFactoryTask.inputParams.userIDFocus = dataItem.userId;

        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // As with shops, the failure path leaves focused alone. The full refresh then puts
                // every checkbox back to its model state.
                App.handler.post(() -> {
                    String msg = addOrDelFocusFactoryTask.inputParams.add ? "添加关注失败" : "取消关注失败";
                    TrbToast.show(msg);
                    notifyDataSetChanged();
                    addOrDelFocusFactoryTask = null;
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                AddOrDelFocusFactoryTask.OutputParams outputParams = null;
                try {
                    String responseStr = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.d(TAG, "handleFocusFactory: onResponse: " + responseStr);
                    outputParams = new Gson().fromJson(responseStr, AddOrDelFocusFactoryTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(TAG, "handleFocusFactory: onResponse: ", e);
                }
                boolean success = outputParams != null && outputParams.code == 200;
                String successMsg = addOrDelFocusFactoryTask.inputParams.add ? "添加关注成功" : "取消关注成功";
                String failMsg = addOrDelFocusFactoryTask.inputParams.add ? "添加关注失败" : "取消关注失败";

                // Same rule as for shops: only a reply with code 200 changes focused, and only
                // toward what was asked.
                if (addOrDelFocusFactoryTask.inputParams.add && success) {
                    dataItem.focused = true;
                } else {
                    if (!addOrDelFocusFactoryTask.inputParams.add && success) {
                        dataItem.focused = false;
                    }
                }

                App.handler.post(() -> {
                    // Copies the result onto every item of the same factory so that duplicate
                    // cards stay in agreement.
                    for (GoodsAdItem it : dataList) {
                        if (Objects.equals(it.userId, dataItem.userId)) {
                            it.focused = dataItem.focused;
                        }
                    }
                    String msg = success ? successMsg : failMsg;
                    TrbToast.show(msg);
                    notifyDataSetChanged();
                    addOrDelFocusFactoryTask = null;
                });
            }
        };
        addOrDelFocusFactoryTask.post(callback);
    }

    /**
     * Builds a fresh dialog per click from the item's phone and WeChat fields.
     */
    private synchronized void handleShowContactWay(Context context, GoodsAdItem dataItem) {
        ShowAdOwnerContactsDialog dialog = new ShowAdOwnerContactsDialog(context);
        dialog.setCallPhone(dataItem.contactPhone);
        dialog.setWeChatID(dataItem.wechatId);
        dialog.show();
    }

    private void handleShowAdBigImagesView(Context context, GoodsAdItem dataItem) {
        Log.d(TAG, "handleShowAdBigImagesView: ");
        Intent intent = new Intent(context, DisplayAdItemDetailActivity.class);
        // The whole item goes to the detail screen as JSON under the "AD_ITEM" extra.
        intent.putExtra("AD_ITEM", new Gson().toJson(dataItem));
        context.startActivity(intent);
    }

    private void handleForwardGoodsInfo(Context context, GoodsAdItem goodsAdItem) {
        // The item reaches the forward screen through a static field set before the start, not
        // through the intent.
        ForwardGoodsInfoActivity.goodsAdItem = goodsAdItem;
        Intent intent = new Intent(App.instance, ForwardGoodsInfoActivity.class);
        context.startActivity(intent);
    }

    @NonNull
    @Override
    public InnerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, since RecyclerView attaches item views itself. The
        // adapter is passed so the holder's listeners can reach the handlers.
        return new InnerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_goods_ad_display, parent, false), this);
    }

    @Override
    public void onBindViewHolder(@NonNull InnerViewHolder holder, int position) {
        // All binding work lives in init. The item is looked up by position in dataList on every
        // bind.
        holder.init(dataList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }
}
