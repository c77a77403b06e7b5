/*
 * Shows the publish success layout and handles action bar callbacks; only the left button acts,
 * closing the screen, while binding and the right button do nothing.
 */
package com.sytalor.www.publish;

import android.os.Bundle;

import com.sytalor.www.R;
import com.telravio.android.superapp.view.TrbActionBarView;
import com.telravio.android.superapp.widget.BaseActivity;

public class PublishSuccessActivity extends BaseActivity implements TrbActionBarView.Callback {
	@Override
	protected int onBindContentViewID() {
		return R.layout.activity_publish_success;
	}
	
	@Override
	public void onBindViews(Bundle savedInstanceState) {
	
	}
	
	@Override
	public void onLeftBtnClick() {
		finish();
	}
	
	@Override
	public void onRightBtnClick() {
	
	}
}
