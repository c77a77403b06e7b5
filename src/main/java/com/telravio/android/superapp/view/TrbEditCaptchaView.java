/*
 * Captcha input row made of an EditText, a clear-all icon and a request button that also shows the
 * countdown. Clicking the button only notifies the Callback. The host then calls
 * startCountdownTimer, which builds a CountDownTimer on the UI thread, disables the button and
 * rewrites its text every second using the format string from XML. When the timer finishes, or
 * stopCountdownTimer is called, the button's text is restored and the button is enabled again. The
 * countDownTimer field, guarded by the view's monitor, is both the running timer and the flag that
 * blocks a second countdown.
 */
package com.telravio.android.superapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * a customized common used captcha view
 * [ main ]
 *
 */
public class TrbEditCaptchaView extends LinearLayout implements OnBindLayoutXmlInterface {

    /**
     * call back interface
     */
    public interface Callback {

        /**
         * on request captcha button click
         * @see #startCountdownTimer() to start counting, if sending captcha success
         * @param captchaViewInstance the captcha view that was clicked
         */
        void onRequestCaptchaBtnClick(TrbEditCaptchaView captchaViewInstance);

        /**
         * on countdown timer finished
          */
        void onCountdownTimerFinished();
    }

    private EditText captchaEditText;
    private ImageView deleteAllView;
    private Button countdownView;

    /**
     * Non-null exactly while a countdown runs: set in startCountdownTimer and cleared by onFinish
     * or stopCountdownTimer.
     */
    private CountDownTimer countDownTimer;
    /**
     * Duration in milliseconds, taken from the XML seconds attribute; 0 disables the countdown.
     */
    private long countdownTime;
    private String countdownText;
    /**
     * Applied to the remaining seconds on each tick, so it needs exactly one integer specifier
     * such as %d.
     */
    private String countdownFmtText;

    private Callback callback;

    public TrbEditCaptchaView(Context context) {
        this(context, null);
    }

    public TrbEditCaptchaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrbEditCaptchaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Registers the host Context automatically when it implements Callback; setCallback can
        // replace it.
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
        // Inflated with this as the root, so the three child views are found inside this
        // LinearLayout below.
        LayoutInflater.from(context).inflate(R.layout.view_trb_edit_captcha, this);

        captchaEditText =findViewById(R.id.captcha_EditText_TrbEditCaptchaView);
        deleteAllView = findViewById(R.id.deleteAll_ImageView_TrbEditCaptchaView);
        countdownView = findViewById(R.id.countdown_AlignTextView_TrbEditCaptchaView);

        countdownView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (TrbEditCaptchaView.this) {
                    if (callback != null) {
                        callback.onRequestCaptchaBtnClick(TrbEditCaptchaView.this);
                    }
                }
            }
        });

        deleteAllView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which hides this icon again.
                captchaEditText.setText("");
            }
        });

        // Hidden at start because the field is empty; the watcher below shows it whenever there is
        // text.
        deleteAllView.setVisibility(GONE);
        captchaEditText.addTextChangedListener(new TextWatcher() {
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
                deleteAllView.setVisibility(textLen > 0 ? VISIBLE : GONE);
            }
        });
    }

    @Override
    public void onBindAttributeSet(Context context, AttributeSet attrs) {
        this.onBindAttributeSet(context, attrs, 0);
    }

    @Override
    public void onBindAttributeSet(Context context, AttributeSet attrs, int defStyleAttr) {
        // Without attrs, countdownTime stays 0 and countdownFmtText stays null, so
        // startCountdownTimer then does nothing.
        if (attrs == null) {
            return ;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TrbEditCaptchaView);

        this.initCaptchaEditText(a);
        this.initCountdownTimerView(a);

        a.recycle();
    }

    private void initCaptchaEditText(TypedArray a) {
        // bind captcha edit text hint
        String captchaHintStr = a.getString(R.styleable.TrbEditCaptchaView_TrbCaptchaEditTextHint);
        if (captchaHintStr != null) {
            captchaEditText.setHint(captchaHintStr);
        }
    }

    private void initCountdownTimerView(TypedArray a) {
        // bind countdown time
        countdownTime = a.getInt(R.styleable.TrbEditCaptchaView_TrbCountdownTimeSeconds, 0) * 1000;

        // bind countdown default text
        countdownText = a.getString(R.styleable.TrbEditCaptchaView_TrbCountdownText);

        // bind countdown format text
        countdownFmtText = a.getString(R.styleable.TrbEditCaptchaView_TrbCountdownFmtText);

        // bind default text to count down view
        if (countdownText != null) {
            // Set as a hint, not as text, so it shows only while the button has no text; onFinish
            // and stopCountdownTimer later put it in as the text.
            countdownView.setHint(countdownText);
        }
    }

    /**
     * enable countdown view to countdown second time
     */
    public synchronized void startCountdownTimer() {
        // Posted to the view's queue so the CountDownTimer is created and started on the UI
        // thread, whose Looper delivers its ticks. The call returns before the timer exists.
        TrbEditCaptchaView.this.post(new Runnable() {
            @Override
            public void run() {
                synchronized (TrbEditCaptchaView.this) {

                    // Ignores the request when a countdown is already running, when no duration is
                    // set, or when there is no format string.
                    if (countDownTimer != null || countdownTime <= 0 || TextUtils.isEmpty(countdownFmtText)) {
                        return ;
                    }

                    // initialize the countdown time  schedule mechanism
                    countDownTimer = new CountDownTimer(countdownTime, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Integer division drops the fraction, e.g. 45800 ms left shows as 45.
                            final int secondsLeft = (int) (millisUntilFinished / 1000);
                            synchronized (TrbEditCaptchaView.this) {
                                // A tick still delivered after stopCountdownTimer finds null here
                                // and does not overwrite the restored text.
                                if (countDownTimer != null) {
                                    countdownView.setText(String.format(Locale.getDefault(),
                                            countdownFmtText, secondsLeft));
                                }
                            }
                        }

                        @Override
                        public void onFinish() {
                            synchronized (TrbEditCaptchaView.this) {
                                // The callback runs before the reset below, while the button is
                                // still disabled.
                                if (callback != null) {
                                    callback.onCountdownTimerFinished();
                                }

                                countdownView.setText(countdownText == null ? "" : countdownText);
                                // Clearing the field lets the next startCountdownTimer create a
                                // new timer.
                                countDownTimer = null;
                                countdownView.setEnabled(true);
                            }
                        }
                    };

                    // enable counting down
                    countDownTimer.start();
                    // Disabled so the request button cannot be clicked again during the countdown.
                    countdownView.setEnabled(false);
                }
            }
        });
    }

    /**
     * cancel the counting down timer
     */
    public void stopCountdownTimer() {
        synchronized (this) {
            if (countDownTimer != null) {
                // Cancelling stops onFinish from running, so its reset is repeated here, but
                // onCountdownTimerFinished is not called.
                countDownTimer.cancel();
                countDownTimer = null;

                // Enabled again, as onFinish does, so a new captcha can be requested.
                countdownView.setEnabled(true);
                countdownView.setText(countdownText == null ? "" : countdownText);
            }
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public EditText getCaptchaEditText() {
        return captchaEditText;
    }

    public ImageView getDeleteAllView() {
        return deleteAllView;
    }

    public Button getCountdownView() {
        return countdownView;
    }

    /**
     * @return captcha input result
     */
    public String getCaptchaInput() {
        // Returns the current text, which is empty when nothing has been typed.
        return this.captchaEditText.getText().toString();
    }
}
