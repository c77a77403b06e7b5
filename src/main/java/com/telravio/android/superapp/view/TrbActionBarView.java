/*
 * Custom title bar with a left button, a title and a right button, inflated into a FrameLayout and
 * configured from XML attributes. Every constructor leads to the three-argument one. That
 * constructor adopts the hosting Context as the Callback if it implements it, inflates the child
 * views and wires their clicks, then applies the styled attributes. Button clicks go to the
 * current Callback, except that the left button can instead trigger the Activity's back handling
 * when the XML flag for it is set.
 */
package com.telravio.android.superapp.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * a simple common customized action bar view
 * [ main ]
 *
 */
public class TrbActionBarView extends FrameLayout implements OnBindLayoutXmlInterface {

    /**
     * call back interface
     */
    public interface Callback {

        /**
         * on left btn click
         */
        void onLeftBtnClick();

        /**
         * on right btn click
         */
        void onRightBtnClick();
    }

    /**
     * Found in the inflated layout in onBindViews; the attribute setters and getters need them to
     * be non-null, so onBindViews must run before onBindAttributeSet.
     */
    private TextView leftBtn;
    private TextView titleView;
    private TextView rightBtn;

    /**
     * Either the hosting Context, when it implements Callback, or whatever setCallback last
     * stored; while it is null, clicks are dropped.
     */
    private Callback callback;

    /**
     * Set only from XML, so it stays false for views built in code without attributes.
     */
    private boolean enableOnBackPressed;

    public TrbActionBarView(Context context) {
        this(context, null);
    }

    public TrbActionBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrbActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Registers the host automatically, so an Activity hosting the bar gets clicks without
        // calling setCallback; a later setCallback replaces it.
        if (context instanceof Callback) {
            callback = (Callback)context;
        }

        // bind xml layout files, id, etc
        this.onBindViews(context);

