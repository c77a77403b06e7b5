/*
 * Drives a goods-publishing form that gathers a description, images, two prices, a goods number, a
 * classification, a ship-from city and search keywords into one shared GoodsPublishInfo. The text
 * watchers, onActivityResult and two RecyclerView adapters all read and write that object
 * directly. Editor and selector screens opened with startActivityForResult report back through
 * onActivityResult, which stores the values and posts showGoodsPublishInfo to redraw every field;
 * onResume redraws as well. The image list ends with a TYPE_ADD placeholder cell, which
 * updateGoodsImgList leaves off once the list reaches thirty entries. Publishing checks the fields
 * in order, then either uploads local images and feeds the returned IDs into the publish request,
 * or, for a forwarded draft, sends the IDs its images already carry.
 */
package com.sytalor.www.publish;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.sytalor.www.R;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.common.activity.GoodsClassificationSelectorActivity;
import com.sytalor.www.common.activity.LocationSelectorActivity;
import com.sytalor.www.common.activity.SingleLineEditActivity;
import com.sytalor.www.common.entity.GoodsPublishInfo;
import com.sytalor.www.common.other.GlideEngine;
import com.sytalor.www.network.publish.PublishGoodsTask;
import com.sytalor.www.network.publish.UploadGoodsImageTask;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.view.AlignTextView;
import com.telravio.android.superapp.view.TrbActionBarView;
import com.telravio.android.superapp.view.TrbTitleTitleItemView;
import com.telravio.android.superapp.widget.BaseFragment;
import com.telravio.android.superapp.widget.TrbToast;
import com.telravio.javax.collection.CollectionUtils;
import com.telravio.javax.string.StringUtils;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The form's state lives in goodsPublishInfo rather than in the views, and showGoodsPublishInfo
 * rebuilds the views from it, so whatever is assigned to that public field before the page resumes
 * is what the form shows.
 */
@SuppressLint("NonConstantResourceId")
public class PublishFragment extends BaseFragment {
    /**
     * Replaced with a fresh object after each successful publish; both adapters read this field on
     * every call, so they follow the replacement without being recreated.
     */
    public GoodsPublishInfo goodsPublishInfo = new GoodsPublishInfo();
    /**
     * Read only in onBindViews, so it has to be set before the views are bound for the left button
     * to change.
     */
    public TrbActionBarViewParams trbActionBarViewParams;

    /**
     * Holds overrides for the action bar; a null leftBtnText leaves the left button as the layout
     * defines it.
     */
    public static class TrbActionBarViewParams {
        public String leftBtnText;
    }

    //--------------------------------------------------------------------------------------------
    private RecyclerView keywordRecyclerView;

    private KeywordListAdapter keywordListAdapter;
    /**
     * Kept as a field because the selector result, delete and drag paths each notify it after
     * changing goodsImgList.
     */
    private GoodsImageListAdapter goodsImageListAdapter;

    private EditText goodsDescriptionView;
    /**
     * Shows the trimmed description length, written by the description watcher.
     */
    private TextView goodsDescriptionCharCountView;
    private EditText curtPriceView;
    private EditText origPriceView;
    /**
     * These three labels are shown only when their matching value in goodsPublishInfo is non-empty
     * and are set to GONE otherwise.
     */
    private AlignTextView goodsNumberView;
    private AlignTextView goodsClassificationView;
    private AlignTextView addressSendFromView;

    //一批次最多上传图片数
    private final int IMG_MAX_NUM = 30;
    /**
     * Set right after the image selector opens and cleared by the next showGoodsPublishInfo, so
     * the resume that follows the selector skips the placeholder check and grid refresh once;
     * updateGoodsImgList refreshes the grid itself when the selection arrives.
     */
    private boolean backFromImgSelector = false;
    //--------------------------------------------------------------------------------------------
    private PublishPressDialog publishPressDialog;

    @Override
    public int onBindLayoutViewId() {
        return R.layout.fragment_publish;
    }

