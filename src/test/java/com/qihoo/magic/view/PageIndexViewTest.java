/*
 * Measures and draws PageIndexView and SplashPageIndexView from the same attribute set and checks
 * the dots recorded on a ShadowCanvas. LEGACY graphics mode is what makes the shadow canvas record
 * circles with their paint. The width is expected to be count dots plus count-1 margins; dots are
 * spaced width plus margin apart; only the current page's dot uses the current-page colour. The
 * splash variant is also checked after its count and index are changed through setters, and with a
 * single page it draws nothing.
 */
package com.qihoo.magic.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.qihoo.magic.R;
import com.qihoo.magic.splash.SplashPageIndexView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PageIndexViewTest {
    /**
     * The same colours the attributes give, as ARGB ints, for comparing against each circle's
     * paint.
     */
    private static final int GREY = 0xFF888888;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Three pages, 10px dots with 6px between them, grey dots and a white current dot.
     */
    private static AttributeSet attrs() {
        return Robolectric.buildAttributeSet()
                .addAttribute(R.attr.page_cnt, "3")
                .addAttribute(R.attr.page_index_color, "#FF888888")
                .addAttribute(R.attr.page_index_width, "10px")
                .addAttribute(R.attr.page_index_margin_width, "6px")
                .addAttribute(R.attr.cur_page_index_color, "#FFFFFFFF")
                .build();
    }

    private static ShadowCanvas draw(View v, int width, int height) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        return shadowOf(canvas);
    }

    @Test
    public void showsOneDotPerPageWithTheCurrentOneMarkedAndTheMarginFromItsAttribute() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PageIndexView view = new PageIndexView(activity, attrs());
        view.setCurPageIndex(1);
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        // Worked: 3 * 10 + 2 * 6 = 42, since a margin sits only between neighbouring dots.
        assertEquals(3 * 10 + 2 * 6, view.getMeasuredWidth());
        view.layout(0, 0, view.getMeasuredWidth(), 10);
        ShadowCanvas canvas = draw(view, 42, 10);
        assertEquals(3, canvas.getCirclePaintHistoryCount());
        for (int i = 0; i < 3; i++) {
            // Centres are 5, 21 and 37: the first sits at half a dot, and each next one is 10 + 6
            // = 16 further on. The radius is 5.
            assertEquals(5 + i * 16, canvas.getDrawnCircle(i).centerX, 0f);
            assertEquals(5, canvas.getDrawnCircle(i).radius, 0f);
            assertEquals(i == 1 ? WHITE : GREY, canvas.getDrawnCircle(i).paint.getColor());
        }

        SplashPageIndexView splash = new SplashPageIndexView(activity, attrs());
        // The setter overrides the attribute's count of three; index 3 is the last of four.
        splash.setPageCnt(4);
        splash.setCurPageIndex(3);
        splash.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(8, View.MeasureSpec.EXACTLY));
        // Worked: 4 * 10 + 3 * 6 = 58.
        assertEquals(4 * 10 + 3 * 6, splash.getMeasuredWidth());
        splash.layout(0, 0, splash.getMeasuredWidth(), 8);
        canvas = draw(splash, 58, 8);
        assertEquals(4, canvas.getCirclePaintHistoryCount());
        for (int i = 0; i < 4; i++) {
            // Here the radius is 4, half the 8px height rather than half the 10px dot width, and
            // the centres are 4, 20, 36 and 52. The step is still 16.
            assertEquals(4 + i * 16, canvas.getDrawnCircle(i).centerX, 0f);
            assertEquals(4, canvas.getDrawnCircle(i).radius, 0f);
            assertEquals(i == 3 ? WHITE : GREY, canvas.getDrawnCircle(i).paint.getColor());
        }

        splash.setPageCnt(1);
        // With a single page, no dots are drawn at all.
        assertEquals(0, draw(splash, 58, 8).getCirclePaintHistoryCount());
    }
}
