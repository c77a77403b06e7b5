package com.sytalor.www.common.entity;

import java.util.LinkedList;
import java.util.List;

/**
 * 发布商品信息
 */
public class GoodsPublishInfo {

    // 基本信息
    public String goodsClass0;  // 一级目录
    public String goodsClass1;  // 二级目录
    public String goodsClass2;  // 三级目录
    public String goodsCurtPrice;    // 现在价格
    public String goodsOrigPrice;    // 原始价格
    public String goodsNumber;  // 库存
    public String goodsProperties;   // 商品属性
    public String goodsDescription; // 商品描述

    // 是否转发
    public boolean isForward = false;

    // 图片信息
    public List<ImageInfo> goodsImgList = new LinkedList<>();

    // 地址
    public String addressSendFromProvince;
    public String addressSendFromCity;

    // 关键词
    public List<String> keywordList = new LinkedList<>();

    /********************* inner classes  *********************/

    /**
     * 图片信息
     */
    public static class ImageInfo{
        /**
         * TYPE_ADD marks an entry that is not an image; TYPE_IMG marks a real image.
         */
        public static final int TYPE_ADD = -1;      // 添加
        public static final int TYPE_IMG = 0;       // 图片

        /**
         * Defaults to TYPE_IMG, so an entry counts as an image unless it is set to TYPE_ADD.
         */
        public int type = TYPE_IMG; // 类型
        public String uriString; // 图片缓存路径
        public String absPath;  // 图片绝对地址
        public String resID;    // 图片资源id
    }
}
