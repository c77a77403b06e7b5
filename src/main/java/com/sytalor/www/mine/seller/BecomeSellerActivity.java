/*
 * Shows the membership purchase screen: the user's name, avatar and membership expiry, plus three
 * price options whose figures depend on the cached user type. onBindViews binds the views and
 * wires the three radio buttons to onCheckedChanged. onResume then reads the cached type into
 * userType, fills the price texts, and sends a user whose shop info is incomplete to the base info
 * editor. Checking an option copies its current price into the summary text. The pay button turns
 * the first checked option into 1, 6 or 12 months and passes that with userType to the QR code
 * screen.
 */
package com.sytalor.www.mine.seller;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sytalor.www.R;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.common.activity.LocalHtmlActivity;
import com.sytalor.www.mine.personal.EditPersonalBaseInfoActivity;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.android.superapp.widget.TrbToast;
import com.telravio.javax.string.StringUtils;

public class BecomeSellerActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    //================================================================================
    //控件
    //================================================================================
    private ImageView userAvatarImageView;
    private TextView userNameTextView;
    private TextView vipNoticeTextView;

    private RadioButton curtPriceRadio0;
    private RadioButton curtPriceRadio1;
    private RadioButton curtPriceRadio2;

    private TextView curtPriceView;
    //================================================================================
    //内部常量
    //================================================================================
    private final String[] wholesalerCurtPriceArray = new String[]{ "¥ 88", "¥ 288", "¥ 488" };
    /**
     * Current and original prices are parallel by index: entry i of each array belongs to radio
     * button i and text views i. All four arrays must keep three entries in the same order.
     */
    private final String[] wholesalerOrigPriceArray = new String[]{ "¥ 100", "¥ 488", "¥ 788" };
    private final String[] sellerCurtPriceArray = new String[]{ "¥ 48", "¥ 168", "¥ 268" };
    private final String[] sellerOrigPriceArray = new String[]{ "¥ 100", "¥ 488", "¥ 788" };
    /**
     * Filled in onBindViews; onResume loops over these by index into the price arrays, so their
     * length must match the arrays' length.
     */
    private final TextView[] curtPriceViewArray=new TextView[ 3 ];
    private final TextView[] origPriceViewArray=new TextView[ 3 ];
    //================================================================================
    //内部变量
    //================================================================================
    private int userType = 0;
    //================================================================================
    //生命周期
    //================================================================================
    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_become_seller;
    }

    @Override
    public void onBindViews(Bundle savedInstanceState) {
        userAvatarImageView = findViewById(R.id.userAvatar_ImageView_BecomeSellerActivity);
        userNameTextView = findViewById(R.id.userName_TextView_BecomeSellerActivity);
        vipNoticeTextView = findViewById(R.id.vipNotice_TextView_BecomeSellerActivity);

        curtPriceRadio0 = findViewById(R.id.curtPrice_0_RadioButton_BecomeSellerActivity);
        curtPriceRadio1 = findViewById(R.id.curtPrice_1_RadioButton_BecomeSellerActivity);
        curtPriceRadio2 = findViewById(R.id.curtPrice_2_RadioButton_BecomeSellerActivity);

        curtPriceViewArray[ 0 ] = findViewById(R.id.curtPrice_0_TextView_BecomeSellerActivity);
        curtPriceViewArray[ 1 ] = findViewById(R.id.curtPrice_1_TextView_BecomeSellerActivity);
        curtPriceViewArray[ 2 ] = findViewById(R.id.curtPrice_2_TextView_BecomeSellerActivity);

        origPriceViewArray[ 0 ] = findViewById(R.id.origPrice_0_TextView_BecomeSellerActivity);
        origPriceViewArray[ 1 ] = findViewById(R.id.origPrice_1_TextView_BecomeSellerActivity);
        origPriceViewArray[ 2 ] = findViewById(R.id.origPrice_2_TextView_BecomeSellerActivity);

        curtPriceView = findViewById(R.id.curtPrice_TextView_BecomeSellerActivity);

        for (TextView origPriceView : origPriceViewArray) {
            // setFlags replaces the whole flag set rather than adding to it, so anti-aliasing has
            // to be switched back on after the strike-through is set.
            origPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            origPriceView.getPaint().setAntiAlias(true);
        }

        // All three buttons report to onCheckedChanged, which tells them apart by reference.
        curtPriceRadio0.setOnCheckedChangeListener(this);
        curtPriceRadio1.setOnCheckedChangeListener(this);
        curtPriceRadio2.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The type is read on every resume, so a user sent to complete the base info first comes
        // back to the prices of the type just chosen.
        if("2".equals(UserCacheInfo.get("userType"))){
            // Type "2" selects the wholesaler prices and type "1" the seller prices; userType is
            // the value later sent on to the payment screen.
            userType = 2;
            for(int i=0; i<curtPriceViewArray.length; ++i){
                curtPriceViewArray[ i ].setText(wholesalerCurtPriceArray[ i ]);
            }
            for(int i=0; i<origPriceViewArray.length; ++i){
                origPriceViewArray[ i ].setText(wholesalerOrigPriceArray[ i ]);
            }
        } else if("1".equals(UserCacheInfo.get("userType"))){
            userType = 1;
            for(int i=0; i<curtPriceViewArray.length; ++i){
                curtPriceViewArray[ i ].setText(sellerCurtPriceArray[ i ]);
            }
            for(int i=0; i<origPriceViewArray.length; ++i){
                origPriceViewArray[ i ].setText(sellerOrigPriceArray[ i ]);
            }
        } else{
            // With any other cached type, userType keeps the value it already had (0 on the first
            // resume) and the price texts are not changed.
            TrbToast.show("用户类型错误");
        }
        // An incomplete shop profile sends the user to the editor and leaves name, avatar and
        // expiry unset; when they return, onResume runs again and repeats this check.
        if(!UserCacheInfo.shopInfoIsFull()) {
            startActivity(new Intent(App.instance, EditPersonalBaseInfoActivity.class));
        } else {
            userNameTextView.setText(UserCacheInfo.get("userName"));
            String userAvatar = UserCacheInfo.get("userAvatar");
            // The avatar is a path appended to the image base URL; with an empty value no load is
            // started and the view keeps whatever it showed.
            if(StringUtils.isNotEmpty(userAvatar)) {
                Glide.with(App.instance)
                        .load(NetworkApiUrlSet.imgOnlineNormal + userAvatar)
                        .into(userAvatarImageView);
            }
            // An expired membership shows a notice; otherwise the cached expiry value is shown
            // exactly as stored, without formatting.
            if(UserCacheInfo.memberIsInvalid()) {
                vipNoticeTextView.setText("您的会员已到期");
            } else {
                vipNoticeTextView.setText("会员到期日期：" + UserCacheInfo.get("memberOverDatetime"));
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking also fires this listener; only the newly checked button updates the summary.
        if(!isChecked)return;
        // Any userType other than 2, including 0, shows the seller price. Example: userType 2 with
        // the middle button checked gives wholesalerCurtPriceArray[1], the 288 price.
        if(buttonView==curtPriceRadio0) { curtPriceView.setText(userType==2?wholesalerCurtPriceArray[ 0 ]:sellerCurtPriceArray[ 0 ]); }
        else if(buttonView==curtPriceRadio1) { curtPriceView.setText(userType==2?wholesalerCurtPriceArray[ 1 ]:sellerCurtPriceArray[1]); }
        else if(buttonView==curtPriceRadio2) { curtPriceView.setText(userType==2?wholesalerCurtPriceArray[ 2 ]:sellerCurtPriceArray[2]); }
    }

    //================================================================================
    //按钮事件
    //================================================================================
    public void sureToPay_OnClick_BecomeSellerActivity(View view) {
        // The buttons are tested in order, so if more than one were checked the first wins.
        // Example: the middle button gives 6 months, which ShowTopUpQrCodeActivity maps back to
        // index 1 of its image array.
        int moneyMonths = 0;
        if( curtPriceRadio0.isChecked() ) { moneyMonths = 1; }
        else if( curtPriceRadio1.isChecked() ) { moneyMonths = 6; }
        else if( curtPriceRadio2.isChecked() ) { moneyMonths = 12; }

        // 0 means no option is checked, so the user is asked to pick an amount and nothing is
        // started.
        if(moneyMonths==0) {
            TrbToast.show("请选择充值金额");
            return;
        }

        Intent intent = new Intent(App.instance, ShowTopUpQrCodeActivity.class);
        intent.putExtra(ShowTopUpQrCodeActivity.USER_TYPE, userType);
        intent.putExtra(ShowTopUpQrCodeActivity.MONEY_MONTHS, moneyMonths);
        startActivity(intent);
    }

    public void gotoVIPProtocolView_onClick_BecomeSellerActivity(View view) {
        // The static fields are assigned before startActivity, so they already hold the empty
        // title and the asset page when the new activity is created.
        LocalHtmlActivity.title = "";
        LocalHtmlActivity.localHtmlUrl = "file:////android_asset/html/vipText.html";
        startActivity(new Intent(App.instance, LocalHtmlActivity.class));
    }

}
