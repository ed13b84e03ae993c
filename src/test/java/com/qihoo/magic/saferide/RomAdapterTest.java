/*
 * Runs one case per ROM row and checks how PermissionRequester treats that ROM. setUp fakes the
 * row's identifying system property, and for two rows some Build fields as well. It registers the
 * row's auto-start activity and clears PermissionRequester's singleton, so getInstance reads this
 * row's settings. The test checks four things: code 11 is adapted, the row's default code gives
 * its expected status, and, where AppOps is consulted, an ignored system-alert-window mode gives
 * status 2 for code 5. It also checks that requesting 11 starts the row's screen and shows a toast
 * whose view carries string j9 in view e1.
 */
package com.qihoo.magic.saferide;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each adapted ROM, told by its system properties and Build fields: auto start (11) has
 * the vendor's screen, the status comes from the adapter's defaults, and the float window (5) from
 * AppOps where the adapter asks it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RomAdapterTest {
    /**
     * AppOps op number that ShadowAppOpsManager.setMode takes for the system-alert-window op. The
     * test sets it to MODE_IGNORED and expects permission 5 to report status 2.
     */
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    /**
     * The name pattern {0} labels each case with its property key. Each row holds: property key,
     * property value, screen package, screen class, a permission code, that code's expected
     * status, and whether code 5 is read from AppOps.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> roms() {
        return Arrays.asList(new Object[][]{
                {"ro.build.version.emui", "EmotionUI_4.1", "com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity", 11, 5, true},
                {"ro.build.version.opporom", "V3.0.0", "com.coloros.safecenter",
                        "com.coloros.privacypermissionsentry.PermissionTopActivity", 11, 5, true},
                {"ro.vivo.os.version", "3.1", "com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.PurviewTabActivity", 5, 5, false},
                {"ro.build.uiversion", "QIKU UI:V2.0", "com.qihoo360.mobilesafe",
                        "com.qihoo360.mobilesafe.ui.index.AppEnterActivity", 11, 5, true},
                {"ro.build.version.incremental", "00CN_1_34E", "com.android.settings",
                        "com.android.settings.applications.InstalledAppDetails", 11, 4, false},
        });
    }

    private final String property;
    private final String version;
    private final ComponentName autoStartScreen;
    private final int defaultCode;
    private final int defaultStatus;
    private final boolean floatFromAppOps;

    /**
     * Package and class are joined into one ComponentName so they can be compared directly with
     * the started intent's component.
     */
    public RomAdapterTest(String property, String version, String screenPackage, String screenClass,
                          int defaultCode, int defaultStatus, boolean floatFromAppOps) {
        this.property = property;
        this.version = version;
        this.autoStartScreen = new ComponentName(screenPackage, screenClass);
        this.defaultCode = defaultCode;
        this.defaultStatus = defaultStatus;
        this.floatFromAppOps = floatFromAppOps;
    }

    @Before
    public void setUp() throws Exception {
        ShadowSystemProperties.override(property, version);
        // Two rows are told apart by Build fields as well as the property. For the incremental
        // row, the same version string is also set as Build.VERSION.INCREMENTAL.
        if (property.equals("ro.build.uiversion")) {
            ShadowBuild.setManufacturer("360");
            ShadowBuild.setDevice("QK1607");
        } else if (property.equals("ro.build.version.incremental")) {
            ShadowBuild.setBrand("Nokia");
            ShadowBuild.setVersionIncremental(version);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Registers the expected screen so an intent naming it resolves in the shadow package
        // manager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autoStartScreen);
        // Nulls the static sInstance so the getInstance call in the test does not reuse an
        // instance built while an earlier row's properties were in place.
        ReflectionHelpers.setStaticField(PermissionRequester.class, "sInstance", null);
    }

    @Test
    public void autoStartOpensTheVendorScreenWithTheTip() {
        Application app = RuntimeEnvironment.getApplication();
        PermissionRequester requester = PermissionRequester.getInstance();
        assertTrue(requester.isRomAdapted(11));
        assertEquals(defaultStatus, requester.getAuthStatus(defaultCode));
        // Only rows marked true check code 5 against AppOps. For the other rows, code 5's status
        // is covered only when it is the row's default code.
        if (floatFromAppOps) {
            shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(OP_SYSTEM_ALERT_WINDOW,
                    app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
            assertEquals(2, requester.getAuthStatus(5));
        }

        // The request is expected to do two things at once: start the vendor screen and show a
        // toast with a custom view. Both are read back below.
        requester.requestPermission(11, true);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(autoStartScreen, started.getComponent());
        View tip = ShadowToast.getLatestToast().getView();
        // The toast has a custom layout, so its text is read from the TextView e1 inside it rather
        // than from the toast's own text.
        assertEquals(app.getString(R.string.j9), ((TextView) tip.findViewById(R.id.e1)).getText().toString());
    }
}
