/*
 * Shows and edits the cached profile of the current user (identity type, shop name, avatar,
 * shipping address, phone and WeChat id) and submits the identity type once the identity and the
 * four text fields are set. onResume redraws every row from UserCacheInfo, so cache changes made
 * while another screen was in front appear when the fragment returns. A chosen shipping address
 * comes back through onActivityResult and is sent with UpdateUserInfoTask. The right action-bar
 * button runs the field checks and posts UpdateUserIdentityTask. Each task is held in a field that
 * stays non-null while its request runs, which blocks a second request, and network callbacks post
 * back through App.handler before touching views or the host Callback.
 */
package com.sytalor.www.mine.personal;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.sytalor.www.R;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.common.activity.LocationSelectorActivity;
import com.sytalor.www.network.account.UpdateUserIdentityTask;
import com.sytalor.www.network.account.UpdateUserInfoTask;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.view.AlignTextView;
import com.telravio.android.superapp.view.TrbActionBarView;
import com.telravio.android.superapp.view.TrbTitleTitleItemView;
import com.telravio.android.superapp.widget.BaseFragment;
import com.telravio.android.superapp.widget.TrbToast;
import com.telravio.javax.string.StringUtils;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Response;

public class MyBaseInfoFragment extends BaseFragment implements TrbActionBarView.Callback {

   /**
    * Shown only while no identity type is cached; once one is saved they are hidden and the
    * read-only userType row is shown instead.
    */
   private View identitySelectorTitleView;
   private View identitySelectorView;
   private RadioButton wholesalerRadio;
   private RadioButton sellerRadio;
   private TrbTitleTitleItemView userTypeItemView;
   private AlignTextView userTypeTextView;
   private TrbTitleTitleItemView shopNameItemView;
   private AlignTextView shopNameTextView;
   private TrbTitleTitleItemView shopAvatarItemView;
   private ImageView shopAvatarImageView;
   private TrbTitleTitleItemView shippingAddressItemView;
   private AlignTextView shippingAddressTextView;
   private TrbTitleTitleItemView callPhoneItemView;
   private AlignTextView callPhoneTextView;
   private TrbTitleTitleItemView weChatIDItemView;
   private AlignTextView weChatIDTextView;

   /**
    * When left null the action bar keeps the text and visibility given by the layout.
    */
   private ActionBarParams actionBarParams;
   private Callback callback;

   /**
    * The callback is notified only after the identity submit succeeds; it may be left null.
    */
   public void setCallback(Callback callback) {
      this.callback = callback;
   }

   /**
    * Must be called before onBindViews, because the parameters are read only there; a later call
    * does not change buttons already bound.
    */
   public void setActionBarParams(ActionBarParams actionBarParams) {
      this.actionBarParams = actionBarParams;
   }

   @Override
   public int onBindLayoutViewId() {
      return R.layout.fragment_my_base_info;
   }

