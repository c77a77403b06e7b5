package com.telravio.android.superapp.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * on bind layout xml resource interface
 * [ xml layout res files ]
 *
 */
public interface OnBindLayoutXmlInterface {
    /**
     * Implementers call this first, so attribute binding finds the inflated child views.
     */
    void onBindViews(Context context);
    void onBindAttributeSet(Context context, AttributeSet attrs);
    void onBindAttributeSet(Context context, AttributeSet attrs, int defStyleAttr);
}
