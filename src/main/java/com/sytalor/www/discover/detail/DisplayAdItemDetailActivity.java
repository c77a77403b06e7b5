/*
 * Shows the images of an ad item passed as JSON under AD_ITEM, first as a horizontal snapping
 * pager and then as a vertical list of every image. The pager holds at most the first three image
 * URLs plus a trailing null page. Swiping right onto that blank page and letting it settle calls
 * showAllImageList, which swaps the layout manager, listeners and adapter on the same
 * RecyclerView. The back key and the action-bar left button swap them back. Whether
 * allImageAdapter is null is the shared flag for which mode is showing, and tapping a pager image
 * toggles the action bar.
 */
package com.sytalor.www.discover.detail;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.sytalor.www.R;
import com.sytalor.www.app.App;
import com.sytalor.www.network.entity.GoodsAdItem;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.view.TrbActionBarView;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.android.superapp.widget.TrbToast;
import com.telravio.javax.string.StringUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class DisplayAdItemDetailActivity extends BaseActivity {
  public static final String AD_ITEM = "AD_ITEM";
  private TrbActionBarView actionBarView;
  private RecyclerView recyclerView;
  private ImageListAdapter adapter;
  /**
   * Non-null only while the vertical list is shown; a new one is created each time the list opens.
   */
  private AllImageAdapter allImageAdapter;
  /**
   * Snaps the pager one image per swipe; the vertical list of all images scrolls freely.
   */
  private final PagerSnapHelper snapHelper = new PagerSnapHelper();
  /**
   * After each setActionBarViewVisibility call this equals whether the bar is visible; it starts
   * true so the first call in onCreate hides the bar and sets it false.
   */
  private boolean showActionBarView = true;
  /**
   * Every image URL in the order of the ids; it feeds the vertical list and the total in the pager
   * counter.
   */
  private List<String> allImgUrlList = new LinkedList<>();
  /**
   * Up to three URLs followed by one null entry; for five ids it holds three URLs and null, four
   * items in all.
   */
  private List<String> showImgUrlList = new LinkedList<>();
  /**
   * The list's top margin from the layout, saved when the pager zeroes it and restored when the
   * vertical list needs room below the action bar.
   */
  private int marginTop = 0;

  @Override
  protected int onBindContentViewID() {
    return R.layout.activity_display_ad_item_detail;
  }

  @Override
  public void onBindViews(Bundle savedInstanceState) {
    actionBarView =
        findViewById(R.id.actionBarView_DisplayAdItemDetailActivity);
    recyclerView =
        findViewById(R.id.recyclerView_DisplayAdItemDetailActivity);
  }

  @Override
  public void onBackPressed() {
    if (allImageAdapter != null) {
      FrameLayout.LayoutParams params =
          (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
      // At this point the margin holds the restored value, so reading it again keeps it for the
      // next switch to the list.
      marginTop = params.topMargin;
      params.topMargin = 0;
      recyclerView.setLayoutParams(params);
      actionBarView.getTitleView().setText("");
      actionBarView.setVisibility(View.GONE);
      LinearLayoutManager layoutManager =
          new LinearLayoutManager(DisplayAdItemDetailActivity.this);
      layoutManager.setOrientation(RecyclerView.HORIZONTAL);
      recyclerView.setLayoutManager(layoutManager);
      // Removes the list's listener so only one paging listener is attached.
      recyclerView.clearOnScrollListeners();
      recyclerView.addOnScrollListener(new RecyclerViewOnScrollListener());
      snapHelper.attachToRecyclerView(recyclerView);
      recyclerView.setAdapter(adapter);
      adapter.notifyDataSetChanged();
      // Size minus two is the last real image, just before the blank page; with five ids that is
      // index 2, the third image.
      recyclerView.scrollToPosition(showImgUrlList.size() - 2);
      // Null marks the pager as active again, which is what both back handlers and
      // showAllImageList test.
      allImageAdapter = null;
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    actionBarView.setBackgroundColor(Color.TRANSPARENT);
    // Performs the same switch back as onBackPressed, except the bar returns to the visibility
    // recorded in showActionBarView instead of being hidden, and with the pager showing it closes
    // the activity.
    actionBarView.getLeftBtn().setOnClickListener(v -> {
      if (allImageAdapter != null) {
        FrameLayout.LayoutParams params =
            (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        marginTop = params.topMargin;
        params.topMargin = 0;
        recyclerView.setLayoutParams(params);
        actionBarView.getTitleView().setText("");
        actionBarView.setVisibility(showActionBarView ? View.VISIBLE : View.GONE);
        LinearLayoutManager layoutManager =
            new LinearLayoutManager(DisplayAdItemDetailActivity.this);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerViewOnScrollListener());
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(showImgUrlList.size() - 2);
        allImageAdapter = null;
      } else {
        finish();
      }
    });
    // First call: the flag is true, so the bar goes GONE and the flag becomes false.
    setActionBarViewVisibility();
    LinearLayoutManager layoutManager = new LinearLayoutManager(
        DisplayAdItemDetailActivity.this);
    layoutManager.setOrientation(RecyclerView.HORIZONTAL);
    recyclerView.setLayoutManager(layoutManager);
    snapHelper.attachToRecyclerView(recyclerView);
    recyclerView.addOnScrollListener(new RecyclerViewOnScrollListener());
    Intent intent = getIntent();
    // With no intent the pager stays empty and no toast is shown.
    if (intent == null) {
      return;
    }
    String jsonText = intent.getStringExtra(AD_ITEM);
    Log.d(TAG, "onCreate: jsonText=" + jsonText);
    // A missing or empty extra shows a load-failure toast and leaves the adapter unset.
    if (!TextUtils.isEmpty(jsonText)) {
      Gson gson = new Gson();
      GoodsAdItem goodsAdItem = gson.fromJson(jsonText, GoodsAdItem.class);
      Log.d(TAG, "onCreate: " + goodsAdItem);
      if (!TextUtils.isEmpty(goodsAdItem.resIdArray)) {
        // Ids are separated by semicolons; each becomes a URL by appending it to the online image
        // base.
        String[] resIdArray = goodsAdItem.resIdArray.split(";");
        for (int i = 0; i < resIdArray.length; i++) {
          String uri = NetworkApiUrlSet.imgOnlineNormal
              + resIdArray[i];
          allImgUrlList.add(uri);
          // Only indices 0 to 2 go into the pager; the others are reached through the vertical
          // list.
          if (i < 3) {
            showImgUrlList.add(uri);
          }
        }
      }
      // The null entry is added even when there are no ids, giving the blank last page that opens
      // the full list.
      showImgUrlList.add(null);
      adapter = new ImageListAdapter();
      recyclerView.setAdapter(adapter);
      // Queued to run after the current setup; zeroing the margin lets the pager start at the top
      // of the screen behind the transparent bar, while the old value is kept for the list.
      recyclerView.post(() -> {
        FrameLayout.LayoutParams params =
            (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        marginTop = params.topMargin;
        params.topMargin = 0;
        recyclerView.setLayoutParams(params);
      });
    } else {
      TrbToast.show("加载详情失败");
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  private void setActionBarViewVisibility() {
    // Shows the bar when the flag is false and hides it when true, then flips the flag so it
    // tracks the new state.
    actionBarView.setVisibility(showActionBarView ? View.GONE : View.VISIBLE);
    showActionBarView = !showActionBarView;
  }

  private void showAllImageList() {
    // Title and visibility are set on every call, even when the list is already open.
    actionBarView.getTitleView().setText("详情");
    actionBarView.setVisibility(View.VISIBLE);
    // Repeated triggers do not rebuild the list once it exists.
    if (allImageAdapter == null) {
      FrameLayout.LayoutParams params =
          (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
      // Restores the saved margin so the list starts below the now visible bar.
      params.topMargin = marginTop;
      recyclerView.setLayoutParams(params);
      LinearLayoutManager layoutManager = new LinearLayoutManager(this);
      layoutManager.setOrientation(RecyclerView.VERTICAL);
      recyclerView.setLayoutManager(layoutManager);
      // The pager's snapping and scroll listeners are taken off; going back to the pager adds
      // them again.
      snapHelper.attachToRecyclerView(null);
      recyclerView.clearOnScrollListeners();
      // This listener only calls the default behaviour.
      recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
                                         int newState) {
          super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
        }
      });
      allImageAdapter = new AllImageAdapter();
      recyclerView.setAdapter(allImageAdapter);
    }
  }

  private class ImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater layoutInflater =
        LayoutInflater.from(DisplayAdItemDetailActivity.this);

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = layoutInflater
          .inflate(R.layout.cell_load_show_raw_image, parent, false);
      return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      Log.d(TAG, "onBindViewHolder() called with: position = [" + position + "]");
      MyViewHolder myViewHolder = (MyViewHolder) holder;
      // Position indexes showImgUrlList, matching getItemCount below.
      String uri = showImgUrlList.get(position);
      // TextUtils.isEmpty treats null as empty, so the trailing null entry takes the else branch.
      if (!TextUtils.isEmpty(uri)) {
        myViewHolder.imageView.setVisibility(View.VISIBLE);
        myViewHolder.progressBar.setVisibility(View.VISIBLE);
        myViewHolder.curtIndexView.setVisibility(View.VISIBLE);
        Glide.with(App.instance)
            .load(Uri.parse(uri))
            .thumbnail(0.1F)
            .into(myViewHolder.imageView);
        // The counter is position plus one over the count of all images, so with five ids the
        // third page shows 3/5.
        myViewHolder.curtIndexView.setText(
            String.format(Locale.getDefault(), "%d/%d", position + 1, allImgUrlList.size()));
      } else {
        myViewHolder.imageView.setVisibility(View.VISIBLE);
        myViewHolder.progressBar.setVisibility(View.GONE);
        myViewHolder.curtIndexView.setVisibility(View.GONE);
        // Clearing stops a recycled holder from still showing an earlier image on the blank page.
        Glide.with(App.instance).clear(myViewHolder.imageView);
        myViewHolder.imageView.setBackgroundColor(Color.WHITE);
      }
      // Set on every bind, the blank page included, so a tap on any pager page toggles the action
      // bar.
      myViewHolder.imageView.setOnClickListener(view -> setActionBarViewVisibility());
    }

    @Override
    public int getItemCount() {
      return showImgUrlList.size();
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {
      private ImageView imageView;
      private ProgressBar progressBar;
      private TextView curtIndexView;

      MyViewHolder(@NonNull View itemView) {
        super(itemView);
        imageView =
            itemView.findViewById(R.id.imageVIew_RawImageItemList);
        progressBar =
            itemView.findViewById(R.id.progressBar_RawImageItemList);
        curtIndexView =
            itemView.findViewById(R.id.curtIndex_TextView_RawImageItemList);
      }
    }
  }

  private class AllImageAdapter extends RecyclerView.Adapter<AllImageAdapter.MyViewHolder> {
    private LayoutInflater layoutInflater =
        LayoutInflater.from(DisplayAdItemDetailActivity.this);

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view =
          layoutInflater.inflate(R.layout.cell_detail_all_img_list, parent, false);
      return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
      // Indexes allImgUrlList, which holds every image rather than the pager's three.
      String uri = allImgUrlList.get(position);
      if (StringUtils.isNotEmpty(uri)) {
        Glide.with(App.instance)
            .load(Uri.parse(uri))
            .thumbnail(0.1F)
            .into(holder.imageView);
      }
    }

    @Override
    public int getItemCount() {
      Log.d(TAG, "AllImageAdapter: getItemCount() returned: " + allImgUrlList.size());
      return allImgUrlList.size();
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {
      private ImageView imageView;

      public MyViewHolder(@NonNull View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.imageView_CellDetailAllImgList);
      }
    }
  }

  private class RecyclerViewOnScrollListener extends RecyclerView.OnScrollListener {
    /**
     * True when the latest scroll step moved right; a leftward or zero step clears it.
     */
    private boolean isSlidingToLast = false;

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
      LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
      if (manager == null) {
        super.onScrollStateChanged(recyclerView, newState);
        return;
      }
      // 获取最后一个完全显示的itemPosition
      int lastVisibleItem = manager.findLastCompletelyVisibleItemPosition();
      int itemCount = manager.getItemCount();
      // 判断是否滚动到底部，并且是向右滚动
      if (newState == RecyclerView.SCROLL_STATE_IDLE
          && lastVisibleItem == itemCount - 1) {
        Log.d(TAG, "onScrollStateChanged: isSlidingToLast=" + isSlidingToLast);
        // Settling on the last page after a leftward step does not open the list.
        if (isSlidingToLast) {
          // runOnUiThread runs the switch at once when already called on the main thread.
          runOnUiThread(() -> showAllImageList());
        }
      }
      super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
      // dx is 0 while scrolling vertically, so this listener would not reopen the vertical list;
      // it is taken off there all the same.
      isSlidingToLast = dx > 0;
      super.onScrolled(recyclerView, dx, dy);
    }
  }
}