   @Override
   public void onBindViews(Bundle savedInstanceState) {

      TrbActionBarView actionBarView = findViewById(R.id.trbActionBarView_MyBaseInfoFragment);
      identitySelectorTitleView = findViewById(R.id.identitySelectorTitle_RadioGroup_MyBaseInfoFragment);
      identitySelectorView = findViewById(R.id.identitySelector_RadioGroup_MyBaseInfoFragment);
      wholesalerRadio = findViewById(R.id.wholesaler_RadioButton_MyBaseInfoFragment);
      sellerRadio = findViewById(R.id.seller_RadioButton_MyBaseInfoFragment);
      userTypeItemView = findViewById(R.id.userType_TrbTitleTitleItemView_MyBaseInfoFragment);
      userTypeTextView = findViewById(R.id.userType_AlignTextView_MyBaseInfoFragment);
      shopNameItemView = findViewById(R.id.shopName_TrbTitleTitleItemView_MyBaseInfoFragment);
      shopNameTextView = findViewById(R.id.shopName_AlignTextView_MyBaseInfoFragment);
      shopAvatarItemView = findViewById(R.id.shopAvatar_TrbTitleTitleItemView_MyBaseInfoFragment);
      shopAvatarImageView = findViewById(R.id.shopAvatar_ImageView_MyBaseInfoFragment);
      shippingAddressItemView = findViewById(R.id.shippingAddress_TrbTitleTitleItemView_MyBaseInfoFragment);
      shippingAddressTextView = findViewById(R.id.shippingAddress_AlignTextView_MyBaseInfoFragment);
      callPhoneItemView = findViewById(R.id.callPhone_TrbTitleTitleItemView_MyBaseInfoFragment);
      callPhoneTextView = findViewById(R.id.callPhone_AlignTextView_MyBaseInfoFragment);
      weChatIDItemView = findViewById(R.id.weCharID_TrbTitleTitleItemView_MyBaseInfoFragment);
      weChatIDTextView = findViewById(R.id.weChatID_AlignTextView_MyBaseInfoFragment);

      // 1. 初始化必要的界面UI控件
      actionBarView.setCallback(this);

      // Null or empty button text is written as "", so the layout default is replaced rather than
      // kept.
      if (actionBarParams != null) {
         actionBarView.getLeftBtn().setText(StringUtils.isEmpty(actionBarParams.leftBtnText) ? "" : actionBarParams.leftBtnText);
         actionBarView.getLeftBtn().setVisibility(actionBarParams.leftBtnShow ? View.VISIBLE : View.GONE);
         actionBarView.getRightBtn().setText(StringUtils.isEmpty(actionBarParams.rightBtnText) ? "" : actionBarParams.rightBtnText);
         actionBarView.getRightBtn().setVisibility(actionBarParams.rightBtnShow ? View.VISIBLE : View.GONE);
      }

      // 2. 设置RadioButton点击事件
      CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (buttonView, isChecked) -> {
         // Each radio button's text colour follows its own checked state: blue when checked, black
         // otherwise, so switching the choice repaints both buttons.
         buttonView.setTextColor(getResources().getColor(isChecked ? R.color.blue : R.color.black, null));
      };
      wholesalerRadio.setOnCheckedChangeListener(onCheckedChangeListener);
      sellerRadio.setOnCheckedChangeListener(onCheckedChangeListener);

      // 3. 设置TrbTitleTitleItemView点击事件
      shopNameItemView.setCallback(v -> {
         gotoEditShopNameView();
      });
      shopAvatarItemView.setCallback(v -> {
         gotoEditShopAvatarView();
      });
      shippingAddressItemView.setCallback(v -> {
         gotoEditShippingAddressView();
      });
      callPhoneItemView.setCallback(v -> {
         gotoEditCallPhoneView();
      });
      weChatIDItemView.setCallback(v -> {
         gotoEditWeChatIDView();
      });
   }

