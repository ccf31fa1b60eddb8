/*
 * Lays an LZLetterView out 270 pixels high and feeds it touch events. The letter under the finger
 * goes to the listener and to the attached TextView, which stays visible while touching and is
 * hidden on release. A move within the same row reports nothing new.
 */
package com.obrobex.im.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LZLetterViewTest {

    @Test
    public void touchingSelectsTheLetterUnderTheFingerAndShowsItUntilRelease() {
        LZLetterView letterView = new LZLetterView(RuntimeEnvironment.getApplication());
        TextView dialog = new TextView(RuntimeEnvironment.getApplication());
        dialog.setVisibility(View.INVISIBLE);
        letterView.setTextView(dialog);
        final List<String> letters = new ArrayList<String>();
        letterView.setOnTouchingLetterChangedListener(new LZLetterView.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                letters.add(s);
            }
        });
        // 27 rows of 10 pixels: A..Z and #
        letterView.layout(0, 0, 20, 270);

        // At 10 pixels a row, y 25 and y 28 both lie in row 2, which is C, so only one change is
        // reported.
        touch(letterView, MotionEvent.ACTION_DOWN, 25);
        touch(letterView, MotionEvent.ACTION_MOVE, 28);
        assertEquals("C", dialog.getText().toString());
        assertEquals(View.VISIBLE, dialog.getVisibility());
        // y 265 lies in row 26, the last one, #; the release at the same place adds no change.
        touch(letterView, MotionEvent.ACTION_MOVE, 265);
        touch(letterView, MotionEvent.ACTION_UP, 265);

        assertEquals(2, letters.size());
        assertEquals("C", letters.get(0));
        assertEquals("#", letters.get(1));
        assertEquals(View.INVISIBLE, dialog.getVisibility());
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at x 10, inside the view's 20-pixel width.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
