/*
 * An EditText with a right-side compound drawable that tracks focus and content. While focused
 * with text it shows imageInable, otherwise imageAble. A tap released inside a narrow strip at the
 * right edge, while focused, empties the field. Typing also re-runs the drawable choice, even
 * without focus.
 */
package com.obrobex.im.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.obrobex.im.R;
import com.obrobex.im.util.L;

/**
 * 带有删除按钮的EditText
 */
public class EditTextWithDel extends EditText {

    private Drawable imageInable;
    private Drawable imageAble;
    /**
     * Kept so that init() can load drawables from resources; every constructor assigns it before
     * calling init().
     */
    private Context mContext;

    public EditTextWithDel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public EditTextWithDel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public EditTextWithDel(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        imageInable = mContext.getResources().getDrawable(R.drawable.input_box_clear);
        imageAble = mContext.getResources().getDrawable(R.drawable.input_box);
        this.setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setDrawable();
                } else {
                    clearDrawable();

                }

            }
        });
        // beforeTextChanged sees the old length and onTextChanged the new one, so the drawable
        // left in place matches the text after the edit.
        this.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setDrawable();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                setDrawable();
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Switches to imageInable when there is text. An empty field goes back to imageAble.
     */
    private void setDrawable() {
        if (length() > 0) {
            this.setCompoundDrawablesWithIntrinsicBounds(null, null, imageInable, null);
        } else {
            clearDrawable();
        }
    }

    /**
     * Public, so callers can force imageAble regardless of focus or text.
     */
    public void clearDrawable() {
        this.setCompoundDrawablesWithIntrinsicBounds(null, null, imageAble, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps on an unfocused field are never treated as a clear request; the first tap only
        // focuses it.
        if (hasFocus()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:

                    int eventX = (int) event.getRawX();
                    int eventY = (int) event.getRawY();
                    L.d("EditText", "enentX=" + eventX + "enentY=" + eventY);
                    Rect rect = new Rect();
                    this.getGlobalVisibleRect(rect);
                    // The hit area is a 30-pixel strip at the right of the visible bounds across
                    // the full height; e.g. right = 500 gives left = 470, and Rect.contains
                    // accepts x from 470 to 499.
                    rect.left = rect.right - 30;
                    if (rect.contains(eventX, eventY)) {
                        this.setText("");
                        this.setCompoundDrawablesWithIntrinsicBounds(null, null, imageAble, null);
                    }
            }
        }
        // The event is still handed to EditText, so caret placement and focus handling run after a
        // clear.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops animation, background and all four compound drawables before the normal detach
        // runs.
        setAnimation(null);
        setBackgroundDrawable(null);
        this.setCompoundDrawables(null, null, null, null);
        L.d("EditTextWithDel", "解除EditTextWithDel上图像的引用");
        super.onDetachedFromWindow();
    }

}