   @Override
   public void onResume() {
      // Redrawing on each resume picks up values that the editor screens opened below wrote into
      // the cache.
      super.onResume();
      // 展示个人信息
      showPersonalInfo();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {

      // A cancelled or empty result carries nothing to read, so it goes straight to the
      // superclass.
      if (data == null) {
         super.onActivityResult(requestCode, resultCode, null);
         return;
      }

      // 1000 is the request code from gotoEditShippingAddressView and -1000 the RESULT_CODE extra
      // it passes, so only a reply from that selector is handled; the update runs as a separate
      // message on App.handler.
      if (requestCode == 1000 && resultCode == -1000) { // 送货地点
         String city = data.getStringExtra("CITY");
         App.handler.post(() -> updateShippingAddress(city));
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * 展示个人信息
    */
   private void showPersonalInfo() {

      UserCacheInfo.printAll();

      // 是否设置过用户身份类型
      String userType = UserCacheInfo.get("userType");
      // Missing or empty userType counts as 0 (not set). For "1" the row shows 卖家; any other
      // non-zero value, e.g. "2", shows 批发商.
      int iUserType = StringUtils.isEmpty(userType) ? 0 : Integer.parseInt(userType);
      if (iUserType == 0) {
         identitySelectorTitleView.setVisibility(View.VISIBLE);
         identitySelectorView.setVisibility(View.VISIBLE);

         userTypeItemView.setVisibility(View.GONE);
         userTypeTextView.setVisibility(View.GONE);
      } else {
         identitySelectorTitleView.setVisibility(View.GONE);
         identitySelectorView.setVisibility(View.GONE);

         userTypeItemView.setVisibility(View.VISIBLE);
         userTypeTextView.setVisibility(View.VISIBLE);
         userTypeTextView.setText(iUserType == 1 ? "卖家" : "批发商");
      }

      // 店铺头像
      String avatarID = UserCacheInfo.get("userAvatar");
      // Unlike the other rows, the avatar row never gets the "*" marker, even when no avatar is
      // cached.
      shopAvatarItemView.getSecondTitleView().setText("");
      if (StringUtils.isEmpty(avatarID)) {
         shopAvatarImageView.setVisibility(View.GONE);
         shopAvatarImageView.setBackground(null);
      } else {
         shopAvatarImageView.setVisibility(View.VISIBLE);
         // The image URL is imgOnlineNormal with the avatar id appended; loading uses the
         // application context rather than the fragment.
         Glide.with(App.instance).load(NetworkApiUrlSet.imgOnlineNormal + avatarID)
            .into(shopAvatarImageView);
      }

      // 店铺名称
      showSingleItemViewWithInfo(shopNameItemView, shopNameTextView, UserCacheInfo.get("userName"));

      // 送货地点
      showSingleItemViewWithInfo(shippingAddressItemView, shippingAddressTextView, UserCacheInfo.get("shippingAddress"));

      // 联系电话
      showSingleItemViewWithInfo(callPhoneItemView, callPhoneTextView, UserCacheInfo.get("userCallPhone"));

      // 微信号
      showSingleItemViewWithInfo(weChatIDItemView, weChatIDTextView, UserCacheInfo.get("userWeChatID"));
   }

   /**
    * 展示一条个人信息
    */
   private void showSingleItemViewWithInfo(TrbTitleTitleItemView titleItemView, AlignTextView textView, String needShowInfo) {
      // "*" marks a row still empty; these are the same four fields executeNextStepOptions
      // requires before submitting.
      if (StringUtils.isEmpty(needShowInfo)) {
         titleItemView.getSecondTitleView().setText("*");
         textView.setVisibility(View.GONE);
         textView.setText("");
      } else {
         titleItemView.getSecondTitleView().setText("");
         textView.setVisibility(View.VISIBLE);
         textView.setText(needShowInfo);
      }
   }

   /**
    * 跳转到"修改店铺名称"界面
    */
   private void gotoEditShopNameView() {
      // Opens the shared single-field editor with the title, hint and current cached value to
      // prefill.
      Intent intent = new Intent(App.instance, EditPersonalSingleItemInfoActivity.class);
      intent.putExtra("VIEW_TITLE", getString(R.string.shop_name));
      intent.putExtra("VIEW_HINT", getString(R.string.pls_enter_your_shop_name));
      intent.putExtra("VIEW_CONTENT", UserCacheInfo.get("userName"));
      // VIEW_ACTION tells the shared edit screen which field it edits.
      intent.putExtra("VIEW_ACTION", EditPersonalSingleItemInfoActivity.VIEW_ACTION_SHOP_NAME);
      // 跳转
      startActivity(intent);
   }

   /**
    * 跳转到"修改店铺头像"界面
    */
   private void gotoEditShopAvatarView() {
      // Started without expecting a result; the new avatar is read back from the cache in
      // onResume.
      Intent intent = new Intent(App.instance, UpdateUserAvatarActivity.class);
      startActivity(intent);
   }

   /**
    * 跳转到"选择送货地点"界面
    */
   private void gotoEditShippingAddressView() {
      Intent intent = new Intent(App.instance, LocationSelectorActivity.class);
      // RESULT_CODE tells the selector which result code to return; it must match the -1000
      // checked in onActivityResult.
      intent.putExtra("RESULT_CODE", -1000);
      startActivityForResult(intent, 1000);
   }

   /**
    * Non-null while a shipping-address request is in flight.
    */
   private UpdateUserInfoTask updateUserInfoTask;

   private void updateShippingAddress(String city) {
      // An address chosen while an earlier save is still running is dropped, not queued.
      if (updateUserInfoTask != null) {
         return;
      }

      updateUserInfoTask = new UpdateUserInfoTask();
      updateUserInfoTask.inputParams.token = UserCacheInfo.get("userToken");
      updateUserInfoTask.inputParams.userID = UserCacheInfo.get("userID");
      updateUserInfoTask.inputParams.shippingAddress = city;

      updateUserInfoTask.post(new okhttp3.Callback() {
         @Override
         public void onFailure(Call call, IOException e) {
            Log.e(TAG, "onFailure: ", e);
            // A network failure only clears the task: no toast is shown and the cached address
            // stays as it was.
            synchronized (MyBaseInfoFragment.this) {
               updateUserInfoTask = null;
            }
         }

         @Override
         public void onResponse(Call call, Response response) throws IOException {
            UpdateUserInfoTask.OutputParams outputParams = null;
            try {
               String resData = TrbHttpResponseParser.parseWithUTF8(response);
               Log.v(TAG, "onResponse: " + resData);
               outputParams = new Gson().fromJson(resData, UpdateUserInfoTask.OutputParams.class);
            } catch (Exception e) {
               Log.e(TAG, "onResponse: ", e);
            }
            // A parse error leaves outputParams null, so both an unreadable body and, say, code
            // 500 count as failure and show save_failure; on success the server's msg is shown.
            boolean success = outputParams != null && outputParams.code == 200;
            String errMsg = success ? outputParams.msg : getString(R.string.save_failure);

            if (success) {
               // 更新缓存信息
               UserCacheInfo.put("shippingAddress", city);
               UserCacheInfo.save();
            }

            App.handler.post(() -> {
               TrbToast.show(errMsg);
               showPersonalInfo();
            });

            // Clearing the field lets the next chosen address be sent.
            updateUserInfoTask = null;
         }
      });
   }

   /**
    * 跳转到"修改联系电话"界面
    */
   private void gotoEditCallPhoneView() {
      Intent intent = new Intent(App.instance, EditPersonalSingleItemInfoActivity.class);
      intent.putExtra("VIEW_TITLE", getString(R.string.call_phone));
      intent.putExtra("VIEW_HINT", getString(R.string.pls_enter_your_call_phone));
      intent.putExtra("VIEW_CONTENT", UserCacheInfo.get("userCallPhone"));
      intent.putExtra("VIEW_ACTION", EditPersonalSingleItemInfoActivity.VIEW_ACTION_CALL_PHONE);
      // 跳转
      startActivity(intent);
   }

   /**
    * 跳转到"修改微信号"界面
    */
   private void gotoEditWeChatIDView() {
      Intent intent = new Intent(App.instance, EditPersonalSingleItemInfoActivity.class);
      intent.putExtra("VIEW_TITLE", getString(R.string.we_chat_id));
      intent.putExtra("VIEW_HINT", getString(R.string.pls_enter_your_we_chat_id));
      intent.putExtra("VIEW_CONTENT", UserCacheInfo.get("userWeChatID", ""));
      intent.putExtra("VIEW_ACTION", EditPersonalSingleItemInfoActivity.VIEW_ACTION_WE_CHAT_ID);
      // 跳转
      startActivity(intent);
   }

   @Override
   public void onLeftBtnClick() {
      // requireNonNull throws if the fragment is no longer attached to an activity.
      Objects.requireNonNull(getActivity()).finish();
   }

   private UpdateUserIdentityTask updateUserIdentityTask;
   /**
    * Set in executeNextStepOptions and read again in handleUpdateUserIdentityResult to store the
    * submitted type in the cache.
    */
   private int userType;

   @Override
   public void onRightBtnClick() {
      executeNextStepOptions();
   }

   /**
    * 检查是否满足下一步操作的条件，满足则提交用户身份
    */
   private synchronized void executeNextStepOptions() {
      if (updateUserIdentityTask != null) {
         Log.w(TAG, "executeNextStepOptions: executing ...");
         return;
      }

      // 1. 用户身份
      String sUserType = UserCacheInfo.get("userType");
      // A cached identity wins over the radio buttons; the same value is then submitted again.
      userType = StringUtils.isEmpty(sUserType) ? 0 : Integer.parseInt(sUserType);
      if (userType == 0) {
         // Exactly one radio must be checked: seller only gives 1, wholesaler only gives 2; none
         // or both leaves 0 and shows the prompt below.
         if (!wholesalerRadio.isChecked() && sellerRadio.isChecked()) {
            userType = 1; // 卖家
         } else if (wholesalerRadio.isChecked() && !sellerRadio.isChecked()) {
            userType = 2; // 批发商
         }
      }
      if (userType == 0) {
         TrbToast.show(getString(R.string.pls_select_your_identity_type));
         return;
      }

      // 2. 店铺名称
      String userName = UserCacheInfo.get("userName");
      if (StringUtils.isEmpty(userName)) {
         TrbToast.show(getString(R.string.pls_enter_your_shop_name));
         return;
      }

      // 3. 送货地址
      String shippingAddress = UserCacheInfo.get("shippingAddress");
      if (StringUtils.isEmpty(shippingAddress)) {
         TrbToast.show(getString(R.string.pls_enter_your_shipping_address));
         return;
      }

      // 4. 联系电话
      String userCallPhone = UserCacheInfo.get("userCallPhone");
      if (StringUtils.isEmpty(userCallPhone)) {
         TrbToast.show(getString(R.string.pls_enter_your_call_phone));
         return;
      }

      // 5. 微信号
      String userWeChatID = UserCacheInfo.get("userWeChatID");
      if (StringUtils.isEmpty(userWeChatID)) {
         TrbToast.show(getString(R.string.pls_enter_your_we_chat_id));
         return;
      }

      // 6. 提交用户身份信息
      updateUserIdentityTask = new UpdateUserIdentityTask();
      updateUserIdentityTask.inputParams.token = UserCacheInfo.get("userToken");
      updateUserIdentityTask.inputParams.userID = UserCacheInfo.get("userID");
      updateUserIdentityTask.inputParams.userType = "" + userType;

      updateUserIdentityTask.post(new okhttp3.Callback() {
         @Override
         public void onFailure(Call call, IOException e) {
            Log.e(TAG, "onFailure: ", e);
            // Failure goes through the same result handler, so the task field is cleared on the
            // main thread.
            App.handler.post(() -> handleUpdateUserIdentityResult(false, getString(R.string.set_user_identity_failure)));
         }

         @Override
         public void onResponse(Call call, Response response) throws IOException {
            UpdateUserIdentityTask.OutputParams outputParams = null;
            try {
               String resData = TrbHttpResponseParser.parseWithUTF8(response);
               Log.v(TAG, "onResponse: " + resData);
               outputParams = new Gson().fromJson(resData, UpdateUserIdentityTask.OutputParams.class);
            } catch (Exception e) {
               Log.e(TAG, "onResponse: ", e);
            }
            boolean success = outputParams != null && outputParams.code == 200;
            // Any parsed body supplies the toast text even when code is not 200; for example code
            // 400 with msg "x" shows "x" and saves nothing.
            String errMsg = outputParams != null ? outputParams.msg : getString(R.string.set_user_identity_failure);
            App.handler.post(() -> handleUpdateUserIdentityResult(success, errMsg));
         }
      });
   }

   /**
    * 提交用户身份结果处理
    */
   private void handleUpdateUserIdentityResult(boolean success, String errMsg) {
      // Runs on the main thread under the fragment lock, so clearing the task cannot interleave
      // with a new submit.
      synchronized (MyBaseInfoFragment.this) {
         TrbToast.show(errMsg);
         updateUserIdentityTask = null;
         if (success) {
            // Saving before the redraw hides the identity selector and shows the userType row
            // straight away.
            UserCacheInfo.put("userType", "" + userType);
            UserCacheInfo.save();
            showPersonalInfo();

            // The host is told only on success, after the cache already holds the new type.
            if (callback != null) {
               callback.onNextStepExecutedSuccess();
            }
         }
      }
   }

   /**
    * Flags default to false, so once params are set a button is shown only when its flag is set to
    * true.
    */
   public static class ActionBarParams {
      public boolean leftBtnShow;
      public String leftBtnText;
      public boolean rightBtnShow;
      public String rightBtnText;
   }

   public interface Callback {
      public void onNextStepExecutedSuccess();
   }
}
