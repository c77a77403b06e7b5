/*
 * Binds a list of goods ads to recycled cells on the shop owner's own profile. Each cell shows the
 * poster's avatar, name and fan count, the ad text with a show-full toggle, up to three thumbnails
 * and two prices. The adapter owns dataList, and every holder keeps a reference back to the
 * adapter, so clicks in a cell go to the adapter's two private handlers. A contact click opens a
 * dialog with the ad's phone and WeChat id, and a thumbnail click opens the detail screen with the
 * whole item passed as JSON. Holders are reused, so init rewrites or resets every view it touches
 * for each new item.
 */
package com.sytalor.www.mine.shop;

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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.sytalor.www.R;
import com.sytalor.www.app.App;
import com.sytalor.www.discover.ShowAdOwnerContactsDialog;
import com.sytalor.www.discover.detail.DisplayAdItemDetailActivity;
import com.sytalor.www.network.entity.GoodsAdItem;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.view.AlignTextView;
import com.telravio.android.superapp.view.TrbToggleTextView;
import com.telravio.javax.string.StringUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MyShopProfileCellAdapter extends RecyclerView.Adapter<MyShopProfileCellAdapter.InnerViewHolder>
{
    private static final String TAG = MyShopProfileCellAdapter.class.getSimpleName();
    /**
     * Public and final, so callers change the contents in place instead of replacing the list, and
     * after a change they must notify the adapter so getItemCount and onBindViewHolder see the
     * same data.
     */
    public final List<GoodsAdItem> dataList = new LinkedList<>();

    @Override
    public InnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Uses the two-argument constructor so the holder's adapter field is set, because the
        // click listeners made in init call through that field. attachToRoot is false because
        // RecyclerView attaches the cell itself.
        return new InnerViewHolder(LayoutInflater.from(parent.getContext())
                                                .inflate(R.layout.cell_goods_ad_display, parent, false), this);
    }

    @Override
    public void onBindViewHolder(InnerViewHolder holder, int position)
    {
        // All binding is done in init, which reads the item at this position.
        holder.init(dataList.get(position));
    }

    @Override
    public int getItemCount()
    {
        return dataList.size();
    }

    /**
     * Looks up every view of one cell once, in the constructor, then rebinds them to a new item
     * through init each time the holder is reused.
     */
    public static class InnerViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Back reference used by the click listeners; only the two-argument constructor sets it.
         */
        private MyShopProfileCellAdapter adapter;

        public InnerViewHolder(View itemView)
        {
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

            // 设置删除线
            origPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            // setFlags on the line above replaces all paint flags with just strike-through, which
            // drops anti-aliasing, so it is switched back on here.
            origPriceView.getPaint().setAntiAlias(true);
            // The follow box and forward view stay hidden in every cell of this list, and the
            // contact view gets a fixed label, so these are set once per holder rather than on
            // each bind.
            concernedCheckBox.setVisibility(View.GONE);
            forwardView.setVisibility(View.GONE);
            contactView.setText("删除");
        }

        public InnerViewHolder(View itemView, MyShopProfileCellAdapter adapter)
        {
            this(itemView);
            this.adapter = adapter;
        }

        private ImageView avatarView;
        private TextView shopNameView;
        private TextView fansNumView;
        private CheckBox concernedCheckBox;
        private TextView contactView;
        private AlignTextView contentView;
        private TrbToggleTextView showFullView;
        private View imgPanel;
        /**
         * Three thumbnail slots; init shows at most this many images however many ids an item has.
         */
        private ImageView[] imgViewArray = new ImageView[3];
        private TextView curtPriceView;
        private TextView origPriceView;
        private TextView shareView;
        private TextView forwardView;

        /**
         * Rewrites the cell from goodsAdItem, and each branch sets both the shown and the hidden
         * case so nothing from the holder's previous item is left behind.
         */
        private void init(GoodsAdItem goodsAdItem)
        {
            // 设置头像
            if (StringUtils.isNotEmpty(goodsAdItem.imageHead)) // Avatar
            {
                final String url = NetworkApiUrlSet.imgOnlineSmall
                        + goodsAdItem.imageHead;
                // The avatar URL is the small-image base URL with the item's imageHead appended.
                Glide.with(App.instance).load(url).into(avatarView);
            }
            else
            {
                // Clearing cancels any load still running for a previous item and empties the
                // view, so a reused cell with no avatar doesn't show the last one.
                Glide.with(App.instance).clear(avatarView);
            }

            // 设置名称
            shopNameView.setText(StringUtils.isEmpty(goodsAdItem.userName) ? "" : goodsAdItem.userName); // User name

            // 粉丝数
            fansNumView.setText("粉丝数：" + goodsAdItem.fansNum); // Fans Num

            // 设置自己的状态
            contactView.setVisibility(View.GONE);
            // The lambda captures this bind's goodsAdItem, so setting the listener again on every
            // bind keeps the click tied to the current item.
            contactView.setOnClickListener(v -> adapter.handleShowContactWay(v.getContext(), goodsAdItem));

            // 点开查看全文
            if (StringUtils.isEmpty(goodsAdItem.content))
            {
                // With no text, both the text view and its toggle are hidden.
                showFullView.setVisibility(View.GONE);
                contentView.setVisibility(View.GONE);
            }
            else
            {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(goodsAdItem.content);
                // More than three lines shows the toggle. For example, a six-line text shows it
                // and a two-line text does not. The lines are counted once the text is laid out.
                contentView.post(() ->
                {
                    final boolean isNeedShowDetailsBtn = contentView.getLineCount() > 3;
                    showFullView.setVisibility(isNeedShowDetailsBtn ? View.VISIBLE : View.GONE);
                    // When state is true the text is cut to three lines, otherwise it gets as many
                    // lines as it lays out to; a null callback clears one left on this holder by a
                    // previous item.
                    showFullView.setCallback(isNeedShowDetailsBtn ? (v, state) -> contentView.setLines(state ? 3
                                                                                                              : contentView
                                                                                                                      .getLineCount())
                                                                  : null);
                });
            }

            // 设置图片
            if (StringUtils.isEmpty(goodsAdItem.resIdArray))
            {
                imgPanel.setVisibility(View.GONE);
            }
            else
            {
                // Image ids are joined with ';'. String.split drops trailing empty strings, so a
                // value made only of separators, such as ";", gives an empty array and is handled
                // by the branch below.
                final String[] resIDArray = goodsAdItem.resIdArray.split(";");
                Log.v(TAG, "init: resIDArray: " + Arrays.toString(resIDArray));

                if (resIDArray.length <= 0)
                {
                    imgPanel.setVisibility(View.GONE);
                }
                else
                {
                    imgPanel.setVisibility(View.VISIBLE);
                    // Slots are reset to INVISIBLE, not GONE, so unused slots keep their space,
                    // and click listeners left from a previous item are removed.
                    for (ImageView imgView : imgViewArray) // 重置
                    {
                        imgView.setVisibility(View.INVISIBLE);
                        imgView.setOnClickListener(null);
                    }
                    // For example, four ids fill all 3 slots, while two ids fill slots 0 and 1 and
                    // leave slot 2 invisible.
                    final int titleImgCount = Math.min(resIDArray.length, 3);
                    for (int i = 0; i < titleImgCount; i++)
                    {
                        final int idx = i;
                        final ImageView imgView = imgViewArray[idx];
                        imgView.setVisibility(View.VISIBLE);
                        final String url = NetworkApiUrlSet.imgOnlineSmall
                                + resIDArray[idx];
                        // thumbnail(0.1f) first shows the same image at a tenth of its size while
                        // the full one loads.
                        Glide.with(App.instance).load(url).thumbnail(0.1f).into(imgView);
                        // Every thumbnail opens the same detail screen for the whole item; the
                        // index only picks the slot and the image id.
                        imgView.setOnClickListener(v -> adapter.handleShowAdBigImagesView(v.getContext(), goodsAdItem));
                        Log.v(TAG, "init: resIDArray: Glide set picture into ImageView");
                    }
                }
            }

            // 设置价格
            curtPriceView.setText("批发价：¥ " + goodsAdItem.curtPrice); // Curt price
            // This price is drawn struck through because of the paint flags set in the
            // constructor.
            origPriceView.setText("市场价：¥ " + goodsAdItem.origPrice); // Orig price

            // 设置分享
            shareView.setVisibility(View.GONE);
            shareView.setOnClickListener(v ->
                                         {

                                         });
            forwardView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills a new contact dialog with the item's phone and WeChat id and shows it, using the
     * clicked view's context.
     */
    private synchronized void handleShowContactWay(Context context, GoodsAdItem itemData)
    {
        final ShowAdOwnerContactsDialog contactsDialog = new ShowAdOwnerContactsDialog(context);
        contactsDialog.setCallPhone(itemData.contactPhone);
        contactsDialog.setWeChatID(itemData.wechatId);
        contactsDialog.show();
    }

    private void handleShowAdBigImagesView(Context context, GoodsAdItem itemData)
    {
        Log.d(TAG, "handleShowAdBigImagesView: ");
        Intent intent = new Intent(context, DisplayAdItemDetailActivity.class);
        // The whole item goes as JSON under the key AD_ITEM, so the detail screen must read that
        // key and parse a GoodsAdItem back from it.
        intent.putExtra("AD_ITEM", new Gson().toJson(itemData));
        context.startActivity(intent);
    }
}
