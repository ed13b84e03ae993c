/*
 * Checks how EnterActivity routes a launch. On a first launch it opens SplashActivity immediately
 * and finishes. On later launches, marked through Utils.setIsFirstTimeUse, it opens
 * SafeMainActivity after a one-second delay on the main looper and finishes. If it is finished
 * before that delay, nothing is started.
 */
package com.qihoo.safetravel.avtivity;

import android.content.Intent;

import com.qihoo.magic.saferide.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnterActivityTest {

    @Test
    public void firstLaunchOpensSplashAtOnce() {
        // A fresh application state counts as the first launch, so the splash is already started
        // when setup() returns.
        EnterActivity activity = Robolectric.buildActivity(EnterActivity.class).setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchOpensMainAfterOneSecond() {
        // After this call, the launch takes the delayed path that leads to the main screen.
        Utils.setIsFirstTimeUse(RuntimeEnvironment.getApplication());
        EnterActivity activity = Robolectric.buildActivity(EnterActivity.class).setup().get();

        // Worked: 900ms is not enough; the next 100ms reaches exactly 1000ms, and only then is the
        // main screen started.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SafeMainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchLeftBeforeTheDelayStartsNothing() {
        Utils.setIsFirstTimeUse(RuntimeEnvironment.getApplication());
        ActivityController<EnterActivity> controller = Robolectric.buildActivity(EnterActivity.class).setup();
        // The activity is finished before the delay runs out. Idling well past one second must
        // then start nothing.
        controller.get().finish();

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
