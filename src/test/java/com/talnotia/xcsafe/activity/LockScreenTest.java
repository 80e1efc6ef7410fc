/*
 * Tests the lock screen, which is CipherDiskActivity opened without intent_type. Before each test
 * the real and fake passwords and their user ids are stored, the server address is one where
 * requests fail, and a shadow camera supplies pictures. Lock-out state sits in KEY_WRONG_COUNT,
 * KEY_LOCK_LEVEL and KEY_LOCK_TIME, and the tests move the lock time back instead of waiting.
 */
package com.talnotia.xcsafe.activity;

import static com.talnotia.xcsafe.activity.Screens.await;
import static com.talnotia.xcsafe.activity.Screens.enter;
import static com.talnotia.xcsafe.activity.Screens.hash;
import static com.talnotia.xcsafe.activity.Screens.open;
import static com.talnotia.xcsafe.activity.Screens.prefs;
import static com.talnotia.xcsafe.activity.Screens.register;
import static com.talnotia.xcsafe.activity.Screens.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.KeyEvent;

import com.talnotia.xcsafe.R;
import com.talnotia.xcsafe.bapplication.AppConfig;
import com.talnotia.xcsafe.bservice.UploadService;
import com.talnotia.xcsafe.butil.EncodeUtil;
import com.talnotia.xcsafe.data.CaptureInfoDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;

import server.AccountServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockScreenTest.FrontCamera.class)
public class LockScreenTest {

    /** The device's camera: a 40x20 JPEG for each picture. */
    @Implements(Camera.class)
    public static class FrontCamera extends ShadowCamera {
        /**
         * Replaces Camera.takePicture. It compresses a blank 40 by 20 bitmap at quality 90 and
         * hands the bytes straight to the JPEG callback with no camera object, so the picture
         * arrives before takePicture returns.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void storePasswords() {
        // A time zone where it is 23:00 now, so that the lock times moved back below stay today
        long offset = Math.floorMod(23 * 60 - System.currentTimeMillis() % 86400000L / 60000, 1440);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((int) (offset > 720 ? offset - 1440 : offset) * 60)));
        // Real 1234 belongs to user 10001 and fake 4321 to user 10002, with 10001 as the current
        // user; both passwords are stored as hashes.
        prefs().edit().putString(AppConfig.KEY_REAL_PWD, hash("1234")).putString(AppConfig.KEY_FAKE_PWD, hash("4321"))
                .putString(AppConfig.KEY_REAL_USER_ID, "10001").putString(AppConfig.KEY_FAKE_USER_ID, "10002")
                .putString(AppConfig.KEY_USER_ID, "10001").commit();
        // Any entry that would need the server therefore shows connct_error.
        AppConfig.serverUrl = "http://127.0.0.1:9/";
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Moves the stored lock time back, as if the time had passed. */
    private static void elapse(long seconds) {
        // A missing lock time counts as 0. After a one-minute lock, elapse(20) leaves 40 s, which
        // is what the level test expects.
        prefs().edit().putLong(AppConfig.KEY_LOCK_TIME, prefs().getLong(AppConfig.KEY_LOCK_TIME, 0) - seconds * 1000).commit();
    }

    /**
     * Takes today's date in the shifted zone as the number yyyyMMdd, multiplies it by 7 and keeps
     * the last four digits.
     */
    private static String datePassword() {
        String pwd = "" + Long.parseLong(new SimpleDateFormat("yyyyMMdd").format(new Date())) * 7L;
        return pwd.substring(pwd.length() - 4);
    }

