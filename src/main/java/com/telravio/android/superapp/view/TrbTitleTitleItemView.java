/*
 * List-style row with a left icon, two titles, an underline, a button and a right icon, inflated
 * into this FrameLayout and styled from XML attributes. A click on the button is forwarded to a
 * Callback. That Callback is taken from the Context when the Context implements it, and
 * setCallback can replace it. Attributes are applied in one pass after binding, with each init
 * step reading its own indices from the shared TypedArray before it is recycled. The second
 * title's gravity and the underline's height and margins are written into the children's
 * FrameLayout.LayoutParams.
 */
package com.telravio.android.superapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

//两级标题显示类，预留点击按钮点击事件供外部使用
public class TrbTitleTitleItemView extends FrameLayout implements OnBindLayoutXmlInterface {
    //左侧Icon
    private ImageView leftIconView;

    //第一级标题显示
    private TextView firstTitleView;

    //第二级标题显示
    private TextView secondTitleView;

    //底部分割线
    private TextView underLineView;

    //点击按钮
    private Button btn;

    //右侧Icon
    private ImageView rightIconView;

    /**
     * Notified of button clicks; null when neither the Context nor setCallback supplies one.
     */
    private Callback callback;

    public TrbTitleTitleItemView(Context context) {
        this(context, null);
    }

