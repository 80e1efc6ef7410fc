/*
 * Tests the password screens that depend on the account server. Each test gets a new server whose
 * URL replaces AppConfig.serverUrl and opens CipherDiskActivity in one intent_type mode: 0
 * setting, 1 log-in, 2 fake password, 3 changing the real password, 4 resetting the fake one. It
 * then checks tips, dialogs, toasts and preferences. Steps that wait on a server answer use await;
 * steps decided on the device are checked at once.
 */
package com.talnotia.xcsafe.activity;

import static com.talnotia.xcsafe.activity.Screens.answerDialog;
import static com.talnotia.xcsafe.activity.Screens.await;
import static com.talnotia.xcsafe.activity.Screens.enter;
import static com.talnotia.xcsafe.activity.Screens.hash;
import static com.talnotia.xcsafe.activity.Screens.open;
import static com.talnotia.xcsafe.activity.Screens.prefs;
import static com.talnotia.xcsafe.activity.Screens.register;
import static com.talnotia.xcsafe.activity.Screens.string;
import static com.talnotia.xcsafe.activity.Screens.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.talnotia.xcsafe.R;
import com.talnotia.xcsafe.bapplication.AppConfig;
import com.talnotia.xcsafe.data.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private AccountServer server;

    @Before
    public void startServer() throws Exception {
        server = new AccountServer();
        AppConfig.serverUrl = server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void setRealPassword() {
        ActivityController<StartForDiskActivity> start = Robolectric.buildActivity(StartForDiskActivity.class).setup();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("intent_type", -1));
        CipherDiskActivity activity = Robolectric.buildActivity(CipherDiskActivity.class, intent).setup().get();
        enter(activity, "1234");
        // A second entry that differs from the first is refused with a dialog, and the screen asks
        // for the first entry again.
        enter(activity, "1235");
        assertEquals(string(R.string.set_pwd_error_by_c), answerDialog());
        assertEquals(string(R.string.set_pwd_by_c), tip(activity));
        enter(activity, "1234");
        assertEquals(string(R.string.confirm_pwd_by_c), tip(activity));
        enter(activity, "1234");
        // Setting completes only after the server returns an account, so the test waits for the
        // screen to finish.
        await(activity::isFinishing);

        String userId = prefs().getString(AppConfig.KEY_USER_ID, "");
        // The stored value is the hash, not the digits. The user id from the server goes into both
        // KEY_USER_ID and KEY_REAL_USER_ID.
        assertEquals(hash("1234"), prefs().getString(AppConfig.KEY_REAL_PWD, ""));
        assertEquals(userId, prefs().getString(AppConfig.KEY_REAL_USER_ID, ""));
        assertEquals(userId, DataSupport.findFirst(UserInfo.class).getUserID());
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("safe_db" + userId + ".db").exists());
        assertEquals(MainTabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Finishing the setting also finishes the launcher that started it.
        assertTrue(start.get().isFinishing());
    }

    @Test
    public void logInOnAFreshInstall() {
        register("1234");
        String userId = prefs().getString(AppConfig.KEY_USER_ID, "");
        // Clearing the preferences leaves the account on the server, as after a reinstall.
        prefs().edit().clear().commit();
        CipherDiskActivity activity = open(1).get();
        enter(activity, "9999");
        // A refusal from the server adds one to KEY_WRONG_COUNT and shows Wrong password.
        await(() -> prefs().getInt(AppConfig.KEY_WRONG_COUNT, 0) == 1);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        enter(activity, "1234");
        await(activity::isFinishing);
        assertEquals(userId, prefs().getString(AppConfig.KEY_REAL_USER_ID, ""));
        assertEquals(hash("1234"), prefs().getString(AppConfig.KEY_REAL_PWD, ""));
        assertEquals(MainTabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logInWithNoAccountLeadsToSetting() {
        CipherDiskActivity activity = open(1).get();
        enter(activity, "1234");
        // With no account on the server, log-in says so and switches the screen to setting mode.
        assertTrue(answerDialog().startsWith("No account"));
        assertEquals(string(R.string.set_pwd_by_c), tip(activity));
    }

    @Test
    public void settingWithAnAccountLeadsToLogIn() {
        register("1234");
        prefs().edit().clear().commit();
        CipherDiskActivity activity = open(0).get();
        enter(activity, "5678");
        enter(activity, "5678");
        // The server already holds an account, so setting is refused and the screen switches to
        // log-in.
        assertTrue(answerDialog().contains("already has an account"));
        assertEquals(string(R.string.input_pwd_by_c), tip(activity));
    }

    @Test
    public void serverDownShowsConnectionError() {
        server.stop();
        CipherDiskActivity activity = open(1).get();
        enter(activity, "1234");
        await(() -> string(R.string.connct_error).equals(ShadowToast.getTextOfLatestToast()));
        // A failed request does not count as a wrong password.
        assertEquals(0, prefs().getInt(AppConfig.KEY_WRONG_COUNT, 0));
    }

    @Test
    public void setFakePassword() {
        register("1234");
        ActivityController<CipherDiskActivity> controller = open(2);
        CipherDiskActivity activity = controller.get();
        enter(activity, "1234");
        // The fake password may not equal the real one. The refusal is a toast, and the screen
        // waits for another entry.
        assertEquals(string(R.string.not_same_pwd), ShadowToast.getTextOfLatestToast());
        enter(activity, "4321");
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(hash("4321"), prefs().getString(AppConfig.KEY_FAKE_PWD, ""));
        // This mode returns RESULT_OK and stores the fake hash under a user id of its own,
        // different from the real id.
        assertNotEquals(prefs().getString(AppConfig.KEY_REAL_USER_ID, ""), prefs().getString(AppConfig.KEY_FAKE_USER_ID, ""));
    }

    @Test
    public void changeRealPassword() {
        register("1234");
        CipherDiskActivity activity = open(3).get();
        enter(activity, "1111");
        // Changing starts by checking the old password.
        assertEquals(string(R.string.old_pwd_wrong), answerDialog());
        enter(activity, "1234");
        assertEquals(string(R.string.set_new_pwd_by_c), tip(activity));
        enter(activity, "5555");
        enter(activity, "5556");
        assertEquals(string(R.string.set_pwd_error_by_c), answerDialog());
        String serverUrl = AppConfig.serverUrl;
        // Requests to this address fail. The new password is dropped and the screen asks for it
        // again from the set_new_pwd_by_c tip, which is why the same pair is entered once more
        // after the URL is restored.
        AppConfig.serverUrl = "http://127.0.0.1:1/";
        enter(activity, "5555");
        enter(activity, "5555");
        await(() -> string(R.string.connct_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(string(R.string.set_new_pwd_by_c), tip(activity));
        AppConfig.serverUrl = serverUrl;
        enter(activity, "5555");
        enter(activity, "5555");
        assertEquals("The password is changed", answerDialog());
        assertEquals(hash("5555"), prefs().getString(AppConfig.KEY_REAL_PWD, ""));
        // The new hash replaces the old one, and the screen finishes after the success dialog.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetFakePassword() {
        register("1234");
        CipherDiskActivity activity = open(4).get();
        // Resetting asks for no old password. The first entry is already the new one, and it must
        // differ from the real password.
        enter(activity, "1234");
        assertEquals(string(R.string.not_same_pwd), ShadowToast.getTextOfLatestToast());
        enter(activity, "7777");
        assertEquals("The password is changed", answerDialog());
        assertEquals(hash("7777"), prefs().getString(AppConfig.KEY_FAKE_PWD, ""));
    }
}
