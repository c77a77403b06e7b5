/*
 * Shows a page in a WebView, using a title and URL the caller places in public static fields
 * before starting it. onCreate writes the title to the action bar, or an empty string if unset.
 * The URL is loaded only when it is non-empty.
 */
package com.sytalor.www.common.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.sytalor.www.R;
import com.telravio.android.superapp.view.TrbActionBarView;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.javax.string.StringUtils;

public class LocalHtmlActivity extends BaseActivity {

    public static String title, localHtmlUrl;

    private TrbActionBarView trbActionBarView;
    private WebView webView;

    @Override
    public void onBindViews(Bundle savedInstanceState) {
        trbActionBarView = findViewById(R.id.trbActionBarView_LocalHtmlActivity);
        webView = findViewById(R.id.webView_LocalHtmlActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trbActionBarView.getTitleView().setText(StringUtils.isEmpty(title) ? "" : title);
        if (StringUtils.isNotEmpty(localHtmlUrl)){
            webView.loadUrl(localHtmlUrl);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the title is reset; localHtmlUrl keeps its value for the next launch unless a
        // caller overwrites it.
        title = "";
    }

    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_local_html;
    }
}
