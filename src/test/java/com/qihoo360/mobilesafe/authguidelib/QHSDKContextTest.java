/*
 * Checks that, without its config asset, QHSDKContext.init throws IOException and
 * PermissionManager then refuses this process's own uid with a SecurityException.
 */
package com.qihoo360.mobilesafe.authguidelib;

import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class QHSDKContextTest {

    /** The config with the allowed signatures is absent: init fails, and the check refuses this app. */
    @Test
    public void withoutItsConfigTheSdkRefusesTheApp() throws Exception {
        try {
            QHSDKContext.init(RuntimeEnvironment.getApplication());
            fail("init without the config asset");
        } catch (IOException expected) {
        }
        try {
            // Process.myUid() is the uid the app itself runs under.
            PermissionManager.checkPermission(Process.myUid());
            fail("no signature is allowed");
        } catch (SecurityException expected) {
        }
    }
}