    public TrbTitleTitleItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrbTitleTitleItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Lets a hosting Context that implements Callback receive clicks without calling
        // setCallback.
        if (context instanceof Callback) {
            callback = (Callback) context;
        }
        onBindViews(context);
        onBindAttributeSet(context, attrs);
    }

    @Override
    public void onBindViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.item_view_trb_title_title, this);
        firstTitleView = findViewById(R.id.firstTitle_TextView_TrbTitleTitleItemView);
        secondTitleView = findViewById(R.id.secondTitle_TextView_TrbTitleTitleItemView);
        underLineView = findViewById(R.id.underLine_TextView_TrbTitleTitleItemVie);
        btn = findViewById(R.id.click_Button_TrbTitleTitleItemVie);
        leftIconView = findViewById(R.id.leftIcon_ImageView_TrbTitleTitleItemView);
        rightIconView = findViewById(R.id.rightIcon_ImageView_TrbTitleTitleItemView);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row passes itself, so one callback can tell several rows apart.
                synchronized (TrbTitleTitleItemView.this) {
                    if (callback != null) {
                        callback.onTrbTitleTitleItemViewClick(TrbTitleTitleItemView.this);
                    }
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

        // Each step reads different attributes, so their order does not matter; all must finish
        // before recycle.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TrbTitleTitleItemView);
        initLeftIconView(typedArray);
        initFirstTitleView(typedArray);
        initSecondTitleView(typedArray);
        initUnderLineView(typedArray);
        initClickBtn(typedArray);
        initRightIconView(typedArray);
        typedArray.recycle();
    }

    private void initLeftIconView(TypedArray typedArray) {
        // 0 means no icon attribute, which leaves the view's existing background.
        int leftIconRes = typedArray.getResourceId(R.styleable.TrbTitleTitleItemView_TrbItemViewLeftIcon, 0);
        if (leftIconRes != 0) {
            leftIconView.setBackgroundResource(leftIconRes);
        }
    }

    private void initRightIconView(TypedArray typedArray) {
        int rightIconRes = typedArray.getResourceId(R.styleable.TrbTitleTitleItemView_TrbItemViewRightIcon, 0);
        if (rightIconRes != 0) {
            rightIconView.setBackgroundResource(rightIconRes);
        }
    }

    private void initFirstTitleView(TypedArray typedArray) {
        String firstTitle = typedArray.getString(R.styleable.TrbTitleTitleItemView_TrbFirstTitleText);
        if (firstTitle != null) {
            firstTitleView.setText(firstTitle);
        }
        // Whenever attributes are present, the color is applied, defaulting to black, so a color
        // set in the layout is overwritten.
        int firstTitleTextColor = typedArray.getColor(R.styleable.TrbTitleTitleItemView_TrbFirstTitleTextColor, Color.BLACK);
        firstTitleView.setTextColor(firstTitleTextColor);
    }

    private void initSecondTitleView(TypedArray typedArray) {
        String secondTitle = typedArray.getString(R.styleable.TrbTitleTitleItemView_TrbSecondTitleText);
        if (secondTitle != null) {
            secondTitleView.setText(secondTitle);
        }
        int secondTitleTextColor = typedArray.getColor(R.styleable.TrbTitleTitleItemView_TrbSecondTitleTextColor, Color.DKGRAY);
        secondTitleView.setTextColor(secondTitleTextColor);

        // 0 or a missing value puts the second title at the start; any other value puts it at the
        // end.
        int gravity = typedArray.getInt(R.styleable.TrbTitleTitleItemView_TrbSecondTitleGravity, 0);
        FrameLayout.LayoutParams layoutParams = (LayoutParams) secondTitleView.getLayoutParams();
        if (gravity == 0) {
            layoutParams.gravity = Gravity.START;
        } else {
            layoutParams.gravity = Gravity.END;
        }
        secondTitleView.setLayoutParams(layoutParams);
    }

    private void initUnderLineView(TypedArray typedArray) {
        int underLineColor = typedArray.getColor(R.styleable.TrbTitleTitleItemView_TrbItemViewUnderLineColor, Color.DKGRAY);
        underLineView.setBackgroundColor(underLineColor);

        // getDimension returns pixels; with no attribute the height defaults to 0.5, which the
        // rounding below turns into 1.
        float underLineHeight = typedArray.getDimension(R.styleable.TrbTitleTitleItemView_TrbItemViewUnderLineHeight, 0.5f);
        // -1 means "not set", because only values of 0 or more are applied below; the int cast
        // truncates, so 7.8 becomes 7.
        int underLinePaddingStart = (int) typedArray.getDimension(R.styleable.TrbTitleTitleItemView_TrbItemViewUnderLinePaddingStart, -1);
        int underLinePaddingEnd = (int) typedArray.getDimension(R.styleable.TrbTitleTitleItemView_TrbItemViewUnderLinePaddingEnd, -1);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) underLineView.getLayoutParams();
        if (underLineHeight >= 0f) {
            // Adding 0.5 and then truncating rounds to the nearest pixel, so 2.6 becomes 3.
            layoutParams.height = (int)(underLineHeight + 0.5f);
        }

        if (underLinePaddingStart >= 0) {
            // Start and end margins exist from API 17; older versions fall back to left and right
            // margins, which ignore layout direction.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.setMarginStart(underLinePaddingStart);
            } else {
                layoutParams.leftMargin = underLinePaddingStart;
            }
        }

        if (underLinePaddingEnd >= 0) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.setMarginEnd(underLinePaddingEnd);
            } else {
                layoutParams.rightMargin = underLinePaddingEnd;
            }
        }
        underLineView.setLayoutParams(layoutParams);
    }

    private void initClickBtn(TypedArray typedArray) {
        int btnBackgroundRes = typedArray.getResourceId(R.styleable.TrbTitleTitleItemView_TrbItemViewBtnBackground, 0);
        if (btnBackgroundRes != 0) {
            btn.setBackgroundResource(btnBackgroundRes);
        }

        // When attributes are present, the button is disabled unless this attribute enables it,
        // and a disabled button does not run its click listener.
        boolean canClick = typedArray.getBoolean(R.styleable.TrbTitleTitleItemView_TrbItemViewBtnEnable, false);
        btn.setEnabled(canClick);
    }

    /**
     * Replaces any callback taken from the Context; passing null stops clicks from being
     * forwarded.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public TextView getFirstTitleView() {
        return firstTitleView;
    }

    public TextView getSecondTitleView() {
        return secondTitleView;
    }

    public TextView getUnderLineView() {
        return underLineView;
    }

    public Button getBtn() {
        return btn;
    }

    /**
     * Receives the row whose button was tapped.
     */
    public interface Callback {
        void onTrbTitleTitleItemViewClick(TrbTitleTitleItemView view);
    }
}
