/*
 * Builds the three button styles in a Robolectric activity and checks what each sets up by itself:
 * minimum height, left and right padding, text size, background drawable and text colour. It also
 * checks how the background and colour change once the button is disabled. The first button is
 * also measured, laid out and drawn into a bitmap canvas to check what gets painted. LEGACY
 * graphics mode makes ShadowCanvas record draw calls as text, which is what the description and
 * drawn-text checks read.
 */
package com.qihoo360.mobilesafe.ui.common.btn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.qihoo.magic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CommonBtnTest {

    @Test
    public void eachButtonTakesItsBackgroundTextColourSizeAndPaddingAndFollowsEnabledState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Dp values become pixels with rounding to nearest, e.g. at density 1.5, 44dp gives
        // (int)(66 + 0.5) = 66 and 18dp gives (int)(27 + 0.5) = 27.
        float density = activity.getResources().getDisplayMetrics().density;
        TextView[] buttons = {
                new CommonBtn1(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Start").build()),
                new CommonBtn2(activity), new CommonBtn3(activity)};
        // Per button: the resource id of the enabled background, the id of the disabled
        // background, and the enabled text colour. The disabled colour, 0xFFA7ACB3, is the same
        // for all three and is checked inline.
        int[][] art = {
                {R.drawable.common_btn_1_normal, R.drawable.common_btn_1_disabled, Color.WHITE},
                {R.drawable.common_btn_2_normal, R.drawable.common_btn_2_disabled, 0xFF3B414C},
                {R.drawable.common_btn_3_normal, R.drawable.common_btn_3_disabled, Color.WHITE}};
        TextView start = buttons[0];
        // With UNSPECIFIED specs the parent imposes no size, so the expected 44dp height must come
        // from the button's own minimum rather than from its one line of text.
        start.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals((int) (44 * density + 0.5f), start.getMeasuredHeight());
        start.layout(0, 0, start.getMeasuredWidth(), start.getMeasuredHeight());
        // The bitmap takes its size from the laid-out view, and createBitmap rejects a zero width
        // or height, so layout has to come before this line.
        Canvas canvas = new Canvas(Bitmap.createBitmap(start.getWidth(), start.getHeight(), Bitmap.Config.ARGB_8888));
        start.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // The description is the recorded draw log; it is passed as the failure message so a
        // mismatch shows what was actually drawn.
        assertTrue(drawn.getDescription(), drawn.getDescription().endsWith("drawable/common_btn_1_normal"));
        assertEquals("Start", drawn.getDrawnTextEvent(0).text);
        for (int i = 0; i < buttons.length; i++) {
            TextView b = buttons[i];
            assertEquals((int) (44 * density + 0.5f), b.getMinHeight());
            assertEquals((int) (18 * density + 0.5f), b.getPaddingLeft());
            assertEquals((int) (18 * density + 0.5f), b.getPaddingRight());
            assertEquals(activity.getResources().getDimension(R.dimen.common_font_size_d), b.getTextSize(), 0.01f);
            // getCurrent() gives the drawable the state list shows for the current state, and the
            // shadow reports the resource it was created from.
            assertEquals(art[i][0], shadowOf(b.getBackground().getCurrent()).getCreatedFromResId());
            assertEquals(art[i][2], b.getCurrentTextColor());
            // Once disabled, the view's state no longer includes enabled, so the state lists are
            // expected to switch to the disabled background and the grey text colour.
            b.setEnabled(false);
            assertEquals(art[i][1], shadowOf(b.getBackground().getCurrent()).getCreatedFromResId());
            assertEquals(0xFFA7ACB3, b.getCurrentTextColor());
        }
    }
}
