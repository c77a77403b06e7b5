/*
 * Shows short or long toasts, centred on screen, using one text view inflated from view_toast.
 * init has to run first: it stores the context and inflates that view, and show or showLong before
 * init fails on the null view. Every toast reuses the same TextView, so the text and background
 * are shared.
 */
package com.telravio.android.superapp.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;

import com.telravio.android.superapp.view.R;

public class TrbToast {
    private static Context context;
    private static TextView toastView;

    public static void init(Context context) {
        TrbToast.context = context;
        toastView = (TextView) LayoutInflater.from(TrbToast.context).inflate(R.layout.view_toast, null);
    }

    /**
     * A drawableRes of 0 keeps the background from the layout.
     */
    public static void init(Context context, @DrawableRes int drawableRes) {
        init(context);
        if (drawableRes != 0) {
            toastView.setBackgroundResource(drawableRes);
        }
    }

    public static void show(String string) {
        // A null message is shown as the text "null" instead of failing.
        toastView.setText(string == null ? "null" : string);
        Toast toast = new Toast(context);
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showLong(String string) {
        toastView.setText(string == null ? "null" : string);
        Toast toast = new Toast(context);
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
