/*
 * Shows the app version and routes menu rows either to local HTML pages or to an update hint. Each
 * page opener writes a title and an asset URL into static fields of LocalHtmlActivity and then
 * starts that activity with a bare Intent. Those fields must therefore be set before
 * startActivity, and whichever opener ran last decides what that activity shows. Row clicks arrive
 * through the TrbTitleTitleItemView.Callback method and are routed by view id, while the two
 * agreement openers take a View parameter.
 */
package com.sytalor.www.mine.about;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.sytalor.www.R;
import com.sytalor.www.app.App;
import com.sytalor.www.common.activity.LocalHtmlActivity;
import com.telravio.android.superapp.view.TrbTitleTitleItemView;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.android.superapp.widget.TrbToast;

import java.util.Locale;

/**
 * <p>AboutUsActivity
 */
public class AboutUsActivity extends BaseActivity implements TrbTitleTitleItemView.Callback {

    @Override
    public void onBindViews(final Bundle savedInstanceState) {
        // The version text comes from the fmt_version_number_x format resource, with
        // App.appVersionName() as its single argument, formatted in the device's default locale.
        final TextView appVerisonNameTextView = this.findViewById(R.id.appVersionName_TextView_AboutUsActivity);
        appVerisonNameTextView.setText(
                String.format(
                        Locale.getDefault(),
                        this.getString(R.string.fmt_version_number_x),
                        App.appVersionName()
                )
        );
    }

    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_about_us;
    }

    @Override
    public void onTrbTitleTitleItemViewClick(final TrbTitleTitleItemView titleItemView) {
        // Ids not listed fall through to default and do nothing, so a new row needs its own case
        // here.
        switch (titleItemView.getId()) {
            case R.id.aboutApp_TrbTitleTitleItemView_AboutUsActivity:
                gotoAboutAppView();
                break;
            case R.id.functionsIntroduce_TrbTitleTitleItemView_AboutUsActivity:
                gotoIntroduceFunctionsView();
                break;
            case R.id.checkForUpdate_TrbTitleTitleItemView_AboutUsActivity:
                checkForUpdate();
                break;
            case R.id.contactUs_TrbTitleTitleItemView_AboutUsActivity:
                gotoContactUsView();
                break;
            default:
                break;
        }
    }

    /**
     * 跳转到功能介绍
     */
    private void gotoIntroduceFunctionsView() {
        Log.d(this.TAG, "gotoIntroduceFunctionsView: ");
        // Title and URL travel through static fields because the Intent below carries no extras;
        // both must be assigned before startActivity.
        LocalHtmlActivity.title = "功能介绍";
        LocalHtmlActivity.localHtmlUrl = "file:////android_asset/html/funcIntroduction.html";

        this.startActivity(new Intent(App.instance, LocalHtmlActivity.class));
    }

    /**
     * 检查更新
     */
    private void checkForUpdate() {
        Log.d(this.TAG, "checkForUpdate: ");
        // No version lookup happens here; the user only gets a toast pointing to the app store.
        TrbToast.show("请前往应用商店检查更新");
    }

    /**
     * 跳转到联系我们
     */
    private void gotoContactUsView() {
        Log.d(this.TAG, "gotoContactUsView: ");
        LocalHtmlActivity.title = "联系我们";
        LocalHtmlActivity.localHtmlUrl = "file:////android_asset/html/contactUs.html";

        this.startActivity(new Intent(App.instance, LocalHtmlActivity.class));
    }

    /**
     * 关于本应用
     */
    private void gotoAboutAppView() {
        Log.d(this.TAG, "gotoAboutAppView: ");
        LocalHtmlActivity.title = "关于摊位";
        LocalHtmlActivity.localHtmlUrl = "file:////android_asset/html/aboutUs.html";

        this.startActivity(new Intent(App.instance, LocalHtmlActivity.class));
    }

    /**
     * 本地HTML服务协议view
     *
     * @param view
     */
    public void gotoServiceProtocolView_AboutUsActivity(final View view) {
        // Public with a single View parameter, the signature that Android's android:onClick layout
        // attribute calls. The privacy opener below has the same form.
        Log.d(this.TAG, "gotoServiceProtocolView_AboutUsActivity: ");
        LocalHtmlActivity.title = "";
        LocalHtmlActivity.localHtmlUrl = "file:////android_asset/html/serviceText.html";

        this.startActivity(new Intent(App.instance, LocalHtmlActivity.class));
    }


    /**
     * 本地HTML隐私保护协议view
     *
     * @param view
     */
    public void gotoPrivacyProtocolView_AboutUsActivity(final View view) {
        Log.d(this.TAG, "gotoPrivacyProtocolView_AboutUsActivity: ");
        LocalHtmlActivity.title = "";
        LocalHtmlActivity.localHtmlUrl = "file:////android_asset/html/privacyText.html";

        this.startActivity(new Intent(App.instance, LocalHtmlActivity.class));
    }

}
