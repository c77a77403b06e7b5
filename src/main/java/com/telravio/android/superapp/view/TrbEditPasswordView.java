/*
 * Password input that inflates a field, a clear button, a divider and a visibility toggle, then
 * applies an optional hint from XML attributes. A text watcher shows the clear button and the
 * divider together only while the field holds text, and clearing the field hides both through that
 * same watcher. Each click on the toggle flips a private flag, swaps its icon, and switches the
 * field between masked and plain transformation. It then moves the cursor to the end of the text.
 */
package com.telravio.android.superapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

//输入密码，自实现了是否显示密码以及清空密码输入框的功能
public class TrbEditPasswordView extends LinearLayout implements OnBindLayoutXmlInterface {
    //密码输入框
    private EditText passwordEditText;

    //清空密码按钮View
    private ImageView deleteAllView;

    //中间竖线View
    private TextView divideLineView;

    //密码可见控制图标
    private ImageView visibilityView;

    public TrbEditPasswordView(Context context) {
        this(context, null);
    }

    public TrbEditPasswordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * As in the other views, onBindViews must run before the attributes are read, because the hint
     * is set on the field it finds.
     */
    public TrbEditPasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onBindViews(context);
        onBindAttributeSet(context, attrs);
    }

    @Override
    public void onBindViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_trb_edit_password, this);
        passwordEditText = findViewById(R.id.password_EditText_TrbEditPasswordView);
        deleteAllView = findViewById(R.id.deleteAll_ImageView_TrbEditPasswordView);
        divideLineView = findViewById(R.id.divideLine_TextView_TrbEditPasswordView);
        visibilityView = findViewById(R.id.visibility_ImageView_TrbEditPasswordView);

        deleteAllView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText("");
            }
        });
        // The clear button and the divider start hidden and are updated at the same points below,
        // so the divider is visible exactly when the clear button is.
        deleteAllView.setVisibility(GONE);
        divideLineView.setVisibility(GONE);

        passwordEditText.addTextChangedListener(new TextWatcher() {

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
                deleteAllView.setVisibility(textLen <= 0 ? GONE : VISIBLE);
                divideLineView.setVisibility(textLen <= 0 ? GONE : VISIBLE);
            }
        });

        visibilityView.setOnClickListener(new OnClickListener() {
            // The state lives in the listener rather than being read from the field, so it starts
            // as hidden whatever transformation the field begins with.
            private boolean visible = false;

            @Override
            public void onClick(View v) {
                visible = !visible;
                // The icon follows the flag that was just flipped.
                visibilityView.setBackgroundResource(visible ? R.drawable.icon_pwd_visibility : R.drawable.icon_pwd_invisibility);
                TransformationMethod method = passwordEditText.getTransformationMethod();
                // Each branch switches only when the field currently uses the opposite singleton;
                // any other transformation method is left as it is, while the flag and icon still
                // flip.
                if (!visible) {
                    if (method == HideReturnsTransformationMethod.getInstance()) {
                        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                } else {
                    if (method == PasswordTransformationMethod.getInstance()) {
                        passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    }
                }

                // Puts the cursor after the last character, for example at 6 for a six-character
                // password; this is skipped when there is no text.
                Spannable spannable = passwordEditText.getText();
                if(spannable != null && spannable.length() > 0) {
                    passwordEditText.setSelection(spannable.length());
                }
            }
        });
    }

    @Override
    public void onBindAttributeSet(Context context, AttributeSet attrs) {
        onBindAttributeSet(context, attrs, 0);
    }

    @Override
    public void onBindAttributeSet(Context context, AttributeSet attrs, int defStyleAttr) {
        if (attrs == null) {
            return;
        }

        // Only the hint attribute is read from this styleable.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TrbEditPasswordView);
        initPasswordEditText(typedArray);
        typedArray.recycle();
    }

    private void initPasswordEditText(TypedArray typedArray) {
        String passwordEditTextHint = typedArray.getString(R.styleable.TrbEditPasswordView_TrbPasswordEditTextHint);
        if (passwordEditTextHint != null) {
            passwordEditText.setHint(passwordEditTextHint);
        }
    }

    public EditText getPasswordEditText() {
        return passwordEditText;
    }

    /**
     * Returned untrimmed, so leading and trailing spaces stay part of the password.
     */
    public String getPasswordInput() {
        return passwordEditText.getText().toString();
    }
}
