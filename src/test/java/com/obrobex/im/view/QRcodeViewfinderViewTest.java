/*
 * Renders a 400 px square viewfinder into a real bitmap after a possible result point is reported
 * through QRcodeViewfinderResultPointCallback. It then checks that the point is drawn at frame
 * origin plus point, in the resource colour.
 */
package com.obrobex.im.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.obrobex.im.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRcodeViewfinderViewTest {

    @Test
    public void foundPointIsDrawnAtItsPlaceInTheFrame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QRcodeViewfinderView view = new QRcodeViewfinderView(activity, null);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        // the frame is the centred square of 250 px: it starts at (75, 75)
        new QRcodeViewfinderResultPointCallback(view).foundPossibleResultPoint(new ResultPoint(100, 50));
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int pointColor = activity.getResources().getColor(R.color.possible_result_points);
        // The point (100, 50) sits at 75 + 100, 75 + 50 = (175, 125) in view coordinates.
        assertEquals(pointColor, bitmap.getPixel(175, 125));
        // Fifteen pixels lower, the pixel is still 0, the value of a fresh ARGB_8888 bitmap, so
        // the mark does not reach that far.
        assertEquals(0, bitmap.getPixel(175, 140));
    }
}
