package com.qihoo.magic.tools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.List;

import com.qihoo.magic.host.HostServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * "Start the app" (README): starts the stand-in server, boots the manifest's launcher activity
 * under Robolectric with the manifest's Application, then, as the device would, starts each activity that the app starts, in
 * turn. For every screen it prints the view tree and writes a PNG under target/screens/.
 *
 * <p>Robolectric only works inside its sandbox, which RobolectricTestRunner builds, so main()
 * hands the nested Run class to JUnitCore.
 */
public final class StartApp {
    private static final int MAX_SCREENS = 10;

    public static void main(String[] args) throws Exception {
        // Robolectric's main thread is never shut down; it inherits the daemon flag of the thread
        // that first uses the sandbox, so JUnit runs on a daemon thread.
        final Result[] result = new Result[1];
        Thread runner = new Thread(() -> result[0] = new JUnitCore().run(Run.class), "start-app");
        runner.setDaemon(true);
        runner.start();
        runner.join();
        for (Failure f : result[0].getFailures()) {
            System.err.println(f.getTrace());
        }
        if (!result[0].wasSuccessful()) {
            throw new IllegalStateException("start failed");
        }
        System.out.println("start OK in " + result[0].getRunTime() + " ms");
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            // the outside hosts the app calls, answered on this machine (README, stand-ins)
            HostServer.start();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(intent, 0);
            intent.setComponent(new ComponentName(launchers.get(0).activityInfo.packageName,
                    launchers.get(0).activityInfo.name));
            System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
            for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                // Lets the screen's delayed work run, as time passes on a device.
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
                View decor = activity.getWindow().getDecorView();
                System.out.println("== screen " + screen + ": " + cls.getName()
                        + (activity.isFinishing() ? " (finished)" : ""));
                dump(decor, activity.getResources(), "  ");
                snap(decor, new File("target/screens", screen + "-" + cls.getSimpleName() + ".png"));
                intent = shadowOf(activity).getNextStartedActivity();
                if (intent == null) {
                    intent = tap(activity);
                }
                if (intent != null) {
                    System.out.println("started: " + intent);
                }
            }
            // the device's boot broadcast, and each service that the app's receivers start for it
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            ShadowLooper.idleMainLooper();
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                System.out.println("boot started: " + service);
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class),
                        service).create().startCommand(0, 1);
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * A screen that waits for the user: the taps that lead on from it (TAPS, by view id name), and
     * the activity they start; null when the screen has none.
     */
    static Intent tap(Activity activity) {
        for (String[] taps : TAPS) {
            if (activity.getClass().getSimpleName().equals(taps[0])) {
                for (int i = 1; i < taps.length; i++) {
                    System.out.println("tap: " + taps[i]);
                    activity.findViewById(activity.getResources().getIdentifier(taps[i], "id",
                            activity.getPackageName())).performClick();
                    ShadowLooper.idleMainLooper();
                }
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        return null;
    }

    /** The intro's Start, then Agree to the privacy terms. */
    private static final String[][] TAPS = {{"SplashActivity", "tv_go", "tv_submit"}};

    static void snap(View root, File out) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            android.util.DisplayMetrics dm = root.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("wrote " + out);
    }

    static void dump(View v, Resources res, String indent) {
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" id=").append(res.getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                sb.append(" id=0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v.getVisibility() != View.VISIBLE) {
            sb.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        }
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append("][")
                .append(v.getRight()).append(',').append(v.getBottom()).append(']');
        if (v instanceof TextView) {
            sb.append(" text=\"").append(((TextView) v).getText()).append('"');
        }
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), res, indent + "  ");
            }
        }
    }
}