    @Test
    public void realAndFakePasswordsOpenTheirSpaces() throws Exception {
        CipherDiskActivity activity = open(null).get();
        // The fake password opens the fake space: the current id becomes 10002, the main screen
        // starts, and an upload service starts with intent_load_pause 2.
        enter(activity, "4321");
        assertTrue(activity.isFinishing());
        assertEquals("10002", prefs().getString(AppConfig.KEY_USER_ID, ""));
        assertEquals(MainTabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra("intent_load_pause", 0));
        // Saving any row after the fake log-in creates safe_db10002.db, so LitePal is now on that
        // user's database.
        new CaptureInfoDB().save();
        assertTrue(app.getDatabasePath("safe_db10002.db").exists());

        // The real password switches the current id back to 10001 and also starts UploadService.
        enter(open(null).get(), "1234");
        assertEquals("10001", prefs().getString(AppConfig.KEY_USER_ID, ""));
        assertEquals(UploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A password whose user id is not stored yet is checked by the server
        AccountServer server = new AccountServer();
        AppConfig.serverUrl = server.start();
        prefs().edit().clear().commit();
        register("2468");
        String userId = prefs().getString(AppConfig.KEY_USER_ID, "");
        // Only the ids are blanked; the hash stored by register stays.
        prefs().edit().putString(AppConfig.KEY_REAL_USER_ID, "").putString(AppConfig.KEY_USER_ID, "").commit();
        CipherDiskActivity lock = open(null).get();
        enter(lock, "2468");
        await(lock::isFinishing);
        assertEquals(userId, prefs().getString(AppConfig.KEY_REAL_USER_ID, ""));
        server.stop();
    }

    private void fiveWrong(CipherDiskActivity activity, String limitText) {
        // Four wrong entries give the plain pwd_wrong toast; the fifth locks the screen and names
        // the lock length through pwd_wrong_limit.
        for (int i = 0; i < 4; i++) {
            enter(activity, "9999");
            assertEquals(string(R.string.pwd_wrong), ShadowToast.getTextOfLatestToast());
        }
        enter(activity, "9999");
        assertEquals(app.getString(R.string.pwd_wrong_limit, limitText), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fifthWrongPasswordLocksLongerAtEachLevel() {
        // Lock lengths go 60 s, 600 s, 3600 s and 36000 s, then stay at 36000 s. Each elapse
        // matches the current lock, and the next four wrong entries still get the plain toast, so
        // the count restarts after every lock. The texts have the form formatDuration gives for
        // these counts.
        CipherDiskActivity activity = open(null).get();
        fiveWrong(activity, "1 min");
        elapse(20);
        // The right password is refused while locked; 20 of the 60 s have passed, so 40 s remain.
        enter(activity, "1234");
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.pwd_wrong_limit, "40 s"), ShadowToast.getTextOfLatestToast());
        elapse(40);
        fiveWrong(activity, "10 min");
        elapse(600);
        fiveWrong(activity, "1 h");
        elapse(3600);
        fiveWrong(activity, "10 h");
        elapse(36000);
        // The fifth level repeats the fourth level's 10 h instead of growing.
        fiveWrong(activity, "10 h");
        elapse(36000);
        // The moves add up to 76260 s, about 21.2 h, which is less than the 23 h left before
        // midnight, so the day does not change during this test.
        enter(activity, "1234");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherDayStartsTheCountOver() {
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        // The lock time is 24 h ago, with count 4 and level 4; without a reset, this entry would
        // be the fifth wrong one and would lock.
        prefs().edit().putLong(AppConfig.KEY_LOCK_TIME, yesterday).putInt(AppConfig.KEY_WRONG_COUNT, 4)
                .putInt(AppConfig.KEY_LOCK_LEVEL, 4).commit();
        enter(open(null).get(), "9999");
        assertEquals(string(R.string.pwd_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs().getInt(AppConfig.KEY_WRONG_COUNT, 0));
        // A new day restarts the count and sets the level back to 0.
        assertEquals(0, prefs().getInt(AppConfig.KEY_LOCK_LEVEL, -1));
    }

    @Test
    public void recoveryCodeClearsPasswordsAndGoesToLogIn() {
        CipherDiskActivity activity = open(null).get();
        enter(activity, datePassword());
        // The date code empties both stored hashes.
        assertEquals("", prefs().getString(AppConfig.KEY_REAL_PWD, "x"));
        assertEquals("", prefs().getString(AppConfig.KEY_FAKE_PWD, "x"));
        enter(activity, "1234");
        // With no stored password, 1234 goes to the server, and the request fails here.
        await(() -> string(R.string.connct_error).equals(ShadowToast.getTextOfLatestToast()));

        // While locked it is the only code taken
        prefs().edit().putString(AppConfig.KEY_REAL_PWD, hash("1234")).commit();
        activity = open(null).get();
        fiveWrong(activity, "1 min");
        // One second into a one-minute lock, the screen is still locked.
        elapse(1);
        enter(activity, datePassword());
        assertEquals("", prefs().getString(AppConfig.KEY_REAL_PWD, "x"));
        // The date code also resets the lock level.
        assertEquals(0, prefs().getInt(AppConfig.KEY_LOCK_LEVEL, -1));
    }

    @Test
    public void wrongPasswordTakesIntruderPhoto() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front-facing camera at index 0 so that one is found; the preference set next
        // turns capture on.
        ShadowCamera.addCameraInfo(0, front);
        prefs().edit().putBoolean("intent_is_capture", true).commit();
        enter(open(null).get(), "5555");
        // The row appears later than the entry, so the test waits for it.
        await(() -> DataSupport.findFirst(CaptureInfoDB.class) != null);
        CaptureInfoDB info = DataSupport.findFirst(CaptureInfoDB.class);
        assertEquals("5555", info.getName());
        File file = new File(info.getPath());
        // The file name is the MD5 hex of the time followed by .jpg, and the file itself has no
        // extension.
        assertEquals(new File(AppConfig.CAPTURE_DIR, EncodeUtil.encode(info.getTime() + ".jpg")), file);
        Bitmap photo = BitmapFactory.decodeFile(file.getPath());
        assertEquals(20, photo.getWidth());
        // Width and height are swapped from the 40 by 20 shot.
        assertEquals(40, photo.getHeight());
    }

    @Test
    public void backKeyPerMode() {
        CipherDiskActivity lock = open(null).get();
        lock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back on the lock screen goes to the home screen and leaves the lock in place.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(lock.isFinishing());

        // Creating and then destroying the launcher leaves no live launcher instance, and back on
        // the log-in screen then kills the process instead of finishing.
        Robolectric.buildActivity(StartForDiskActivity.class).setup().destroy();
        CipherDiskActivity logIn = open(1).get();
        logIn.findViewById(R.id.toolbar_tv_left).performClick();
        assertFalse(logIn.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // With the launcher alive, the same press only finishes the log-in screen.
        Robolectric.buildActivity(StartForDiskActivity.class).setup();
        logIn = open(1).get();
        logIn.findViewById(R.id.toolbar_tv_left).performClick();
        assertTrue(logIn.isFinishing());

        CipherDiskActivity settingFake = open(2).get();
        settingFake.findViewById(R.id.toolbar_tv_left).performClick();
        assertTrue(settingFake.isFinishing());
    }

    @Test
    public void leavingTheAppBringsTheLockScreenBack() {
        ActivityController<CipherDiskActivity> lock = open(null);
        lock.userLeaving();
        // Leaving the app from the lock screen starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(lock.get().isFinishing());

        ActivityController<CipherDiskActivity> change = open(3);
        change.userLeaving();
        // Leaving from the change screen starts the lock screen without intent_type and finishes
        // the change screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CipherDiskActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("intent_type"));
        assertTrue(change.get().isFinishing());
    }
}