    /**
     * Finds the views, attaches watchers that copy input into goodsPublishInfo, sets up both lists
     * and drag sorting, and wires each item row to its editor screen. No field values are drawn
     * here; onResume does that.
     */
    @Override
    public void onBindViews(Bundle savedInstanceState) {
        //--------------------------------------------------------------------------------------------
        if (trbActionBarViewParams != null) {
            //在此修改TrbActionBarView控件
            TrbActionBarView trbActionBarView = findViewById(R.id.trbActionBarView_PublishFragment);

            // Only a non-null text makes the left button visible and sets its label; otherwise its
            // visibility is left as the layout sets it.
            if (trbActionBarViewParams.leftBtnText != null) {
                trbActionBarView.getLeftBtn().setVisibility(View.VISIBLE);
                trbActionBarView.getLeftBtn().setText(trbActionBarViewParams.leftBtnText);
            }
        }

        //--------------------------------------------------------------------------------------------
        goodsDescriptionView = findViewById(R.id.goodsDescription_EditText_PublishFragment);
        goodsDescriptionCharCountView = findViewById(R.id.goodsDescriptionCharCount_TextView_PublishFragment);

        RecyclerView goodsImgRecyclerView = findViewById(R.id.goodsImg_RecyclerView_PublishFragment);

        curtPriceView = findViewById(R.id.curtPrice_EditText_PublishFragment);
        origPriceView = findViewById(R.id.origPrice_EditText_PublishFragment);

        TrbTitleTitleItemView goodsNumberItemView = findViewById(R.id.goodsNumber_TrbTitleTitleItemView_PublishFragment);
        goodsNumberView = findViewById(R.id.goodsNumber_AlignTextView_PublishFragment);

        TrbTitleTitleItemView goodsClassificationItemView = findViewById(R.id.goodsClassification_TrbTitleTitleItemView_PublishFragment);
        goodsClassificationView = findViewById(R.id.goodsClassification_AlignTextView_PublishFragment);

        TrbTitleTitleItemView goodsPropertiesPriceItemView = findViewById(R.id.goodsPropertiesPrice_TrbTitleTitleItemView_PublishFragment);

        TrbTitleTitleItemView addressSendFromItemView = findViewById(R.id.addressSendFrom_TrbTitleTitleItemView_PublishFragment);
        addressSendFromView = findViewById(R.id.addressSendFrom_AlignTextView_PublishFragment);

        TrbTitleTitleItemView searchKeywordItemView = findViewById(R.id.searchKeyword_TrbTitleTitleItemView_PublishFragment);

        keywordRecyclerView = findViewById(R.id.searchKeyword_RecyclerView_PublishFragment);

        // The view's context is passed on so the progress dialog is created against it.
        findViewById(R.id.publish_View_PublishFragment).setOnClickListener((v -> {
            handlePublishViewClicked(v.getContext());
        }));

        //--------------------------------------------------------------------------------------------
        goodsDescriptionView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed before storing, so a description made only of spaces becomes empty and
                // fails the publish check; the count label shows the trimmed length, not the raw
                // length in the box.
                String text = s.toString().trim();
                goodsPublishInfo.goodsDescription = text;
                goodsDescriptionCharCountView.setText(text.length() + "/50字");
            }
        });
        curtPriceView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Prices are kept as trimmed strings; nothing here parses them as numbers, and
                // publishing only checks that they are non-empty.
                goodsPublishInfo.goodsCurtPrice = s.toString().trim();
            }
        });
        origPriceView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                goodsPublishInfo.goodsOrigPrice = s.toString().trim();
            }
        });
        //--------------------------------------------------------------------------------------------
        LinearLayoutManager keywordLayoutManager = new LinearLayoutManager(getActivity());
        keywordLayoutManager.setOrientation(RecyclerView.VERTICAL);
        keywordRecyclerView.setLayoutManager(keywordLayoutManager);
        keywordListAdapter = new KeywordListAdapter();
        keywordRecyclerView.setAdapter(keywordListAdapter);

        // The image grid has three columns. Its adapter reads goodsPublishInfo.goodsImgList
        // directly, so list edits need a notify call to show.
        goodsImgRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        goodsImgRecyclerView.setAdapter(goodsImageListAdapter = new GoodsImageListAdapter());

        //RecyclerView拖拽排序
        ItemTouchHelper.Callback callback = new RecyclerViewDragHelperCallback();
        // RecyclerViewDragHelperCallback reorders goodsImgList itself on each move, so the
        // adapter's order and the list stay in step.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(goodsImgRecyclerView);

        // Each item opens its screen for a result with a request code and puts a matching negative
        // result code in the extras; onActivityResult accepts a result only when both match, for
        // example request 1000 with result -1000 for the goods number.
        goodsNumberItemView.setCallback((TrbTitleTitleItemView v) -> {
            Intent intent = new Intent(App.instance, SingleLineEditActivity.class);
            intent.putExtra("VIEW_TITLE", "商品货号");
            intent.putExtra("VIEW_HINT", "请输入商品货号");
            // The current goods number is passed in so the editor opens with it ready to edit.
            intent.putExtra("VIEW_CONTENT", goodsNumberView.getText().toString());
            intent.putExtra("VIEW_RESULT_CODE", -1000);
            startActivityForResult(intent, 1000);
        });
        goodsClassificationItemView.setCallback((TrbTitleTitleItemView v) -> {
            Intent intent = new Intent(App.instance, GoodsClassificationSelectorActivity.class);
            intent.putExtra("RESULT_CODE", -1100);
            startActivityForResult(intent, 1100);
        });
        // Returns through request 1200, which onActivityResult only logs; nothing is stored from
        // it.
        goodsPropertiesPriceItemView.setCallback((TrbTitleTitleItemView v) -> {
            Intent intent = new Intent(App.instance, SingleLineEditActivity.class);
            intent.putExtra("VIEW_TITLE", "商品货号");
            intent.putExtra("VIEW_HINT", "商品货号");
            intent.putExtra("VIEW_CONTENT", "商品货号");
            intent.putExtra("VIEW_RESULT_CODE", -1200);
            startActivityForResult(intent, 1200);
        });
        // The location result carries PROVINCE and CITY; only the city is shown, checked and
        // published.
        addressSendFromItemView.setCallback((TrbTitleTitleItemView v) -> {
            Intent intent = new Intent(App.instance, LocationSelectorActivity.class);
            intent.putExtra("RESULT_CODE", -1300);
            startActivityForResult(intent, 1300);
        });
        // The editor opens empty each time because each accepted result adds one new keyword
        // instead of editing an existing one.
        searchKeywordItemView.setCallback((TrbTitleTitleItemView v) -> {
            Intent intent = new Intent(App.instance, SingleLineEditActivity.class);
            intent.putExtra("VIEW_TITLE", "搜索关键字");
            intent.putExtra("VIEW_HINT", "请输入搜索关键字");
            intent.putExtra("VIEW_CONTENT", "");
            intent.putExtra("VIEW_RESULT_CODE", -1400);
            startActivityForResult(intent, 1400);
        });
        //--------------------------------------------------------------------------------------------
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from goodsPublishInfo each time the page returns to the front, including after
        // the editor and selector screens close.
        showGoodsPublishInfo();
    }

    /**
     * Each branch only stores values into goodsPublishInfo; the views are updated by the redraw
     * posted at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no data, such as a back press, leaves goodsPublishInfo untouched and also
        // skips the posted redraw.
        if (data == null) {
            super.onActivityResult(requestCode, resultCode, null);
            return;
        }

        if (requestCode == 1000 && resultCode == -1000) {
            goodsPublishInfo.goodsNumber = data.getStringExtra("VIEW_CONTENT");

        } else if (requestCode == 1100 && resultCode == -1100) {
            // All three classification levels are stored, but only CLASS_2 is shown, checked and
            // published.
            goodsPublishInfo.goodsClass0 = data.getStringExtra("CLASS_0");
            goodsPublishInfo.goodsClass1 = data.getStringExtra("CLASS_1");
            goodsPublishInfo.goodsClass2 = data.getStringExtra("CLASS_2");

        } else if (requestCode == 1200 && resultCode == -1200) {
            Log.d(TAG, "onActivityResult: 商品属性及价格区间");

        } else if (requestCode == 1300 && resultCode == -1300) {
            //获取地址选择返回的地址信息
            goodsPublishInfo.addressSendFromProvince = data.getStringExtra("PROVINCE");
            goodsPublishInfo.addressSendFromCity = data.getStringExtra("CITY");

        } else if (requestCode == 1400 && resultCode == -1400) {
            // A keyword is added only when it is non-empty and not already present, so entering
            // "red" twice leaves one copy.
            String keyword = data.getStringExtra("VIEW_CONTENT");
            if (StringUtils.isNotEmpty(keyword)) {
                boolean isExist = false;
                for (String k : goodsPublishInfo.keywordList) {
                    isExist = Objects.equals(k, keyword);
                    if (isExist) break;
                }
                if (!isExist) goodsPublishInfo.keywordList.add(keyword);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

        //post这个Runnable之后，此页面在onResume()方法执行后会刷新一次显示
        App.handler.post(this::showGoodsPublishInfo);
    }

    /**
     * Redraws every field from goodsPublishInfo. Calling setText on the price and description
     * boxes fires their TextWatchers, which write the trimmed text back into goodsPublishInfo.
     */
    private void showGoodsPublishInfo() {
        //去除输入框首尾的空值才显示
        //首尾是空值则直接不显示
        goodsDescriptionView.setText(StringUtils.isNotEmpty(goodsPublishInfo.goodsDescription) ? goodsPublishInfo.goodsDescription : "");

        //从图片选择器返回时先不刷新列表
        if (!backFromImgSelector) {
            // Appends a TYPE_ADD cell when none is present, so the grid shows an add button even
            // for a draft with no images.
            boolean hasAddView = false;
            for (GoodsPublishInfo.ImageInfo img : goodsPublishInfo.goodsImgList) {
                if (img.type == GoodsPublishInfo.ImageInfo.TYPE_ADD) {
                    hasAddView = true;
                    break;
                }
            }
            if (!hasAddView) {
                GoodsPublishInfo.ImageInfo img = new GoodsPublishInfo.ImageInfo();
                img.type = GoodsPublishInfo.ImageInfo.TYPE_ADD;
                goodsPublishInfo.goodsImgList.add(img);
            }
            goodsImageListAdapter.notifyDataSetChanged();
        }
        // Cleared on every call, so only the first redraw after opening the selector skips the
        // image block.
        backFromImgSelector = false;

        curtPriceView.setText(goodsPublishInfo.goodsCurtPrice);
        origPriceView.setText(goodsPublishInfo.goodsOrigPrice);

        if (StringUtils.isNotEmpty(goodsPublishInfo.goodsNumber)) {
            goodsNumberView.setVisibility(View.VISIBLE);
            goodsNumberView.setText(goodsPublishInfo.goodsNumber);
        } else {
            goodsNumberView.setVisibility(View.GONE);
        }

        // Only the deepest classification level decides whether the label shows.
        if (StringUtils.isNotEmpty(goodsPublishInfo.goodsClass2)) {
            goodsClassificationView.setVisibility(View.VISIBLE);
            goodsClassificationView.setText(goodsPublishInfo.goodsClass2);
        } else {
            goodsClassificationView.setVisibility(View.GONE);
        }

        // For a forwarded draft, the stored city is kept. Otherwise the cached "shippingAddress"
        // is taken only while the draft has no city, so a city picked for it stays.
        if (goodsPublishInfo.isForward) {
            if (StringUtils.isEmpty(goodsPublishInfo.addressSendFromCity)) {
                addressSendFromView.setVisibility(View.GONE);
            } else {
                addressSendFromView.setVisibility(View.VISIBLE);
                addressSendFromView.setText(goodsPublishInfo.addressSendFromCity);
            }
        } else {
            if (StringUtils.isEmpty(goodsPublishInfo.addressSendFromCity)) {
                goodsPublishInfo.addressSendFromCity = UserCacheInfo.get("shippingAddress");
            }
            String city = goodsPublishInfo.addressSendFromCity;
            if (StringUtils.isEmpty(city)) {
                addressSendFromView.setVisibility(View.GONE);
            } else {
                addressSendFromView.setVisibility(View.VISIBLE);
                addressSendFromView.setText(city);
            }
        }

        // History is loaded only for a non-forwarded draft whose keyword list is empty; a
        // forwarded draft keeps its own list, and a non-empty list is left alone.
        if (!goodsPublishInfo.isForward && CollectionUtils.isEmpty(goodsPublishInfo.keywordList)) {
            //获取历史数据
            SharedPreferences sharedPreferences = Objects.requireNonNull(getActivity()).getPreferences(Context.MODE_PRIVATE);
            // Reads the JSON string array that uploadGoodsPublishInfo saves after a successful
            // publish, from the Activity's private preferences under the same key.
            String keywordListString = sharedPreferences.getString("keyword_list", null);
            if (StringUtils.isNotEmpty(keywordListString)) {
                Gson gson = new Gson();
                String[] keywordListStringArray = gson.fromJson(keywordListString, String[].class);
                // A null or empty parsed array leaves the list as it is.
                if (keywordListStringArray != null && keywordListStringArray.length > 0) {
                    // Cleared before filling so the stored keywords replace the list rather than
                    // add to it.
                    goodsPublishInfo.keywordList.clear();
                    goodsPublishInfo.keywordList.addAll(Arrays.asList(keywordListStringArray));
                }
            }
        }

        // With no keywords the list view is hidden; otherwise the adapter rebinds from
        // keywordList.
        if (!goodsPublishInfo.keywordList.isEmpty()) {
            keywordRecyclerView.setVisibility(View.VISIBLE);
            keywordListAdapter.notifyDataSetChanged();
        } else {
            keywordRecyclerView.setVisibility(View.GONE);
        }
    }

    //弹出上传图片选择器
    private void showAddGoodsImageSelectView() {
        int size = goodsPublishInfo.goodsImgList.size();
        //当前商品图片列表最后一个一定是+号，因此判断是否是+号
        boolean isLastIndexAdd = goodsPublishInfo.goodsImgList.get(size - 1).type == GoodsPublishInfo.ImageInfo.TYPE_ADD;
        // When the last cell is not the add placeholder, no selector is opened.
        if (!isLastIndexAdd) return;

        // size counts the add cell, and the cap is the room left for images: 5 cells (4 images
        // plus the add cell) gives 30 - 5 + 1 = 26, 30 cells gives 1, and a list holding only the
        // add cell falls to the else branch and allows 30.
        int forSelectCount;
        if (size == IMG_MAX_NUM) {
            //最后这一个是+号
            forSelectCount = 1;
        } else if (1 < size && size < IMG_MAX_NUM) {
            int forAddShowCount = IMG_MAX_NUM - size + 1;
            //最多只允许再选n张
            forSelectCount = forAddShowCount;
        } else {
            forSelectCount = IMG_MAX_NUM;
        }

        Log.i(TAG, "showAddGoodsImageSelectView: forSelectCount=" + forSelectCount);

        PictureSelector.create(getActivity())
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .isMaxSelectEnabledMask(true)
                .maxSelectNum(forSelectCount)
                .minSelectNum(1)
                .imageSpanCount(4)
                .isReturnEmpty(true)
                .selectionMode(PictureConfig.MULTIPLE)
                .isPreviewImage(true)
                .isZoomAnim(true)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        if (result == null || result.isEmpty()) return;

                        // Each selected file becomes an image entry with its real path and a file
                        // URI built from that path; grid cells load the URI, and the upload reads
                        // the path.
                        final List<GoodsPublishInfo.ImageInfo> list = new LinkedList<>();
                        for (LocalMedia media : result) {
                            GoodsPublishInfo.ImageInfo image = new GoodsPublishInfo.ImageInfo();
                            image.absPath = media.getRealPath();
                            image.uriString = Uri.fromFile(new File(image.absPath)).toString();
                            list.add(image);
                        }

                        // Posted to App.handler so the list change and grid refresh run on the
                        // main thread.
                        App.handler.post(() -> updateGoodsImgList(list));
                    }

                    @Override
                    public void onCancel() {
                    }
                });

        // Set as soon as forResult returns, so the resume that follows when the selector screen
        // closes already sees it.
        backFromImgSelector = true;
    }

    private void updateGoodsImgList(List<GoodsPublishInfo.ImageInfo> list) {
        // An empty selection returns before the placeholder is removed, so the list is left
        // untouched.
        if (CollectionUtils.isEmpty(list)) return;

        //保证+号在最后
        GoodsPublishInfo.ImageInfo addButtonImageInfo
                = goodsPublishInfo.goodsImgList.remove(goodsPublishInfo.goodsImgList.size() - 1);

        // The last cell, the add placeholder, was taken off so new images land before it; it goes
        // back only while the list is under thirty. Example: 29 images plus 1 selected gives 30
        // images and no add cell, while 4 images plus 3 selected gives 7 images with the add cell
        // back.
        goodsPublishInfo.goodsImgList.addAll(list);

        //最多展示30个图片
        if (goodsPublishInfo.goodsImgList.size() < IMG_MAX_NUM) {
            goodsPublishInfo.goodsImgList.add(addButtonImageInfo);
        }

        goodsImageListAdapter.notifyDataSetChanged();
    }

    private void deleteAddedGoodsImage(int index) {
        // index is the holder's current adapter position, so it matches goodsImgList even after
        // drags.
        goodsPublishInfo.goodsImgList.remove(index);

        int size = goodsPublishInfo.goodsImgList.size();
        // A full list has no add cell, so removing one image brings it back: 30 images become 29
        // images plus the add cell.
        if (size > 0 && goodsPublishInfo.goodsImgList.get(size - 1).type != GoodsPublishInfo.ImageInfo.TYPE_ADD) {
            GoodsPublishInfo.ImageInfo image = new GoodsPublishInfo.ImageInfo();
            image.type = GoodsPublishInfo.ImageInfo.TYPE_ADD;
            goodsPublishInfo.goodsImgList.add(image);
        }

        goodsImageListAdapter.notifyDataSetChanged();
    }

    //点击发布按钮
    private void handlePublishViewClicked(Context context) {
        //商品描述
        if (StringUtils.isEmpty(goodsPublishInfo.goodsDescription)) {
            // The checks run in a fixed order and stop at the first failure, so one tap shows at
            // most one toast.
            TrbToast.show("请输入商品关键描述");
            return;
        }

        //商品图片
        if (CollectionUtils.isEmpty(goodsPublishInfo.goodsImgList) || goodsPublishInfo.goodsImgList.size() == 1) {
            // A size of one means only the add placeholder is in the list.
            TrbToast.show("请添加商品图片");
            return;
        }

        //批发价格
        if (StringUtils.isEmpty(goodsPublishInfo.goodsCurtPrice)) {
            TrbToast.show("请输入商品批发价");
            return;
        }

        //市场价格
        if (StringUtils.isEmpty(goodsPublishInfo.goodsOrigPrice)) {
            TrbToast.show("请输入商品市场价");
            return;
        }

        //商品货号
        if (StringUtils.isEmpty(goodsPublishInfo.goodsNumber)) {
            TrbToast.show("请输入商品货号");
            return;
        }

        //商品分类
        if (StringUtils.isEmpty(goodsPublishInfo.goodsClass2)) {
            TrbToast.show("请选择商品分类");
            return;
        }

        //发货地址
        if (StringUtils.isEmpty(goodsPublishInfo.addressSendFromCity)) {
            TrbToast.show("请选择发货地址");
            return;
        }

        //搜索关键字
        if (CollectionUtils.isEmpty(goodsPublishInfo.keywordList)) {
            TrbToast.show("请输入搜索关键字");
            return;
        }

        //上传图片，如果非转发则可以保存信息
        publishPressDialog = new PublishPressDialog(context);
        // The progress maximum is the number of images, without the + placeholder.
        int imageCount = 0;
        for (GoodsPublishInfo.ImageInfo image : goodsPublishInfo.goodsImgList) if (image.type != GoodsPublishInfo.ImageInfo.TYPE_ADD) imageCount++;
        publishPressDialog.progressBar.setMax(imageCount);
        // Not cancelable, so the dialog stays up until a success or failure path dismisses it.
        publishPressDialog.dialog.setCancelable(false);
        publishPressDialog.dialog.show();

        // A forwarded draft's images already have server IDs, so the upload is skipped and those
        // IDs go straight into the publish request.
        if (goodsPublishInfo.isForward) {
            List<String> resIDList = new LinkedList<>();
            for (GoodsPublishInfo.ImageInfo image : goodsPublishInfo.goodsImgList) {
                //+号占位项没有资源ID
                if (image.type != GoodsPublishInfo.ImageInfo.TYPE_ADD) {
                    resIDList.add(image.resID);
                }
            }
            uploadGoodsPublishInfo(resIDList);
        } else {
            uploadGoodsImages();
        }
    }

    //上传图片，如果图片上传完成再上传商品发布信息
    private void uploadGoodsImages() {
        // Local paths are collected in grid order, skipping the add cell, so the upload follows
        // any drag reordering.
        UploadGoodsImageTask uploadGoodsImageTask = new UploadGoodsImageTask();
        for (GoodsPublishInfo.ImageInfo image : goodsPublishInfo.goodsImgList) {
            if (image.type != GoodsPublishInfo.ImageInfo.TYPE_ADD) {
                uploadGoodsImageTask.imgPathList.add(image.absPath);
            }
        }

        // Each callback posts to App.handler before it touches the dialog or starts the publish
        // request.
        uploadGoodsImageTask.callback = new UploadGoodsImageTask.Callback() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "handlePublishViewClicked: onFailure: ", e);

                App.handler.post(() -> {
                    publishPressDialog.dialog.dismiss();
                    TrbToast.show("上传失败");
                });
            }

            @Override
            public void onUploadProgress(int allFileCount, int curtCount) {
                Log.d(TAG, "handlePublishViewClicked: onUploadProgress() called with: allFileCount = [" + allFileCount + "], curtCount = [" + curtCount + "]");

                // curtCount is fed straight into the dialog progress, whose maximum was set to
                // the number of images.
                App.handler.post(() -> publishPressDialog.progressBar.setProgress(curtCount));
            }

            @Override
            public void onSuccess(List<String> resIDList) {
                Log.d(TAG, "handlePublishViewClicked: onSuccess: " + resIDList);

                // The returned IDs feed the publish request; on failure the chain stops with the
                // dialog dismissed.
                App.handler.post(() -> uploadGoodsPublishInfo(resIDList));
            }
        };

        uploadGoodsImageTask.start();
    }

    private void uploadGoodsPublishInfo(List<String> resIDList) {
        PublishGoodsTask task = new PublishGoodsTask();

        // Token and user ID are read from the user cache when the request is built.
        task.inputParams.token = UserCacheInfo.get("userToken");
        task.inputParams.userID = UserCacheInfo.get("userID");
        task.inputParams.goodsDescription = goodsPublishInfo.goodsDescription;

        // IDs are joined with semicolons and the trailing one is cut off: ["a", "b"] becomes
        // "a;b;" and then "a;b".
        StringBuilder builder = new StringBuilder();
        for (String resID : resIDList) {
            builder.append(resID).append(";");
        }
        String resIDString = builder.toString();
        resIDString = resIDString.substring(0, resIDString.length() - 1);
        task.inputParams.resIDArray = resIDString;

        task.inputParams.curtPrice = goodsPublishInfo.goodsCurtPrice;
        task.inputParams.origPrice = goodsPublishInfo.goodsOrigPrice;
        task.inputParams.goodsNumber = goodsPublishInfo.goodsNumber;
        task.inputParams.goodsClassification = goodsPublishInfo.goodsClass2;
        task.inputParams.addressSendFrom = goodsPublishInfo.addressSendFromCity;

        // Keywords are joined the same way; the list is non-empty here because
        // handlePublishViewClicked checks it before any upload starts.
        StringBuilder keywordBuilder = new StringBuilder();
        for (String keyword : goodsPublishInfo.keywordList) {
            keywordBuilder.append(keyword).append(";");
        }
        String keywordString = keywordBuilder.toString();
        keywordString = keywordString.substring(0, keywordString.length() - 1);
        task.inputParams.searchKeywordArray = keywordString;

        // Both callbacks post to App.handler before touching the dialog, the draft or the screen.
        task.post(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "uploadGoodsPublishInfo: onFailure: ", e);

                App.handler.post(() -> {
                    publishPressDialog.dialog.dismiss();
                    TrbToast.show("发布失败");
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                PublishGoodsTask.OutputParams out = null;
                try {
                    // Any exception while reading or parsing leaves out null, which the check
                    // below treats as a failure.
                    String httpResponseString = TrbHttpResponseParser.parseWithUTF8(response);
                    Log.d(TAG, "uploadGoodsPublishInfo: onResponse: " + httpResponseString);

                    Gson gson = new Gson();
                    out = gson.fromJson(httpResponseString, PublishGoodsTask.OutputParams.class);
                } catch (Exception e) {
                    Log.e(TAG, "uploadGoodsPublishInfo: onResponse: ", e);
                }

                // Only a parsed body with code 200 counts as success. An empty, unreadable or
                // unparsable body falls back to the generic failure message.
                boolean successful = (out != null && out.code == 200);
                String message = (out != null ? out.msg : "发布失败");

                if (!successful) {
                    App.handler.post(() -> {
                        publishPressDialog.dialog.dismiss();
                        TrbToast.show(message);
                    });
                } else {
                    App.handler.post(() -> {
                        //交给成功界面
                        final GoodsPublishInfo storedGoodsPublishInfo = goodsPublishInfo;
                        // The draft is swapped for a new object before the success screen opens,
                        // so the form comes back empty except for the fields carried over below.
                        goodsPublishInfo = new GoodsPublishInfo();

                        if (!storedGoodsPublishInfo.isForward) {
                            //这几个值不删，后续发布时不用重新输入，方便用户
                            goodsPublishInfo.goodsClass2 = storedGoodsPublishInfo.goodsClass2;
                            // The city is reset to the cached shipping address, not the one just
                            // published with.
                            goodsPublishInfo.addressSendFromCity = UserCacheInfo.get("shippingAddress");
                            // The same list object is handed to the new draft, so the published
                            // keywords stay filled in.
                            goodsPublishInfo.keywordList = storedGoodsPublishInfo.keywordList;

                            //同时存本地
                            String[] keywordArray = new String[storedGoodsPublishInfo.keywordList.size()];
                            Gson g = new Gson();
                            // Saved as a JSON string array under keyword_list, the key
                            // showGoodsPublishInfo reads when a new draft has no keywords.
                            String keywordListString = g.toJson(storedGoodsPublishInfo.keywordList.toArray(keywordArray));
                            SharedPreferences.Editor e = Objects.requireNonNull(getActivity()).getPreferences(Context.MODE_PRIVATE).edit();
                            e.putString("keyword_list", keywordListString);
                            e.apply();
                        }

                        publishPressDialog.dialog.dismiss();

                        // Started only after the dialog is dismissed, and only on the success
                        // path.
                        Intent intent = new Intent(App.instance, PublishSuccessActivity.class);
                        startActivity(intent);
                    });
                }
            }
        });
    }

    private void showBigImage(int index) {
        Dialog bigImageDialog = new Dialog(Objects.requireNonNull(getActivity()));
        bigImageDialog.setContentView(R.layout.dialog_show_big_image);
        ImageView imageView = bigImageDialog.findViewById(R.id.imageView_ShowBigImageDialog);
        bigImageDialog.show();

        // index is the tapped cell's current adapter position.
        GoodsPublishInfo.ImageInfo image = goodsPublishInfo.goodsImgList.get(index);
        //判断该图片是已经发布过的商品图片还是本次发布的图片

        if (StringUtils.isNotEmpty(image.resID)) {
            // A cell with a server ID loads the normal-size online image; a newly selected image
            // loads from its local file.
            Glide.with(App.instance).load(NetworkApiUrlSet.imgOnlineNormal + image.resID).thumbnail(0.1f).into(imageView);
        } else {
            Glide.with(App.instance).load(image.absPath).into(imageView);
        }
    }

    //--------------------------------------------------------------------------------------------
    private class RecyclerViewDragHelperCallback extends ItemTouchHelper.Callback {
        private final String TAG = RecyclerViewDragHelperCallback.class.getSimpleName();

        //该方法返回可以滑动的方向 上下左右都可以
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Dragging is allowed in all four directions to suit the three-column grid; the swipe
            // flags are zero, so swiping is off.
            return this.makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        //返回true表示支持长按拖拽
        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        //当滑动时候调用
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            //获取开始滑动和结束滑动的位置
            Log.d(TAG, "onMove: ");
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // Both ends are looked up first so the placeholder can be kept in place before any
            // swap is made.
            GoodsPublishInfo.ImageInfo fromImage = goodsPublishInfo.goodsImgList.get(fromPosition);
            GoodsPublishInfo.ImageInfo toImage = goodsPublishInfo.goodsImgList.get(toPosition);

            //placeholder-add应该固定在最后一个
            if (fromPosition < toPosition && toImage.type == GoodsPublishInfo.ImageInfo.TYPE_ADD) {
                // Returning true without swapping leaves goodsImgList and the grid unchanged, so
                // images can't be dropped after the add cell and the add cell can't be dragged up.
                return true;
            } else if (fromPosition >= toPosition && fromImage.type == GoodsPublishInfo.ImageInfo.TYPE_ADD) {
                return true;
            }

            // Adjacent swaps slide one item to the target: moving from 1 to 4 swaps (1,2), (2,3)
            // and (3,4), so the item lands at 4 and the three after it move up one. Dragging up
            // runs the same steps in reverse.
            if (fromPosition < toPosition) {
                //数据交换
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(goodsPublishInfo.goodsImgList, i, i + 1);
                }
            } else {
                // 往上拖拽
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(goodsPublishInfo.goodsImgList, i, i - 1);
                }
            }
            // Only the single move is notified, matching the one-item shift made in the list
            // above.
            goodsImageListAdapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }

        //当长按选中item的时候调用
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Any non-idle state with a holder, which here can only be a drag, tints the held
            // cell.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder != null) {
                //拖拽时改变背景色
                viewHolder.itemView.setBackgroundColor(viewHolder.itemView.getContext().getColor(R.color.colorPrimaryDark));
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        //手指时释放的后调用
        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Clears the tint set in onSelectedChanged once the finger is lifted.
            viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private class GoodsImageListAdapter extends RecyclerView.Adapter<GoodsImageListAdapter.InnerViewHolder> {
        private LayoutInflater inflater;

        public GoodsImageListAdapter() {
            inflater = LayoutInflater.from(getActivity());
        }

        @NotNull
        @Override
        public InnerViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
            return new InnerViewHolder(inflater.inflate(R.layout.cell_image_list_publish_ad, parent, false));
        }

        @Override
        public void onBindViewHolder(@NotNull InnerViewHolder holder, int position) {
            holder.init(goodsPublishInfo.goodsImgList.get(position), position);
        }

        @Override
        public int getItemCount() {
            // The count includes the add placeholder, which is bound as a cell like any image.
            return goodsPublishInfo.goodsImgList.size();
        }

        private class InnerViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private ImageView delView;
            private Button addView;

            public InnerViewHolder(@NonNull View itemView) {
                super(itemView);

                imageView = itemView.findViewById(R.id.imageView_CellAddImageList);
                delView = itemView.findViewById(R.id.delete_ImageView_CellAddImageList);
                addView = itemView.findViewById(R.id.addView_CellAddImageList);
            }

            private void init(GoodsPublishInfo.ImageInfo image, int position) {
                // Holders are reused for both kinds of cell, so each branch sets all three views'
                // visibility; the add cell shows only its button, which opens the selector.
                if (image.type == GoodsPublishInfo.ImageInfo.TYPE_ADD) {
                    imageView.setVisibility(View.GONE);
                    delView.setVisibility(View.GONE);
                    addView.setVisibility(View.VISIBLE);

                    addView.setOnClickListener((View v) -> showAddGoodsImageSelectView());
                    return;
                }

                imageView.setVisibility(View.VISIBLE);
                delView.setVisibility(View.VISIBLE);
                addView.setVisibility(View.GONE);

                // A non-empty uriString marks an image picked on this device; otherwise it is a
                // published image loaded by resID in the small online size.
                if (StringUtils.isNotEmpty(image.uriString)) {
                    Glide.with(App.instance).load(Uri.parse(image.uriString)).thumbnail(0.1f).into(imageView);
                } else {
                    Glide.with(App.instance).load(NetworkApiUrlSet.imgOnlineSmall + image.resID).into(imageView);
                }

                //拖拽排序后绑定时的位置会失效，点击时取当前位置
                delView.setOnClickListener((View view) -> {
                    int currentPosition = getAdapterPosition();
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        deleteAddedGoodsImage(currentPosition);
                    }
                });
                imageView.setOnClickListener((View view) -> {
                    int currentPosition = getAdapterPosition();
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        showBigImage(currentPosition);
                    }
                });
            }
        }
    }

    private class KeywordListAdapter extends RecyclerView.Adapter<KeywordListAdapter.InnerViewHolder> {
        private LayoutInflater inflater;

        public KeywordListAdapter() {
            inflater = LayoutInflater.from(getActivity());
        }

        @NotNull
        @Override
        public InnerViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
            return new InnerViewHolder(inflater.inflate(R.layout.cell_keyword, parent, false));
        }

        @Override
        public void onBindViewHolder(@NotNull InnerViewHolder holder, int position) {
            // Bound straight from keywordList, so any change to that list needs a notify call to
            // show.
            holder.init(goodsPublishInfo.keywordList.get(position));
        }

        @Override
        public int getItemCount() {
            return goodsPublishInfo.keywordList.size();
        }

        private class InnerViewHolder extends RecyclerView.ViewHolder {
            private TextView keywordView;
            private ImageView deleteView;

            public InnerViewHolder(@NonNull View itemView) {
                super(itemView);
                keywordView = itemView.findViewById(R.id.keyword_TextView_CellKeyword);
                deleteView = itemView.findViewById(R.id.delete_ImageView_CellKeyword);
            }

            private void init(String k) {
                keywordView.setText(k);

                deleteView.setVisibility(View.VISIBLE);
                deleteView.setOnClickListener((View v) -> {
                    // Removes the first entry equal to this cell's keyword.
                    goodsPublishInfo.keywordList.remove(k);
                    // The whole list is rebound through App.handler; an emptied list view stays
                    // visible until showGoodsPublishInfo runs again and hides it.
                    App.handler.post(() -> keywordListAdapter.notifyDataSetChanged());
                });
            }
        }
    }
    //--------------------------------------------------------------------------------------------
}
