/*
 * Factory profile screen, reusing ShopProfileActivity behaviour unchanged.
 */
package com.sytalor.www.discover.profile.factory;

import com.sytalor.www.discover.profile.shop.ShopProfileActivity;

public class FactoryProfileActivity extends ShopProfileActivity {

}
