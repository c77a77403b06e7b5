package com.sytalor.www.utils;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;

public class DialogHelper {

    /**
     * Call after setContentView: the dialog's window wraps its content and sits at the given
     * gravity.
     */
    public static void initDialogShowStyleWrapContent(Dialog dialog, int gravity) {
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(gravity);
    }
}
