/*
 * Callback interface for gestures: drag offsets, fling start position and velocity, and scale
 * factor around a focus point.
 */
package com.obrobex.im.view.gestures;

public interface OnGestureListener {
    public void onDrag(float dx, float dy);

    public void onFling(float startX, float startY, float velocityX, float velocityY);

    public void onScale(float scaleFactor, float focusX, float focusY);
}
