/*
 * Extends AppCompatEditText with TextWatcher callbacks. Its onTextChanged passes all four
 * arguments unchanged to an OnTextChangedListener registered through setOnKeyListen. The before
 * and after callbacks do nothing.
 */
package com.video.module.home.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class MyEditText extends android.support.v7.widget.AppCompatEditText implements TextWatcher {

    private OnTextChangedListener textChangedListener;
    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // With no listener set, the change is dropped. Only one listener is held, so a later
        // setOnKeyListen call replaces the earlier one.
        if (textChangedListener != null) {
            textChangedListener.onTextChanged2(s, start, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void setOnKeyListen(OnTextChangedListener changedListen) {
        this.textChangedListener = changedListen;
    }


    /**
     * Receives the same s, start, before and count values that onTextChanged got.
     */
    public interface OnTextChangedListener {
        void onTextChanged2(CharSequence s, int start, int before, int count);
    }
}
