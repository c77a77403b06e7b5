/*
 * Shows a single-line editor and returns the edited text to the calling screen. The caller
 * supplies the title, hint, initial text and result code as intent extras, which onCreate applies
 * to the action bar and the EditText. The right action-bar button sends the trimmed text back
 * under VIEW_CONTENT with that result code, then closes the screen.
 */
package com.sytalor.www.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.sytalor.www.R;
import com.telravio.android.superapp.view.TrbActionBarView;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.javax.string.StringUtils;

public class SingleLineEditActivity extends BaseActivity implements TrbActionBarView.Callback {

    public static final String VIEW_TITLE = "VIEW_TITLE";
    public static final String VIEW_HINT = "VIEW_HINT";
    public static final String VIEW_CONTENT = "VIEW_CONTENT";
    public static final String VIEW_RESULT_CODE = "VIEW_RESULT_CODE";

    private TrbActionBarView trbActionBarView;
    private EditText editText;
    private int resultCode;

    @Override
    public void onLeftBtnClick() {

    }

    @Override
    public void onBindViews(Bundle savedInstanceState) {
        trbActionBarView = findViewById(R.id.trbActionBarView_SingleLineEditActivity);
        editText = findViewById(R.id.content_EditText_SingleLineEditActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come after super.onCreate, since it uses trbActionBarView and editText, which
        // are assigned in onBindViews.
        Intent intent = getIntent();
        if (intent != null) {
            String strResult = intent.getStringExtra(VIEW_TITLE);
            // A missing or empty title or hint falls back to "UNKNOWN", while missing content
            // leaves the field blank.
            trbActionBarView.getTitleView().setText(StringUtils.isEmpty(strResult) ? "UNKNOWN" : strResult);

            strResult = intent.getStringExtra(VIEW_HINT);
            editText.setHint(StringUtils.isEmpty(strResult) ? "UNKNOWN" : strResult);

            strResult = intent.getStringExtra(VIEW_CONTENT);
            editText.setText(StringUtils.isEmpty(strResult) ? "" : strResult);

            // Defaults to 0 when the caller passes none; it is returned unchanged as the result
            // code.
            resultCode = intent.getIntExtra(VIEW_RESULT_CODE, 0);

        }
    }

    @Override
    public void onRightBtnClick() {
        // Leading and trailing spaces are stripped, so an all-blank entry comes back as an empty
        // string.
        String result = editText.getText().toString().trim();

        Intent intent = new Intent();
        intent.setAction(TAG);
        intent.putExtra(VIEW_CONTENT, result);
        setResult(resultCode, intent);
        // The result is set before the screen is closed, so the caller receives it.
        onBackPressed();
    }

    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_single_line_edit;
    }
}
