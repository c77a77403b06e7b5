/*
 * Hosts the base-info fragment in edit mode. onCreate sets the action bar to show a back button on
 * the left and a save button on the right, hands those settings to a new fragment, and places it
 * in the container.
 */
package com.sytalor.www.mine.personal;

import android.os.Bundle;

import com.sytalor.www.R;
import com.telravio.android.superapp.widget.BaseActivity;

/**
 * 编辑个人基本信息的页面
 */
public class EditPersonalBaseInfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyBaseInfoFragment.ActionBarParams actionBarParams = new MyBaseInfoFragment.ActionBarParams();
        actionBarParams.leftBtnShow = true;
        actionBarParams.leftBtnText = getString(R.string.back);
        actionBarParams.rightBtnShow = true;
        actionBarParams.rightBtnText = getString(R.string.save);

        MyBaseInfoFragment myBaseInfoFragment = new MyBaseInfoFragment();
        myBaseInfoFragment.setActionBarParams(actionBarParams);

        // With replace, a fragment restored after recreation is swapped for the fresh one instead
        // of stacking beside it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fmc_EditPersonalBaseInfoActivity, myBaseInfoFragment)
                .commit();
    }

    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_edit_personal_base_info;
    }
}
