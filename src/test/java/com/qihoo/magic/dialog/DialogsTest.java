/*
 * Shows each dialog over a blank activity and checks the texts it puts into its views, which views
 * a 0 or null argument hides, and which listener each button fires. It also checks that every
 * button dismisses its dialog, while the back key leaves some dialogs open. Listeners append to a
 * shared calls list, so the expected strings build up over each test.
 */
package com.qihoo.magic.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.magic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity activity;
    /**
     * Shared by every dialog in one test, so later assertions include the entries left by earlier
     * dialogs.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String text(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void confirmDialogShowsItsPartsAndEachButtonActsAndDismisses() {
        // Judging by the assertions, the text arguments are tips, title, confirm text and cancel
        // text, in that order.
        ConfirmDialog dialog = new ConfirmDialog(activity, "Delete this contact?", "Delete", "Yes", "No");
        dialog.setOnConfirmListener(() -> calls.add("confirm"));
        dialog.show();
        assertEquals("Delete", text(dialog, R.id.txt_confirm_title));
        assertEquals("Delete this contact?", text(dialog, R.id.txt_confirm_tips));
        assertEquals("Yes", text(dialog, R.id.btn_confirm));
        assertEquals("No", text(dialog, R.id.btn_cancel));
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals("[confirm]", calls.toString());
        // The confirm button runs the listener and dismisses the dialog.
        assertFalse(dialog.isShowing());

        // A 0 title resource hides the title view.
        ConfirmDialog second = new ConfirmDialog(activity, R.string.share_rule, 0, R.string.common_confirm, R.string.common_cancel);
        second.setOnConfirmListener(() -> calls.add("confirm"));
        second.setOnCancelListener(d -> calls.add("cancel"));
        second.show();
        assertEquals(View.GONE, second.findViewById(R.id.txt_confirm_title).getVisibility());
        assertEquals(activity.getString(R.string.share_rule), text(second, R.id.txt_confirm_tips));
        second.findViewById(R.id.btn_cancel).performClick();
        // The cancel listener only runs after the main looper has processed the cancel message, so
        // the looper is idled first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[confirm, cancel]", calls.toString());
        assertFalse(second.isShowing());
    }

    @Test
    public void confirmDialog2ClosesThroughItsCloseButtonOrConfirms() {
        // A null confirm text hides the confirm button, so the close frame is the only way out.
        ConfirmDialog2 dialog = new ConfirmDialog2(activity, "Share your location?", "Share", null);
        dialog.setOnConfirmListener(() -> calls.add("confirm"));
        dialog.setmOnCloseListener(() -> calls.add("close"));
        dialog.show();
        assertEquals("Share", text(dialog, R.id.txt_confirm_title));
        assertEquals("Share your location?", text(dialog, R.id.txt_confirm_tips));
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_confirm).getVisibility());
        dialog.findViewById(R.id.close_frame_layout).performClick();
        assertEquals("[close]", calls.toString());
        assertFalse(dialog.isShowing());

        // Here 0 is passed for the tips, which hides the tips view.
        ConfirmDialog2 second = new ConfirmDialog2(activity, 0, R.string.share_rule_title, R.string.confirm_ok);
        second.setOnConfirmListener(() -> calls.add("confirm"));
        second.show();
        assertEquals(View.GONE, second.findViewById(R.id.txt_confirm_tips).getVisibility());
        assertEquals(activity.getString(R.string.confirm_ok), text(second, R.id.btn_confirm));
        second.findViewById(R.id.btn_confirm).performClick();
        // The confirm button adds only "confirm"; the close listener is not called again.
        assertEquals("[close, confirm]", calls.toString());
        assertFalse(second.isShowing());
    }

    @Test
    public void checkBoxStateReachesTheConfirmListener() {
        final ConfirmCheckBoxDialog dialog = new ConfirmCheckBoxDialog(activity, "Stop sharing?", "Stop", "OK", "Cancel", "Don't ask again");
        // The listener reads isChecked() when confirm is pressed, so it sees the box ticked by the
        // click below.
        dialog.setOnConfirmListener(() -> calls.add("checked=" + dialog.isChecked()));
        dialog.show();
        CheckBox box = dialog.findViewById(R.id.confirm_checkbox);
        assertEquals("Don't ask again", box.getText().toString());
        assertEquals("Stop sharing?", text(dialog, R.id.txt_confirm_tips));
        box.performClick();
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals("[checked=true]", calls.toString());
        assertFalse(dialog.isShowing());

        // A 0 cancel text and a 0 checkbox text hide both of those views.
        ConfirmCheckBoxDialog noBox = new ConfirmCheckBoxDialog(activity, R.string.share_rule, 0, R.string.common_confirm, 0, 0);
        noBox.show();
        assertEquals(View.GONE, noBox.findViewById(R.id.confirm_checkbox).getVisibility());
        assertEquals(View.GONE, noBox.findViewById(R.id.btn_cancel).getVisibility());
    }

    @Test
    public void alertConfirmDialogConfirmsClosesAndReportsDismissFromStop() {
        // Arguments: icon, description, checkbox text, button text and whether the close frame is
        // shown.
        final AlertConfirmDialog dialog = new AlertConfirmDialog(activity, R.drawable.common_btn_1_normal,
                "Keep SafeRide running?", R.string.share_rule_title, R.string.common_confirm, true);
        dialog.setOnConfirmListener(() -> calls.add("confirm checked=" + dialog.isChecked()));
        dialog.setOnDismissListener(() -> calls.add("dismiss"));
        dialog.show();
        assertEquals("Keep SafeRide running?", text(dialog, R.id.no_ad_desc_text));
        assertEquals(activity.getString(R.string.share_rule_title), text(dialog, R.id.confirm_checkbox));
        assertEquals(activity.getString(R.string.common_confirm), text(dialog, R.id.no_ad_receive_button));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.close_frame_layout).getVisibility());
        ((CheckBox) dialog.findViewById(R.id.confirm_checkbox)).setChecked(true);
        // The checkbox is ticked directly before the confirm button is pressed.
        dialog.findViewById(R.id.no_ad_receive_button).performClick();
        // The confirm listener runs first and the dismiss listener after it.
        assertEquals("[confirm checked=true, dismiss]", calls.toString());
        assertFalse(dialog.isShowing());

        // The short constructor uses confirm_ok as the button text and shows no checkbox.
        AlertConfirmDialog closing = new AlertConfirmDialog(activity, true);
        closing.setOnCloseListener(() -> calls.add("close"));
        closing.setOnConfirmListener(() -> calls.add("confirm"));
        closing.show();
        assertEquals(activity.getString(R.string.confirm_ok), text(closing, R.id.no_ad_receive_button));
        assertEquals(View.GONE, closing.findViewById(R.id.confirm_checkbox).getVisibility());
        // Back does not close this dialog.
        closing.onBackPressed();
        assertTrue(closing.isShowing());
        closing.findViewById(R.id.close_frame_layout).performClick();
        // Closing fires only the close listener; no dismiss listener was set on this dialog, and
        // confirm is not called.
        assertEquals("[confirm checked=true, dismiss, close]", calls.toString());
        assertFalse(closing.isShowing());

        AlertConfirmDialog noClose = new AlertConfirmDialog(activity, false);
        noClose.show();
        // With showClose false the close frame is hidden.
        assertEquals(View.GONE, noClose.findViewById(R.id.close_frame_layout).getVisibility());
    }

    @Test
    public void hintAndLoadingDialogsShowTextAndIconAndIgnoreBack() {
        HintDialog hint = new HintDialog(activity, "Sent", R.drawable.loading_circle);
        hint.show();
        assertEquals("Sent", text(hint, R.id.toast_txt));
        assertNotNull(((ImageView) hint.findViewById(R.id.toast_icon)).getDrawable());
        // Both the down and the up event of the back key are sent, and the dialog still stays
        // open.
        hint.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        hint.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(hint.isShowing());
        hint.dismiss();

        LoadingDialog loading = new LoadingDialog(activity, R.string.submiting);
        loading.show();
        assertEquals(activity.getString(R.string.submiting), text(loading, R.id.toast_txt));
        ImageView icon = loading.findViewById(R.id.toast_icon);
        assertNotNull(icon.getAnimation());
        // A non-zero repeat count means the loading icon keeps spinning.
        assertTrue(icon.getAnimation().getRepeatCount() != 0);
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(loading.isShowing());
        loading.dismiss();
        assertFalse(loading.isShowing());
    }

    @Test
    public void shareRuleDialogShowsTheRules() {
        ShareRuleDialog dialog = new ShareRuleDialog(activity);
        dialog.show();
        List<String> texts = new ArrayList<>();
        // Walks the whole decor view, because the rule texts' view ids are not used here.
        collectTexts(dialog.getWindow().getDecorView(), texts);
        assertTrue(texts.contains(activity.getString(R.string.share_rule_title)));
        assertTrue(texts.contains(activity.getString(R.string.share_rule)));
    }

    private static void collectTexts(View v, List<String> out) {
        // TextView subclasses such as CheckBox and Button are collected as text and their children
        // are not visited.
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectTexts(g.getChildAt(i), out);
            }
        }
    }
}
