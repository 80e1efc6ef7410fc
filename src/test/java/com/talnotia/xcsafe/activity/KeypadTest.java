/*
 * Checks the keypad of CipherDiskActivity opened without extras. Confirm on an empty field leaves
 * the screen open, digit keys append, delete removes the last character, and the typed text
 * survives recreation.
 */
package com.talnotia.xcsafe.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.talnotia.xcsafe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KeypadTest {

    @Test
    public void digitsDeleteEmptyConfirmAndRecreation() {
        ActivityController<CipherDiskActivity> controller = Robolectric.buildActivity(CipherDiskActivity.class).setup();
        CipherDiskActivity activity = controller.get();
        activity.findViewById(R.id.ll_disk_confirm).performClick();
        assertEquals(false, activity.isFinishing());
        int[] keys = {R.id.ll_disk_one, R.id.ll_disk_two, R.id.ll_disk_three, R.id.ll_disk_four, R.id.ll_disk_five,
                R.id.ll_disk_six, R.id.ll_disk_seven, R.id.ll_disk_eight, R.id.ll_disk_nine, R.id.ll_disk_zero};
        // The keys run from one to nine and then zero, so the field reads 1234567890 and the
        // delete press drops the final 0.
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
        activity.findViewById(R.id.ll_disk_del).performClick();
        EditText field = activity.findViewById(R.id.et_show);
        assertEquals("123456789", field.getText().toString());

        // recreate destroys and rebuilds the activity. The rebuilt screen shows the same text, and
        // delete still acts on it.
        controller.recreate();
        EditText restored = controller.get().findViewById(R.id.et_show);
        assertEquals("123456789", restored.getText().toString());
        controller.get().findViewById(R.id.ll_disk_del).performClick();
        assertEquals("12345678", restored.getText().toString());
    }
}
