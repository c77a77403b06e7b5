/*
 * Single-line text input with a clear button. It inflates its layout, wires the button to empty
 * the field, and uses a text watcher to show the button only while there is text. After the views
 * are bound, the constructor reads an optional hint from XML attributes and applies it to the
 * field. getEditInput returns the raw, untrimmed text.
 */
package com.telravio.android.superapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

//输入单行内容View，右侧中间带有清除按钮
public class TrbSingleLineEditView extends LinearLayout implements OnBindLayoutXmlInterface {
    //需要输入的单行内容EditText
    private EditText editText;

    //输入框内字符串清空按钮View
    private ImageView deleteAllView;

    public TrbSingleLineEditView(Context context) {
        this(context, null);
    }

    public TrbSingleLineEditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * onBindViews must run first because initEditText sets the hint on the field it finds.
     */
    public TrbSingleLineEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onBindViews(context);
        onBindAttributeSet(context, attrs);
    }


    @Override
    public void onBindViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_trb_single_line_edit, this);
        editText = findViewById(R.id.editText_TrbSingleLineEditVieww);
        deleteAllView = findViewById(R.id.deleteAll_ImageView_TrbSingleLineEditView);
        deleteAllView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text triggers afterTextChanged, which hides this button.
                editText.setText("");
            }
        });
        deleteAllView.setVisibility(GONE);

        editText.addTextChangedListener(new TextWatcher() {

            int textLen = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                textLen = s.toString().length();
                // Any length above 0 shows the button; after the last character is deleted the
                // length is 0 and the button hides.
                deleteAllView.setVisibility(textLen <= 0 ? GONE : VISIBLE);
            }
        });
    }

    @Override
    public void onBindAttributeSet(Context context, AttributeSet attrs) {
        onBindAttributeSet(context, attrs, 0);
    }

    @Override
    public void onBindAttributeSet(Context context, AttributeSet attrs, int defStyleAttr) {
        // With no attributes, as from the one-argument constructor, the field keeps whatever hint
        // its layout gives it.
        if (attrs == null) {
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TrbSingleLineEditView);
        initEditText(typedArray);
        typedArray.recycle();
    }

    private void initEditText(TypedArray typedArray) {
        String editHint = typedArray.getString(R.styleable.TrbSingleLineEditView_TrbSingleLineEditTextHint);
        if (editHint != null) {
            editText.setHint(editHint);
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public String getEditInput() {
        // Text as typed, without trimming.
        return editText.getText().toString();
    }
}
