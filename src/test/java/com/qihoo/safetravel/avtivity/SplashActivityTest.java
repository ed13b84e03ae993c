/*
 * Checks the splash screen under Robolectric: the pager holds three intro pages with dots marking
 * the current one, the pages survive a recreated activity, and the privacy overlay opened from the
 * go button either closes with nothing started or records first use and starts the main screen.
 * Each test works on a fully set up activity and reads results from views, the next started intent
 * and the saved first-use flag.
 */
package com.qihoo.safetravel.avtivity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.qihoo.magic.R;
import com.qihoo.magic.saferide.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private SplashActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so views and pager pages
        // are in place.
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void dotsFollowThePages() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.splash_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertSelectedDot(R.id.iv_index_view_one);

        pager.setCurrentItem(1);
        // Runs posted work so the page-change callback has updated the dots before they are
        // checked.
        ShadowLooper.idleMainLooper();
        assertSelectedDot(R.id.iv_index_view_two);
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertSelectedDot(R.id.iv_index_view_three);
    }

    @Test
    public void theIntroPagesComeBackWhenTheActivityIsRecreated() {
        // A separate controller is built here because recreate() needs it.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controller.recreate();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.splash_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Finding the image view means a page fragment was recreated with its view inside the
        // pager.
        assertNotNull(pager.findViewById(R.id.iv_splash_image));
    }

    @Test
    public void disagreeHidesTheOverlayAndStartsNothing() {
        View overlay = activity.findViewById(R.id.rl_privicy_agreement);
        activity.findViewById(R.id.tv_go).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());

        activity.findViewById(R.id.tv_cancel).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Declining leaves the first-use flag set.
        assertTrue(Utils.getIsFirstTimeUse(activity));
    }

    @Test
    public void agreeRecordsFirstUseAndStartsMainOnce() {
        activity.findViewById(R.id.tv_go).performClick();
        activity.findViewById(R.id.tv_submit).performClick();
        // A second click must not start a second activity, as the null below checks.
        activity.findViewById(R.id.tv_submit).performClick();

        assertFalse(Utils.getIsFirstTimeUse(RuntimeEnvironment.getApplication()));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SafeMainActivity.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    private void assertSelectedDot(int selectedId) {
        for (int id : new int[]{R.id.iv_index_view_one, R.id.iv_index_view_two, R.id.iv_index_view_three}) {
            ImageView dot = (ImageView) activity.findViewById(id);
            int expected = id == selectedId ? R.drawable.icon_index_selected : R.drawable.icon_index_unselected;
            // Compares the resource each dot's drawable was made from, selected for the given dot
            // and unselected for the others.
            assertEquals(expected, shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
    }
}
