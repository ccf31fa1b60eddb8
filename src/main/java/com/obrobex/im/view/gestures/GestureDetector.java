/*
 * Interface for a detector that consumes touch events, reports whether scaling is active, and
 * sends recognized gestures to an OnGestureListener.
 */
package com.obrobex.im.view.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

	boolean onTouchEvent(MotionEvent ev);
	
	boolean isScaling();
	
    public void setOnGestureListener(OnGestureListener listener);
}
