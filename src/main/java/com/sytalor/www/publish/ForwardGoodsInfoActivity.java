package com.sytalor.www.publish;

import android.os.Bundle;

import com.sytalor.www.R;
import com.sytalor.www.common.entity.GoodsPublishInfo;
import com.sytalor.www.network.entity.GoodsAdItem;
import com.telravio.android.superapp.widget.BaseActivity;

/**
 * Callers must set goodsAdItem before starting this activity. onCreate reads it without a null
 * check, and onDestroy clears it.
 */
public class ForwardGoodsInfoActivity extends BaseActivity {
	public static GoodsAdItem goodsAdItem;
	
	private GoodsPublishInfo goodsPublishInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PublishFragment publishFragment = new PublishFragment();
		// Each launch builds a new GoodsPublishInfo flagged as forwarded.
		publishFragment.GOODS_PUBLISH_INFO = new GoodsPublishInfo();
		
		publishFragment.GOODS_PUBLISH_INFO.isForward = true;
		publishFragment.GOODS_PUBLISH_INFO.goodsClass2 = goodsAdItem.contentType;
		publishFragment.GOODS_PUBLISH_INFO.goodsDescription = goodsAdItem.content;
		publishFragment.GOODS_PUBLISH_INFO.goodsCurtPrice = goodsAdItem.curtPrice;
		publishFragment.GOODS_PUBLISH_INFO.goodsOrigPrice = goodsAdItem.origPrice;
		publishFragment.GOODS_PUBLISH_INFO.addressSendFromCity = goodsAdItem.region;
		publishFragment.GOODS_PUBLISH_INFO.goodsNumber = goodsAdItem.shopCode;
		// Resource IDs are separated by ';'. For example, "a;b" gives two image entries of type 0.
		// An item without images has none.
		String[] resIdArray = goodsAdItem.resIdArray == null ? new String[0] : goodsAdItem.resIdArray.split(";");
		publishFragment.GOODS_PUBLISH_INFO.goodsImgList.clear();
		for (String str : resIdArray) {
			if (str.isEmpty()) continue;
			GoodsPublishInfo.ImageInfo ii = new GoodsPublishInfo.ImageInfo();
			ii.type = GoodsPublishInfo.ImageInfo.TYPE_IMG;
			ii.resID = str;
			publishFragment.GOODS_PUBLISH_INFO.goodsImgList.add(ii);
		}
		// One entry of type -1 always goes last, after the real images.
		GoodsPublishInfo.ImageInfo ii = new GoodsPublishInfo.ImageInfo();
		ii.type = GoodsPublishInfo.ImageInfo.TYPE_ADD;
		publishFragment.GOODS_PUBLISH_INFO.goodsImgList.add(ii);
		
		publishFragment.trbActionBarViewParams = new PublishFragment.TrbActionBarViewParams();
		// The action bar's left button is labelled "back".
		publishFragment.trbActionBarViewParams.leftBtnText = "返回";
		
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
