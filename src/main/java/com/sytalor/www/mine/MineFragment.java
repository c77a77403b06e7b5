/*
 * Shows the signed-in user's profile header and a menu of rows, each of which opens another
 * screen. onBindViews looks up every view once and then attaches one click handler per row; the
 * handlers only start activities and hold no state. onResume re-reads the user name and avatar
 * from UserCacheInfo each time the fragment resumes, so values that a launched screen writes to
 * that cache appear when the user comes back. The view fields are filled by bindViews and read by
 * bindListeners and showUserBaseInfo, so the lookup has to run first.
 */
package com.sytalor.www.mine;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sytalor.www.R;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.mine.about.AboutUsActivity;
import com.sytalor.www.mine.agent.BecomeAgentActivity;
import com.sytalor.www.mine.feedback.FeedbackActivity;
import com.sytalor.www.mine.personal.EditPersonalBaseInfoActivity;
import com.sytalor.www.mine.seller.BecomeSellerActivity;
import com.sytalor.www.mine.settings.SettingsActivity;
import com.sytalor.www.mine.share.ShareMyShopActivity;
import com.sytalor.www.mine.shop.MyShopActivity;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.view.TrbTitleTitleItemView;
import com.telravio.android.superapp.widget.BaseFragment;
import com.telravio.javax.string.StringUtils;

/**
 * <p>MineFragment
 */
public class MineFragment extends BaseFragment {
    /**
     * 用户头像图片ImageView
     */
    private ImageView userAvatarImageView;
    /**
     * 用户名字TextView
     */
    private TextView userNameTextView;
    /**
     * 用户粉丝数量TextView
     */
    private TextView fansNumberTextView;
    /**
     * 查看或补充用户基础信息Button
     */
    private Button userSimpleInfoBtn;

    /**
     * 成为卖家TrbTitleTitleItemView
     */
    private TrbTitleTitleItemView becomeSellerItemView;

    /**
     * 成为代理TrbTitleTitleItemView
     */
    private TrbTitleTitleItemView becomeAgentItemView;


    /**
     * 我的店铺TrbTitleTitleItemView
     */
    private TrbTitleTitleItemView myShopItemView;
    /**
     * 分享TrbTitleTitleItemView
     */
    private TrbTitleTitleItemView shareItemView;

    /**
     * 我的微信小程序二维码TrbTitleTitleItemView
     */
    private TrbTitleTitleItemView littleProgramQrCodeItemView;

    /**
     * 意见反馈TrbTitleTitleItemView
     */
    private TrbTitleTitleItemView feedbackItemView;

    /**
     * 应用设置TrbTitleTitleItemView
     */
    private TrbTitleTitleItemView settingsItemView;

    /**
     * 关于我们TrbTitleTitleItemView
     */
    private TrbTitleTitleItemView aboutUsItemView;

    @Override
    public void onBindViews(final Bundle savedInstanceState) {
        // Views must be looked up before listeners are attached, because bindListeners
        // dereferences the fields that bindViews fills.
        this.bindViews();
        this.bindListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing here rather than once at bind time picks up cache changes made while another
        // activity was in front, such as a new name saved from the profile editor.
        this.showUserBaseInfo();
    }

