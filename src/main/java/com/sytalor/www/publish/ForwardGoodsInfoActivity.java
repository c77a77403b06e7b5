/*
 * Opens the publish screen filled in from a goods item passed through the static goodsAdItem
 * field, which must be set before the activity starts. onCreate copies the item's fields into a
 * new GoodsPublishInfo marked as a forward, rebuilds its image list from the resource IDs, and
 * places a PublishFragment carrying that info in the container. onDestroy clears the static field
 * only when the activity is finishing.
 */
package com.sytalor.www.publish;

import android.os.Bundle;

import com.sytalor.www.R;
import com.sytalor.www.common.entity.GoodsPublishInfo;
import com.sytalor.www.network.entity.GoodsAdItem;
import com.telravio.android.superapp.widget.BaseActivity;

public class ForwardGoodsInfoActivity extends BaseActivity {
	/**
	 * Read in onCreate with no null check, so starting this activity while it is null throws a
	 * NullPointerException.
	 */
	public static GoodsAdItem goodsAdItem;
	
	private GoodsPublishInfo goodsPublishInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PublishFragment publishFragment = new PublishFragment();
		publishFragment.goodsPublishInfo = new GoodsPublishInfo();
		
		publishFragment.goodsPublishInfo.isForward = true;
		publishFragment.goodsPublishInfo.goodsClass2 = goodsAdItem.contentType;
		publishFragment.goodsPublishInfo.goodsDescription = goodsAdItem.content;
		publishFragment.goodsPublishInfo.goodsCurtPrice = goodsAdItem.curtPrice;
		publishFragment.goodsPublishInfo.goodsOrigPrice = goodsAdItem.origPrice;
		publishFragment.goodsPublishInfo.addressSendFromCity = goodsAdItem.region;
		publishFragment.goodsPublishInfo.goodsNumber = goodsAdItem.shopCode;
		// Resource IDs are separated by ';'. For example, "a;b" gives two image entries of type 0.
		// An item without images has none.
		String[] resIdArray = goodsAdItem.resIdArray == null ? new String[0] : goodsAdItem.resIdArray.split(";");
		// Emptied first so the list holds only the entries built below.
		publishFragment.goodsPublishInfo.goodsImgList.clear();
		for (String str : resIdArray) {
			// Empty pieces are skipped, so "a;;b" gives two entries, not three.
			if (str.isEmpty()) continue;
			GoodsPublishInfo.ImageInfo imageInfo = new GoodsPublishInfo.ImageInfo();
			imageInfo.type = GoodsPublishInfo.ImageInfo.TYPE_IMG;
			imageInfo.resID = str;
			publishFragment.goodsPublishInfo.goodsImgList.add(imageInfo);
		}
		// One TYPE_ADD entry always goes last: after any image entries, or alone when the item has
		// none.
		GoodsPublishInfo.ImageInfo imageInfo = new GoodsPublishInfo.ImageInfo();
		imageInfo.type = GoodsPublishInfo.ImageInfo.TYPE_ADD;
		publishFragment.goodsPublishInfo.goodsImgList.add(imageInfo);
		
		publishFragment.trbActionBarViewParams = new PublishFragment.TrbActionBarViewParams();
		publishFragment.trbActionBarViewParams.leftBtnText = "返回";
		
		// replace swaps in the fragment, so the container holds only this fragment.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fmc_ForwardGoodsInfoActivity, publishFragment)
				.commit();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Kept while the screen is only recreated, e.g. on rotation, whose new instance reads it.
		if (isFinishing()) goodsAdItem = null;
	}
	
	@Override
	protected int onBindContentViewID() {
		return R.layout.activity_forward_goods_info;
	}
}
