/*
 * Text view that switches between two texts on each click and reports the new state. The
 * constructor reads the initial state and both texts from XML attributes, replaces missing texts
 * with empty strings, and makes the view clickable. performClick flips the flag and swaps the
 * text. It then posts the callback to the message queue, so the callback runs after click handling
 * returns.
 */
package com.telravio.android.superapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

//点击文字显示对应状态提示文字的ToggleView
public class TrbToggleTextView extends AppCompatTextView {

    /**
     * Taken from the Context when it implements Callback; otherwise it is set later through
     * setCallback.
     */
    private Callback callback;

    private boolean turnOn = false;
    private String turnOnText;
    private String turnOffText;

    public TrbToggleTextView(Context context) {
        this(context, null);
    }

    public TrbToggleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrbToggleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (context instanceof Callback) {
            callback = (Callback) context;
        }

        // Without attributes, both texts stay null, no initial text is set, and the clickable
        // setup below is skipped.
        if (attrs == null) {
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TrbToggleTextView);
        turnOn = typedArray.getBoolean(R.styleable.TrbToggleTextView_TrbToggleTextViewTurnOn, false);
        turnOnText = typedArray.getString(R.styleable.TrbToggleTextView_TrbToggleTextViewTurnOnText);
        turnOffText = typedArray.getString(R.styleable.TrbToggleTextView_TrbToggleTextViewTurnOffText);
        // Empty defaults keep setText from receiving null when an attribute is absent.
        if (turnOnText == null) {
            turnOnText = "";
        }
        if (turnOffText == null) {
            turnOffText = "";
        }
        setText(turnOn ? turnOnText : turnOffText);
        typedArray.recycle();

        setEnabled(true);
        setClickable(true);
        setFocusable(true);
    }

    public TrbToggleTextView setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public boolean performClick() {
        // super.performClick runs any OnClickListener first, so that listener still sees the old
        // state through isTurnOn.
        boolean result = super.performClick();
        turnOn = !turnOn;
        setText(turnOn ? turnOnText : turnOffText);
        // The callback reads turnOn when it runs, so it reports the state at that later moment
        // rather than at click time.
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onTrbToggleTextViewTurnOn(TrbToggleTextView.this, turnOn);
                }
            }
        });
        return result;
    }

    public boolean isTurnOn() {
        return turnOn;
    }

    public interface Callback {
        void onTrbToggleTextViewTurnOn(TrbToggleTextView view, boolean turnOn);
    }
}