    /**
     * Each id is looked up in the layout that onBindLayoutViewId names, and the result is kept in
     * a field for the later steps.
     */
    private void bindViews() {
        this.userAvatarImageView = this.findViewById(R.id.userAvatar_ImageView_MineFragment);
        this.userNameTextView = this.findViewById(R.id.userName_TextView_MineFragment);
        this.fansNumberTextView = this.findViewById(R.id.fansNumber_TextView_MineFragment);
        this.userSimpleInfoBtn = this.findViewById(R.id.userSimpleInfo_Button_MineFragment);

        this.becomeSellerItemView = this.findViewById(R.id.becomeSeller_TrbTitleTitleItemView_MineFragment);

        this.becomeAgentItemView = this.findViewById(R.id.becomeAgent_TrbTitleTitleItemView_MineFragment);

        this.myShopItemView = this.findViewById(R.id.myShop_TrbTitleTitleItemView_MineFragment);

        this.shareItemView = this.findViewById(R.id.share_TrbTitleTitleItemView_MineFragment);

        this.littleProgramQrCodeItemView = this.findViewById(R.id.myWeChatLittleProgramQrCode_TrbTitleTitleItemView_MineFragment);

        this.feedbackItemView = this.findViewById(R.id.feedback_TrbTitleTitleItemView_MineFragment);
        this.settingsItemView = this.findViewById(R.id.settings_TrbTitleTitleItemView_MineFragment);
        this.aboutUsItemView = this.findViewById(R.id.aboutUs_TrbTitleTitleItemView_MineFragment);
    }

    /**
     * The profile button uses a plain click listener, while the menu rows use
     * TrbTitleTitleItemView callbacks. Each handler builds an explicit Intent from App.instance
     * and starts the target with no extras, so the target screens receive nothing from this
     * fragment.
     */
    private void bindListeners() {
        this.userSimpleInfoBtn.setOnClickListener(
                view -> this.startActivity(new Intent(App.instance, EditPersonalBaseInfoActivity.class))
        );

        this.becomeSellerItemView.setCallback(
                trbTitleTitleItemView -> this.startActivity(new Intent(App.instance, BecomeSellerActivity.class))
        );

        this.becomeAgentItemView.setCallback(
                trbTitleTitleItemView -> this.startActivity(new Intent(App.instance, BecomeAgentActivity.class))
        );

        this.myShopItemView.setCallback(
                trbTitleTitleItemView -> this.startActivity(new Intent(App.instance, MyShopActivity.class))
        );

        this.shareItemView.setCallback(
                trbTitleTitleItemView -> this.startActivity(new Intent(App.instance, ShareMyShopActivity.class))
        );

        this.littleProgramQrCodeItemView.setCallback(
                trbTitleTitleItemView -> this.startActivity(new Intent(App.instance, ShareMyShopActivity.class))
        );

        this.feedbackItemView.setCallback(
                trbTitleTitleItemView -> this.startActivity(new Intent(App.instance, FeedbackActivity.class))
        );

        this.settingsItemView.setCallback(
                trbTitleTitleItemView -> this.startActivity(new Intent(App.instance, SettingsActivity.class))
        );

        this.aboutUsItemView.setCallback(
                trbTitleTitleItemView -> this.startActivity(new Intent(App.instance, AboutUsActivity.class))
        );
    }

    /**
     * Reads two cache keys, userName and userAvatar, and writes only the name label and the avatar
     * image.
     */
    private void showUserBaseInfo() {
        final String userName = UserCacheInfo.get("userName");
        // When StringUtils.isNotEmpty rejects the cached name, the label shows the
        // pls_improve_your_personal_info string resource instead.
        this.userNameTextView.setText(StringUtils.isNotEmpty(userName) ? userName : this.getString(R.string.pls_improve_your_personal_info));

        final String userAvatar = UserCacheInfo.get("userAvatar");
        // With no avatar path the ImageView is left untouched and keeps whatever the layout or an
        // earlier load put there.
        if (StringUtils.isNotEmpty(userAvatar)) {
            // The cached value is a path appended to the imgOnlineNormal prefix; for example, a
            // cached u1.png loads imgOnlineNormal followed by u1.png. Passing the application
            // instance ties the Glide request to the application's lifetime rather than to this
            // fragment's.
            Glide.with(App.instance)
                    .load(NetworkApiUrlSet.imgOnlineNormal + userAvatar)
                    .into(this.userAvatarImageView);
        }
    }

    @Override
    public int onBindLayoutViewId() {
        return R.layout.fragment_mine;
    }

}
