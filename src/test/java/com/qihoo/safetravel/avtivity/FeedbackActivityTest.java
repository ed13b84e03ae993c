/*
 * Robolectric tests drive FeedbackActivity through its own views and check what reaches the
 * FeedbackHandler registered for feedback.example. setUp registers the handler, the content
 * providers and the storage permission before building the activity, so everything the screen
 * touches at creation or upload already exists. addPicture feeds a gallery result back to the
 * screen and judges success by one new thumbnail. submit presses the button and waits for both the
 * upload and the toast before returning the single received feedback.
 */
package com.qihoo.safetravel.avtivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.qihoo.magic.R;
import com.qihoo.magic.host.FeedbackHandler;
import com.qihoo.magic.host.HostServer;
import com.qihoo.magic.logcat.LogFileUtils;
import com.qihoo.safetravel.net.request.ApiTestBase;
import com.ralnevan.mobile.ApmProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

/** The feedback screen, opened from settings: what it posts to the feedback server, and what it refuses. */
public class FeedbackActivityTest extends ApiTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private FeedbackActivity screen;
    private FeedbackHandler server;

    @Before
    public void setUp() {
        // Looked up before the activity is built; submit later expects received() to hold exactly
        // one entry, so each test submits only once.
        server = HostServer.handler("feedback.example");
        // the device creates the app's providers when its process starts (the monitor's traces the upload)
        Robolectric.setupContentProvider(ApmProvider.class);
        Robolectric.setupContentProvider(SettingsScreensTest.Device.class, MediaStore.AUTHORITY);
        // Granted before setup() so checks the screen makes while it is created already see the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() runs the create, start and resume steps, so views are attached and their
        // listeners live before any click.
        screen = Robolectric.buildActivity(FeedbackActivity.class, new Intent(app, FeedbackActivity.class)).setup().get();
    }

    /**
     * setText fires the field's text watchers, which is how the submit button's enabled state
     * changes in the tests.
     */
    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Adds the picture file through the gallery; true when the screen took it. */
    private boolean addPicture(File file) {
        // Success is measured as exactly one more child in the image strip; a refused picture
        // leaves the count unchanged.
        int before = ((ViewGroup) screen.findViewById(R.id.ll_feedback_image)).getChildCount();
        screen.findViewById(R.id.iv_select_image_btn).performClick();
        // The select button must start an activity for result; taking it off the queue also gives
        // the intent that receiveResult must answer.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The returned URI ends in the file's name, so each call points the screen at a different
        // picture.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/" + file.getName())));
        return ((ViewGroup) screen.findViewById(R.id.ll_feedback_image)).getChildCount() == before + 1;
    }

    private FeedbackHandler.Feedback submit() throws Exception {
        // Cleared so the wait below cannot be satisfied by a toast left over from adding pictures,
        // such as the size refusal.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_submit).performClick();
        // Both conditions are needed because the toast and the server's receipt are not ordered
        // relative to each other.
        waitFor(() -> server.received().size() == 1 && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("感谢反馈，已收到第1条", ShadowToast.getTextOfLatestToast());
        return server.received().get(0);
    }

    @Test
    public void feedbackPostsTypeTextContactPicturesAndLogs() throws Exception {
        View submit = screen.findViewById(R.id.btn_submit);
        screen.findViewById(R.id.tv_feedback_type_two).performClick();
        type(R.id.edit_content, "Reminders come 100% late");
        // With a type and text but no contact the button stays off; typing the contact turns it
        // on.
        assertFalse(submit.isEnabled());
        type(R.id.edit_contact_information, "12345");
        assertTrue(submit.isEnabled());
        File[] pictures = new File[3];
        for (int i = 0; i < 3; i++) {
            pictures[i] = SettingsScreensTest.picture("p" + i + ".jpg", 640, 480);
            assertTrue(addPicture(pictures[i]));
        }
        // After the third picture the add button is hidden, so three is the most this screen
        // takes.
        assertEquals(View.GONE, screen.findViewById(R.id.iv_select_image_btn).getVisibility());
        // the screen logs each picture it takes; those logs go along
        File log = new File(LogFileUtils.getLogFileDir(), "other.log");
        // Waiting for the last picture's name in the log makes sure all three entries are written
        // before the log is zipped.
        waitFor(() -> log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("p2.jpg"));

        FeedbackHandler.Feedback got = submit();
        // The second type button maps to this tag; "qq" comes from the contact spinner's default
        // choice.
        assertEquals("noti_intime", got.fields.get("tag"));
        assertEquals("Reminders come 100% late", got.fields.get("content"));
        assertEquals("qq", got.fields.get("type_id"));
        assertEquals("12345", got.fields.get("contact"));
        for (int i = 0; i < 3; i++) {
            // Pictures arrive as img1 to img3 in the order they were added, byte for byte.
            assertArrayEquals(Files.readAllBytes(pictures[i].toPath()), got.files.get("img" + (i + 1)));
        }
        // The logs travel as one zip in file1 whose first entry is other.log.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(got.files.get("file1")));
        assertEquals("other.log", zip.getNextEntry().getName());
        assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("picturePath="));
        // sent logs are deleted
        assertFalse(log.exists());
    }

    @Test
    public void shortTextAndBigPicturesAreRefusedAnonymousFeedbackWithoutLogsSendsNeither() throws Exception {
        View submit = screen.findViewById(R.id.btn_submit);
        ((Spinner) screen.findViewById(R.id.spinner_contact_information_type)).setSelection(3);
        // The spinner reports its selection through a posted message, so the looper must run
        // before the contact field is disabled.
        ShadowLooper.idleMainLooper();
        assertFalse(screen.findViewById(R.id.edit_contact_information).isEnabled());
        screen.findViewById(R.id.tv_feedback_type_five).performClick();
        assertFalse(submit.isEnabled());
        // Three characters are too short; "Hello there" (11 characters) passes without any
        // contact, since the anonymous choice disabled that field.
        type(R.id.edit_content, "Hey");
        assertFalse(submit.isEnabled());
        type(R.id.edit_content, "Hello there");
        assertTrue(submit.isEnabled());

        File big = new File(app.getCacheDir(), "big.jpg");
        // 2 × 1024 × 1024 + 1 = 2,097,153 bytes, one byte over the limit, so the picture is
        // refused.
        Files.write(big.toPath(), new byte[2 * 1024 * 1024 + 1]);
        assertFalse(addPicture(big));
        assertEquals("文件超过2M，请选择2M以下图片", ShadowToast.getTextOfLatestToast());
        // Turns the log attachment off, which is why files is empty below.
        screen.findViewById(R.id.iv_log_select).performClick();

        FeedbackHandler.Feedback got = submit();
        assertEquals("other", got.fields.get("tag"));
        // Anonymous feedback sends an empty contact and no type_id at all.
        assertEquals("", got.fields.get("contact"));
        assertNull(got.fields.get("type_id"));
        assertTrue(got.files.isEmpty());
    }
}
