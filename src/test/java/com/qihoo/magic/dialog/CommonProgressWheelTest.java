/*
 * Measures and lays out a CommonProgressWheel at 100 by 100 pixels, then draws it 128 times onto a
 * bitmap canvas. The arcs it recorded show the paint colour, the stroke width, the inset of the
 * oval and how the sweep changes from frame to frame: it holds at 40 degrees, grows, and is then
 * drawn backwards from its far end while it shrinks.
 */
package com.qihoo.magic.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.qihoo.magic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CommonProgressWheelTest {

    @Test
    public void drawsAnArcInItsColourThatHoldsGrowsAndShrinks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonProgressWheel wheel = new CommonProgressWheel(activity, null);
        wheel.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 100, 100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // Each draw advances the animation by one frame: 2 × (20 + 44) = 128 frames, one recorded
        // arc per frame.
        for (int i = 0; i < 2 * (20 + 44); i++) {
            wheel.draw(canvas);
        }
        ShadowCanvas drawn = shadowOf(canvas);
        assertEquals(128, drawn.getArcPaintHistoryCount());
        // Expects a 4 dp stroke, rounded to the nearest pixel.
        int stroke = (int) (4 * activity.getResources().getDisplayMetrics().density + 0.5f);
        ShadowCanvas.ArcPaintHistoryEvent first = drawn.getDrawnArc(0);
        assertEquals(activity.getResources().getColor(R.color.common_font_color_15), first.paint.getColor());
        assertEquals(stroke, first.paint.getStrokeWidth(), 0f);
        // The oval is inset by half the stroke plus 1 pixel on the left and plus 2 pixels on the
        // right.
        assertEquals(stroke / 2 + 1, first.oval.left, 0f);
        assertEquals(100 - stroke / 2 - 2, first.oval.right, 0f);
        assertEquals(5, first.startAngle, 0f);
        assertEquals(40, first.sweepAngle, 0f);
        // Arcs 0 to 20 all sweep 40 degrees; from arc 21 the sweep grows by 5 per frame, so arc 64
        // sweeps 40 + 5 × 44 = 260.
        assertEquals(40, drawn.getDrawnArc(20).sweepAngle, 0f);
        assertEquals(45, drawn.getDrawnArc(21).sweepAngle, 0f);
        assertEquals(260, drawn.getDrawnArc(64).sweepAngle, 0f);
        // after holding the big arc it is drawn from its far end and shrinks back to 40 degrees
        assertEquals(-260, drawn.getDrawnArc(84).sweepAngle, 0f);
        // Starting from −260 at arc 84 and moving 5 degrees per frame, arc 127 is 43 frames later:
        // −260 + 215 = −45.
        assertEquals(-45, drawn.getDrawnArc(127).sweepAngle, 0f);
    }
}
