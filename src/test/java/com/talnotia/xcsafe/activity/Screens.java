/*
 * Robolectric helpers that launch CipherDiskActivity, tap its digit and confirm views, and wait
 * for results to show up in the default shared preferences or in an alert dialog. Each step that
 * clicks a view then idles the main looper, so work posted by the click runs before the test
 * checks anything. await repeats that idling with short sleeps until a condition holds, so work
 * done on other threads can post back. register depends on StartForDiskActivity launching the disk
 * screen as its next activity, and it waits for the double-encoded password under KEY_REAL_PWD.
 */
package com.talnotia.xcsafe.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.talnotia.xcsafe.R;
import com.talnotia.xcsafe.bapplication.AppConfig;
import com.talnotia.xcsafe.butil.EncodeUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Drives CipherDiskActivity as a user does. */
class Screens {

    /**
     * Indexed by digit value, so entry 3 is the view for the digit 3.
     */
    private static final int[] DIGITS = {R.id.ll_disk_zero, R.id.ll_disk_one, R.id.ll_disk_two, R.id.ll_disk_three,
            R.id.ll_disk_four, R.id.ll_disk_five, R.id.ll_disk_six, R.id.ll_disk_seven, R.id.ll_disk_eight, R.id.ll_disk_nine};

    static ActivityController<CipherDiskActivity> open(Integer mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CipherDiskActivity.class);
        // A null mode leaves the intent_type key out entirely, rather than putting in some default
        // value.
        if (mode != null) {
            intent.putExtra("intent_type", mode.intValue());
        }
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be clicked straight away.
        return Robolectric.buildActivity(CipherDiskActivity.class, intent).setup();
    }

    /** Sets the real password from the launcher; returns the launcher's controller. */
    static ActivityController<StartForDiskActivity> register(String pwd) {
        // Cleared first so that the intent read below is the one the launcher starts, not one left
        // over from an earlier step.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActivityController<StartForDiskActivity> start = Robolectric.buildActivity(StartForDiskActivity.class).setup();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Robolectric only records the started intent, so it is replayed here into a new
        // CipherDiskActivity that the test can drive.
        CipherDiskActivity activity = Robolectric.buildActivity(CipherDiskActivity.class, intent).setup().get();
        enter(activity, pwd);
        enter(activity, pwd);
        // The stored value may arrive after enter returns, so this polls until the real password
        // in preferences equals hash(pwd).
        await(() -> hash(pwd).equals(prefs().getString(AppConfig.KEY_REAL_PWD, "")));
        return start;
    }

    /** Types the digits and presses confirm. */
    static void enter(CipherDiskActivity activity, String digits) {
        for (char c : digits.toCharArray()) {
            // Any character other than '0' to '9' gives an index outside 0..9 and throws
            // ArrayIndexOutOfBoundsException.
            activity.findViewById(DIGITS[c - '0']).performClick();
        }
        activity.findViewById(R.id.ll_disk_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) {
        // Deadline of 10 seconds; the loop returns as soon as done holds, even on the first check,
        // and fails with "timed out" once a check runs past the deadline.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The 10 ms pause lets other threads make progress; an interrupt fails the test
                // instead of silently ending the wait.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String hash(String pwd) {
        return EncodeUtil.encode(EncodeUtil.encode(pwd));
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Waits for a dialog to show, presses its button and returns its message. */
    static String answerDialog() {
        // getLatestAlertDialog is null until a dialog has been created, and it can return a dialog
        // that is no longer showing, so both checks are needed.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled so that any work the button click posts has run before the message is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    static String tip(CipherDiskActivity activity) {
        return ((android.widget.TextView) activity.findViewById(R.id.tv_pwd_tip)).getText().toString();
    }
}