        // bind xml attr
        this.onBindAttributeSet(context, attrs);
    }

    @Override
    public void onBindViews(Context context) {
        // Passing this as the root attaches the inflated children directly to this FrameLayout, so
        // the findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.view_trb_action_bar, this);

        leftBtn = findViewById(R.id.left_Button_TrbActionBarView);
        titleView = findViewById(R.id.title_TextView_TrbActionBarView);
        rightBtn = findViewById(R.id.right_Button_TrbActionBarView);

        leftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back handling takes precedence and returns early, so the callback is not told
                // about this click. If the Context is not an Activity instance, the click falls
                // through to the callback.
                if (enableOnBackPressed && getContext() instanceof Activity) {
                    ((Activity)getContext()).onBackPressed();
                    return;
                }

                synchronized (TrbActionBarView.this) {
                    if (callback != null) {
                        callback.onLeftBtnClick();
                    }
                }
            }
        });

        rightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (TrbActionBarView.this) {
                    if (callback != null) {
                        callback.onRightBtnClick();
                    }
                }
            }
        });

    }

    @Override
    public void onBindAttributeSet(Context context, AttributeSet attrs) {
        this.onBindAttributeSet(context, attrs, 0);
    }

    @Override
    public void onBindAttributeSet(Context context, AttributeSet attrs, int defStyleAttr) {
        // Views created in code pass null attrs; the layout's own defaults then stay in place and
        // enableOnBackPressed stays false.
        if (attrs == null) {
            return ;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TrbActionBarView);

        this.initLeftBtn(a);
        this.initTitle(a);
        this.initRightBtn(a);

        // Recycled only after all three init methods have read from it, because a TypedArray must
        // not be read after recycle.
        a.recycle();

    }

    /**
     * Applies the left button's XML settings in turn: text, back-press flag, color, icon,
     * visibility and background.
     */
    private void initLeftBtn(TypedArray a) {
        // bind left btn text
        String leftBtnStr = a.getString(R.styleable.TrbActionBarView_TrbLeftBtnText);
        if (leftBtnStr != null) {
            leftBtn.setText(leftBtnStr);
        }

        this.enableOnBackPressed = a.getBoolean(R.styleable.TrbActionBarView_TrbActionBarViewLeftBtnEnableOnBackPressed, false);

        // bind left btn text color
        int leftBtnTextColor = a.getColor(R.styleable.TrbActionBarView_TrbLeftBtnTextColor, Color.BLACK);
        // The color is applied even when the attribute is absent, so any text color set in the
        // layout is replaced by black.
        leftBtn.setTextColor(leftBtnTextColor);

        // bind left btn icon
        int leftBtnIconResID = a.getResourceId(R.styleable.TrbActionBarView_TrbLeftBtnIcon,
                0);
        Log.d("initLeftBtn", "initLeftBtn: iconResID=" + leftBtnIconResID);
        // A value of 0 means no icon attribute. A given icon goes into the left compound slot, and
        // the other three slots are cleared.
        if (leftBtnIconResID != 0) {
            Drawable leftBtnDrawable = getResources().getDrawable(leftBtnIconResID, null);
            Log.d("initLeftBtn", "initLeftBtn: drawable=" + leftBtnDrawable);
            leftBtn.setCompoundDrawablesWithIntrinsicBounds(leftBtnDrawable, null, null, null);
        }

        // bind left btn visibility mode
        int leftBtnVisibilityMode = a.getInt(R.styleable.TrbActionBarView_TrbLeftBtnVisibility,
                0);
        // Visibility values: 0 is visible and also the default, 1 is invisible, 2 is gone; any
        // other value leaves the layout's visibility untouched.
        if (leftBtnVisibilityMode == 0) {
            leftBtn.setVisibility(VISIBLE);
        }
        else if(leftBtnVisibilityMode == 1) {
            leftBtn.setVisibility(INVISIBLE);
        }
        else if(leftBtnVisibilityMode == 2) {
            leftBtn.setVisibility(GONE);
        }

        // bind left btn background
        int leftBtnBGID = a.getResourceId(R.styleable.TrbActionBarView_TrbLeftBtnBackground, 0);
        // The background is replaced only when a resource was given; otherwise the layout's
        // background is kept.
        if (leftBtnBGID != 0) {
            leftBtn.setBackgroundResource(leftBtnBGID);
        }
    }

    private void initTitle(TypedArray a) {
        // bind title text
        String titleStr = a.getString(R.styleable.TrbActionBarView_TrbTitleText);
        if (titleStr != null) {
            titleView.setText(titleStr);
        }

        // bind title text color
        int titleTextColor = a.getColor(R.styleable.TrbActionBarView_TrbTitleTexColor, Color.BLACK);
        // As with the buttons, black is applied when no title color is given.
        titleView.setTextColor(titleTextColor);
    }

    private void initRightBtn(TypedArray a) {
        // bind right btn text
        String rightBtnStr = a.getString(R.styleable.TrbActionBarView_TrbRightBtnText);
        if (rightBtnStr != null) {
            rightBtn.setText(rightBtnStr);
        }

        // bind right btn text color
        int rightBtnTextColor = a.getColor(R.styleable.TrbActionBarView_TrbRightBtnTextColor, Color.BLACK);
        rightBtn.setTextColor(rightBtnTextColor);

        // bind right btn icon
        int rightBtnIconResID = a.getResourceId(R.styleable.TrbActionBarView_TrbRightBtnIcon, 0);
        if (rightBtnIconResID != 0) {
            // Unlike the left button, the existing compound drawables are kept.
            // getCompoundDrawables returns left, top, right and bottom, and only slot 0 (left) is
            // replaced.
            Drawable[] rightBtnDrawables = rightBtn.getCompoundDrawables();
            rightBtnDrawables[0] = getResources().getDrawable(rightBtnIconResID, null);
            rightBtn.setCompoundDrawablesWithIntrinsicBounds(rightBtnDrawables[0], rightBtnDrawables[1], rightBtnDrawables[2], rightBtnDrawables[3]);
        }

        // bind right btn visibility mode
        int rightBtnVisibilityMode = a.getInt(R.styleable.TrbActionBarView_TrbRightBtnVisibility, 0);
        if (rightBtnVisibilityMode == 0) {
            rightBtn.setVisibility(VISIBLE);
        }
        else if(rightBtnVisibilityMode == 1) {
            rightBtn.setVisibility(INVISIBLE);
        }
        else if(rightBtnVisibilityMode == 2) {
            rightBtn.setVisibility(GONE);
        }

        // bind right btn background
        int rightBtnBGID = a.getResourceId(R.styleable.TrbActionBarView_TrbRightBtnBackground, 0);
        if (rightBtnBGID != 0) {
            rightBtn.setBackgroundResource(rightBtnBGID);
        }
    }

    /**
     * Overrides any Callback taken from the Context in the constructor; passing null stops click
     * delivery.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * The getters expose the inner views so their text, look or listeners can be changed at
     * runtime.
     */
    public TextView getLeftBtn() {
        return leftBtn;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getRightBtn() {
        return rightBtn;
    }

}
