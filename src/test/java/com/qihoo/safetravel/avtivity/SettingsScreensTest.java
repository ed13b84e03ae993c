/*
 * Drives the settings, profile, emergency contact, message center and about screens under
 * Robolectric, each built with a plain explicit intent as the home screen starts them. Every test
 * clicks views and then checks the effects: preferences, started or stopped services, broadcasts,
 * the local store and the server-side user record read through the inherited api helper. Work that
 * finishes asynchronously is polled with waitFor. Started activities are read off the shadow
 * application one at a time, so every click that starts a screen must be followed by exactly one
 * read before the next click. Picker, camera, crop and phone-book requests are answered by the
 * test itself with receiveResult, after it writes any file the request asks for.
 */
package com.qihoo.safetravel.avtivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.magic.R;
import com.qihoo.magic.account.AccountUtil;
import com.qihoo.magic.saferide.PermissionRequester;
import com.qihoo.safetravel.bean.MessageItem;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.location.LocationReportService;
import com.qihoo.safetravel.model.MessageCenterModel;
import com.qihoo.safetravel.net.request.ApiTestBase;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.update.UpdateScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The screens the home screen opens from its settings, avatar and message buttons, started with the
 * intents it starts them with: settings, profile, emergency contact, message center and about.
 */
public class SettingsScreensTest extends ApiTestBase {
    /**
     * The signed-in account's number; the profile test expects to see it shown in tv_phone.
     */
    private static final String PHONE = "13900000001";
    /**
     * The shadow of this application records every activity, service, broadcast and popup for the
     * whole test, whichever screen caused it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start, resume and makes the window visible, so listeners are attached
     * before the first click. Only the activity is returned, so a test that needs later lifecycle
     * steps builds its own controller, as the message center test does.
     */
    private <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
    }

    /**
     * The id must name a TextView or a subclass, or the cast throws; a missing id throws
     * NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so repeated calls walk
     * the started screens in order; if nothing was started, the chain throws NullPointerException.
     */
    private String nextStarted() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsSwitchesRowsAndSignOut() throws Exception {
        // The returned id is the key for the server-side record read through api.user.
        String me = signIn(PHONE);
        // a ROM whose keep-alive permissions the guide knows (EMUI 4.1 with its auto-start screen)
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_4.1");
        // Adds that activity to the shadow package manager so lookups for it resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        // Nulls the static sInstance so the requester is built again and sees the property and
        // activity set above, rather than an instance left by an earlier test.
        ReflectionHelpers.setStaticField(PermissionRequester.class, "sInstance", null);
        MainSettingsActivity settings = open(MainSettingsActivity.class);
        // Drops the services started while the screen was set up, so the next-started read below
        // sees only the one the second switch click starts.
        shadowOf(app).clearStartedServices();

        // Turning sharing off writes the preference, stops the location service and sends
        // defaultShare "0" to the server; the server value arrives later, hence the waitFor.
        settings.findViewById(R.id.vw_share_location).performClick();
        // The default of true makes this pass only if false was actually stored.
        assertFalse(Pref.getBoolean("location_sharing_enabled", true));
        assertEquals(LocationReportService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        waitFor(() -> "0".equals(api.user(me).defaultShare));
        // The second click turns sharing back on; the default of false below means only a stored
        // true passes.
        settings.findViewById(R.id.vw_share_location).performClick();
        assertTrue(Pref.getBoolean("location_sharing_enabled", false));
        assertEquals(LocationReportService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        waitFor(() -> "1".equals(api.user(me).defaultShare));
        settings.findViewById(R.id.vm_add_user_experience_plan).performClick();
        assertFalse(Pref.getBoolean("user_experience_plan", true));

        // Each row click below is paired with one read of the next started activity, so the reads
        // must stay in click order.
        settings.findViewById(R.id.vw_emergency_contact).performClick();
        assertEquals(EmergencyContactActivity.class.getName(), nextStarted());
        settings.findViewById(R.id.vw_keep_alive).performClick();
        assertEquals(PermissionSettingActivity.class.getName(), nextStarted());
        settings.findViewById(R.id.vw_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), nextStarted());
        settings.findViewById(R.id.vw_check_update).performClick();
        // The whole intent is kept because its update_notify_type extra is checked as well as its
        // target.
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateScreen.class.getName(), update.getComponent().getClassName());
        assertEquals(1, update.getIntExtra("update_notify_type", 0));
        settings.findViewById(R.id.vw_about).performClick();
        assertEquals(SafeRideAboutActivity.class.getName(), nextStarted());

        // sign out: the panel asks, then the account is gone and the page closes
        settings.findViewById(R.id.tv_submit).performClick();
        // The first tv_submit only opens the confirmation panel, so the page stays open; the
        // confirming button is then reached through tv_cancel's parent, because the page has a
        // tv_submit of its own.
        assertFalse(settings.isFinishing());
        ((ViewGroup) settings.findViewById(R.id.tv_cancel).getParent()).findViewById(R.id.tv_submit).performClick();
        assertFalse(AccountUtil.isLogin(app));
        assertTrue(settings.isFinishing());
        // The shadow keeps every broadcast of the test, so anyMatch tolerates others sent earlier.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AccountUtil.LOGIN_OUT_ACTION.equals(i.getAction())));
    }

    /** A width x height JPEG in the cache folder, where the media store of Device finds it. */
    static File picture(String name, int width, int height) throws Exception {
        // The cache folder is where Device resolves a URI's last segment, so the file name doubles
        // as the lookup key.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (OutputStream stream = new FileOutputStream(file)) {
            // The bitmap is blank; only its width and height vary between tests.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        return file;
    }

    /** Plays the device's picture app that got request: writes a width x height JPEG where it asks. */
    private void writePicture(ShadowActivity.IntentForResult request, int width, int height) throws Exception {
        // The target is the EXTRA_OUTPUT URI the screen put on its own request, so the test writes
        // exactly where the screen will read.
        Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream stream = app.getContentResolver().openOutputStream(out)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
    }

    /**
     * The count is cumulative over the test: 1 after the album upload and 2 after the camera one.
     */
    private long avatarsChanged() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "modify_avatar_success".equals(i.getAction())).count();
    }

    /** Picks a picture source (0 album, 1 camera) in the profile's popup. */
    private ShadowActivity.IntentForResult pickSource(SelfActivity self, int source) {
        // Clicking the head row shows the popup that getLatestPopupWindow then returns.
        self.findViewById(R.id.rl_user_head).performClick();
        // The chosen row is child source * 2 of ll_remind_area, so album is child 0 and camera
        // child 2; odd children are skipped.
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        ((ViewGroup) popup.findViewById(R.id.ll_remind_area)).getChildAt(source * 2).performClick();
        // Returns the for-result request the profile started for that source, for the test to
        // answer.
        return shadowOf(self).getNextStartedActivityForResult();
    }

    /** The device's crop screen writes the size it was asked for and says OK. */
    private void crop(SelfActivity self) throws Exception {
        // After a pick, the profile starts the crop request, which this reads off the same queue.
        ShadowActivity.IntentForResult crop = shadowOf(self).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(720, crop.intent.getIntExtra("outputX", 0));
        // A 720 x 720 file is written to the crop's EXTRA_OUTPUT, matching the asserted outputX.
        writePicture(crop, 720, 720);
        // The result intent is empty because the cropped picture is delivered through the file.
        shadowOf(self).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void profileUploadsTheAvatarFromAlbumOrCameraAndOpensTheNickname() throws Exception {
        String me = signIn(PHONE);
        // Storage is mounted and the write permission granted before the screen opens, so both are
        // in place when the pickers start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SelfActivity self = open(SelfActivity.class);
        assertEquals(PHONE, text(self.getWindow().getDecorView(), R.id.tv_phone));

        // Album pick: the result carries a file URI of a 1600 x 1200 picture, and the screen goes
        // on to crop.
        ShadowActivity.IntentForResult album = pickSource(self, 0);
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        shadowOf(self).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("photo.jpg", 1600, 1200))));
        crop(self);
        // The upload is asynchronous; the first avatar broadcast marks its end.
        waitFor(() -> avatarsChanged() == 1);
        assertTrue(api.user(me).avatar.startsWith("https://api.example/avatar/"));
        assertEquals(api.user(me).avatar, Pref.getString("user_icon", null));

        // Clearing the stored icon means the next assertion proves the camera path stores it
        // again.
        Pref.remove("user_icon");
        ShadowActivity.IntentForResult camera = pickSource(self, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Camera capture returns no data; the 1200 x 1600 picture exists only in the file the
        // request named.
        writePicture(camera, 1200, 1600);
        shadowOf(self).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        crop(self);
        waitFor(() -> avatarsChanged() == 2);
        assertEquals(api.user(me).avatar, Pref.getString("user_icon", null));

        // The nickname row opens FamilySetActivity with type 2 and the user's own id as qid.
        self.findViewById(R.id.rl_user_nick).performClick();
        Intent nick = shadowOf(app).getNextStartedActivity();
        assertEquals(FamilySetActivity.class.getName(), nick.getComponent().getClassName());
        assertEquals(2, nick.getIntExtra("type", 0));
        assertEquals(me, nick.getStringExtra("qid"));
    }

    /**
     * The device's providers: contacts (contact 1, "Mum", with the number "138 1234 5678") and the media
     * store (a picture's file is the cache file named by the URI's last segment).
     */
    public static class Device extends ContentProvider {
        /**
         * Every query ignores projection, selection and order and returns one row carrying all
         * four columns, so the same provider answers both a picture lookup and a contact lookup.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA,
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            // The number keeps its spaces; the emergency screen is expected to strip them, giving
            // 13812345678.
            cursor.addRow(new Object[] {new File(getContext().getCacheDir(), uri.getLastPathSegment()).getPath(), "1", "Mum",
                    "138 1234 5678"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports a successful load, so the provider can be queried.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Writes and type lookups are unsupported: null or 0 for each.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void emergencyContactFromFamilyOrNumberShownAndDeleted() throws Exception {
        // Two family members are made; us[0] is the signed-in account whose emergency list is
        // checked.
        String[] us = family(PHONE, "13900000002");
        // The family list holds the other member, so the picker's first row is that member.
        assertEquals(1, loadFamily().size());
        EmergencyContactActivity screen = open(EmergencyContactActivity.class);
        View root = screen.getWindow().getDecorView();
        // With no emergency contact yet, its row is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.rl_emergency_account).getVisibility());

        // a family member: the row, then Set
        screen.findViewById(R.id.tv_add_emergency_account).performClick();
        ListView list = screen.findViewById(R.id.ll_family_list);
        // Item clicks are made with a null view and id 0; only the position selects the row.
        list.performItemClick(null, 0, 0);
        screen.findViewById(R.id.tv_add_familynum_submit).performClick();
        // The contact is saved asynchronously; the row turning visible marks the end.
        waitFor(() -> screen.findViewById(R.id.rl_emergency_account).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("13900000002"), api.user(us[0]).emergency);
        // The contact is stored both on the server and in the local store.
        assertEquals("13900000002", GreenDaoHelper.getIns().getEmergency().phone);

        // deleted through the confirmation panel
        screen.findViewById(R.id.tv_del).performClick();
        ((ViewGroup) screen.findViewById(R.id.tv_cancel).getParent()).findViewById(R.id.tv_submit).performClick();
        // Deletion confirmed through the panel's own tv_submit, found via tv_cancel's parent; the
        // row hides when done.
        waitFor(() -> screen.findViewById(R.id.rl_emergency_account).getVisibility() == View.GONE);
        assertTrue(api.user(us[0]).emergency.isEmpty());
        assertNull(GreenDaoHelper.getIns().getEmergency());

        // a typed number: the last row opens the input; an invalid number is refused
        screen.findViewById(R.id.tv_add_emergency_account).performClick();
        // The last position is the typed-number row, whatever the family count.
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        EditText number = screen.findViewById(R.id.et_connector_phone_num);
        // Set is looked up inside the number field's parent, so it is the input panel's tv_submit
        // rather than another one.
        View set = ((ViewGroup) number.getParent()).findViewById(R.id.tv_submit);
        // The screen refuses this number with the input_num_error toast and saves nothing.
        number.setText("22345678901");
        set.performClick();
        assertEquals(screen.getString(R.string.input_num_error), ShadowToast.getTextOfLatestToast());
        // a number picked from the phone book (request 501) fills the field
        Robolectric.setupContentProvider(Device.class, ContactsContract.AUTHORITY);
        // The permission is granted before the phone-book icon is clicked.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.findViewById(R.id.iv_add_from_phone_book).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(501, pick.requestCode);
        // The picked contact's URI ends in 1; Device answers it with "138 1234 5678", which the
        // field shows without spaces.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
        assertEquals("13812345678", number.getText().toString());
        set.performClick();
        // Set saves asynchronously; the displayed name turning into the number marks the end.
        waitFor(() -> "13812345678".equals(text(root, R.id.tv_nickname)));
        assertEquals(Arrays.asList("13812345678"), api.user(us[0]).emergency);
    }

    /**
     * Builds a stored message with a fixed title and the given type, time and read flag.
     */
    private static MessageItem message(int type, long time, boolean read) {
        MessageItem item = new MessageItem();
        item.title = "Mum";
        item.msgType = type;
        item.time = time;
        item.isRead = read;
        return item;
    }

    @Test
    public void messageCenterListsTheStoredMessagesAndClosingMarksThemRead() throws Exception {
        signIn(PHONE);
        // With no stored messages the screen shows its empty text.
        MessageCenterActivity empty = open(MessageCenterActivity.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_empty).getVisibility());
        empty.finish();

        // One read message three days old (3 * 86400000 ms) and one unread message from now; they
        // are saved oldest first.
        long now = System.currentTimeMillis();
        MessageCenterModel.saveMsgList(Arrays.asList(message(MessageItem.TYPE_FAMILY_DELETE_ME, now - 3 * 86400000L, true),
                message(MessageItem.TYPE_FAMILY_REJECT_ME, now, false)));
        // The controller is kept so the screen can be driven through pause, stop and destroy
        // later.
        ActivityController<MessageCenterActivity> controller =
                Robolectric.buildActivity(MessageCenterActivity.class, new Intent(app, MessageCenterActivity.class)).setup();
        MessageCenterActivity center = controller.get();
        assertEquals(View.GONE, center.findViewById(R.id.tv_empty).getVisibility());
        RecyclerView rows = center.findViewById(R.id.rcv_message_list);
        // RecyclerView creates its row views only on layout, so it is measured and laid out at
        // 1080 x 1920 to make room for both rows.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        // Rows appear newest first, the reverse of the save order.
        assertEquals(2, rows.getChildCount());
        // newest first, the unread one with its dot
        assertEquals(center.getString(R.string.safe_ride_msg_center_family_reject_me), text(rows.getChildAt(0), R.id.tv_msg_desc));
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.iv_msg_red_dot).getVisibility());
        assertEquals(center.getString(R.string.safe_ride_msg_center_family_delete_me), text(rows.getChildAt(1), R.id.tv_msg_desc));
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.iv_msg_red_dot).getVisibility());

        center.findViewById(R.id.iv_back).performClick();
        // Back plus the full lifecycle to destroy; by then both stored messages must be marked
        // read.
        controller.pause().stop().destroy();
        assertEquals(2, MessageCenterModel.readMsgList().size());
        for (MessageItem item : MessageCenterModel.readMsgList()) {
            assertTrue(item.isRead);
        }
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsPages() {
        SafeRideAboutActivity about = open(SafeRideAboutActivity.class);
        assertEquals("V2.0.5 1007", text(about.getWindow().getDecorView(), R.id.tv_app_version));
        // Rows and pages are paired by index; each click must start a VIEW intent whose data
        // string equals its page exactly.
        int[] rows = {R.id.vw_agreement, R.id.vw_privacy, R.id.vw_un_registe};
        String[] pages = {"https://travel.example/about/install.html ", "https://travel.example/about/privacy.html ",
                "http://account.example/cancel/wap"};
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            Intent page = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[i], page.getDataString());
        }
    }
}
