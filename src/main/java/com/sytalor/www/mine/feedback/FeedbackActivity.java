/*
 * Collects free-text feedback. A blank entry is rejected with a toast. Otherwise the commit
 * handler shows a success toast and clears the field, and it sends nothing itself.
 */
package com.sytalor.www.mine.feedback;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.sytalor.www.R;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.android.superapp.widget.TrbToast;
import com.telravio.javax.string.StringUtils;

/**
 * 意见反馈页面
 */
public class FeedbackActivity extends BaseActivity {
    private EditText contentEditText;

    @Override
    public void onBindViews(Bundle savedInstanceState) {
        contentEditText = findViewById(R.id.content_EditText_FeedbackActivity);
    }

    /**
     * 提交按钮点击事件
     */
    public void commit_FeedbackActivity(View view) {
        // Trimming first means input made only of spaces counts as empty.
        if (StringUtils.isEmpty(contentEditText.getText().toString().trim())) {
            TrbToast.show("意见反馈不能为空");
            return;
        }

        TrbToast.show("提交成功");
        contentEditText.getText().clear();
    }

    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_feedback;
    }
}
