/*
 * Checks the order in which ChannelReaderV3.readCID looks for the channel id: the saved preference
 * first, then a cid.dat asset, then the zip comment of the installed APK, and finally the default
 * 100000. Whichever value it finds is saved under qh_cid. Each case first clears both the static
 * cache and the saved preference, so that readCID behaves as it would in a fresh process. Cases
 * that need a comment point the app's sourceDir at a temporary APK, and tearDown puts the real
 * path back.
 */
package com.qihoo.magic.channel;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.qihoo.magic.host.AssetContext;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChannelReaderV3Test {
    private Context app;
    /**
     * Kept because the tests overwrite sourceDir on the app's ApplicationInfo, and tearDown has to
     * restore it.
     */
    private String installedApk;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        installedApk = app.getApplicationInfo().sourceDir;
    }

    @After
    public void tearDown() {
        app.getApplicationInfo().sourceDir = installedApk;
    }

    /** Starts over as a new process with no saved channel would. */
    private static void newProcessWithoutSavedChannel() throws Exception {
        // Setting sCID to -1 makes the next readCID search again instead of returning the value
        // cached for the process.
        Field f = ChannelReaderV3.class.getDeclaredField("sCID");
        f.setAccessible(true);
        f.setInt(null, -1);
        // commit() writes synchronously, so the removal has taken effect before the next read.
        Pref.getSharedPreferences(null).edit().remove("qh_cid").commit();
    }

    /** An installed APK whose zip comment holds the given bytes. */
    private static String apkWithComment(byte... comment) throws Exception {
        File apk = File.createTempFile("installed", ".apk");
        apk.deleteOnExit();
        // ISO-8859-1 maps each byte to one char and back again, so the comment bytes reach the
        // file unchanged.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk), StandardCharsets.ISO_8859_1)) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(1);
            out.closeEntry();
            // The comment is set after the entry is written; the zip stream writes it into the end
            // record when it closes.
            out.setComment(new String(comment, StandardCharsets.ISO_8859_1));
        }
        return apk.getPath();
    }

    private static int savedChannel() {
        return Pref.getSharedPreferences(null).getInt("qh_cid", -1);
    }

    @Test
    public void readsPrefElseAssetsElseApkCommentElseDefaultAndSavesIt() throws Exception {
        ApplicationInfo info = app.getApplicationInfo();

        newProcessWithoutSavedChannel();
        // With no cid.dat asset and the real installed APK, the default 100000 is returned and
        // saved.
        assertEquals(100000, ChannelReaderV3.readCID(new AssetContext(app)));
        assertEquals(100000, savedChannel());

        newProcessWithoutSavedChannel();
        // Points readCID at a temporary APK that carries the comment bytes.
        info.sourceDir = apkWithComment((byte) 0x0B, (byte) 0x08, (byte) 0, (byte) 0, (byte) 0x56, (byte) 0x34, (byte) 0x12, (byte) 0);
        assertEquals(0x123456, ChannelReaderV3.readCID(new AssetContext(app)));
        assertEquals(0x123456, savedChannel());

        newProcessWithoutSavedChannel();
        // The temporary APK is still in place, so the asset wins over the comment; the spaces and
        // everything after the first line are ignored.
        assertEquals(2001, ChannelReaderV3.readCID(new AssetContext(app, "cid.dat", " 2001 \nrest")));
        assertEquals(2001, savedChannel());

        newProcessWithoutSavedChannel();
        Pref.getSharedPreferences(null).edit().putInt("qh_cid", 777).commit();
        // A saved preference wins over the asset.
        assertEquals(777, ChannelReaderV3.readCID(new AssetContext(app, "cid.dat", "2001")));
        // the first answer is kept for the process
        Pref.getSharedPreferences(null).edit().putInt("qh_cid", 778).commit();
        // The preference now holds 778, but the static cache still answers 777, even with a plain
        // context.
        assertEquals(777, ChannelReaderV3.readCID(app));
    }

    @Test
    public void unreadableAssetAndCommentWithoutTheChannelFlagFallThrough() throws Exception {
        ApplicationInfo info = app.getApplicationInfo();
        info.sourceDir = apkWithComment((byte) 0x0C, (byte) 0x08, (byte) 0, (byte) 0, (byte) 0x56, (byte) 0x34, (byte) 0x12, (byte) 0);
        newProcessWithoutSavedChannel();
        // The asset is not a number and the comment's first byte is 0x0C rather than 0x0B, so both
        // are skipped and the default is returned.
        assertEquals(100000, ChannelReaderV3.readCID(new AssetContext(app, "cid.dat", "channel-7")));

        info.sourceDir = apkWithComment((byte) 0x0B, (byte) 0x08, (byte) 0, (byte) 0, (byte) 0x56, (byte) 0x34, (byte) 0x12, (byte) 0);
        newProcessWithoutSavedChannel();
        // An empty asset is skipped and the comment supplies the channel.
        assertEquals(0x123456, ChannelReaderV3.readCID(new AssetContext(app, "cid.dat", "")));
    }
}
