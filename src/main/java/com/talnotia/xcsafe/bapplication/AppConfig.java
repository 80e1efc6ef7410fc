/*
 * Holds the preference keys under which the screens keep user ids, password hashes and lock-out
 * state, plus storage paths and the server base address. The paths and address are public mutable
 * statics, and the tests reassign serverUrl.
 */
package com.talnotia.xcsafe.bapplication;

import android.os.Environment;

import java.io.File;

public class AppConfig {

    public static final String KEY_USER_ID = "key_user_id";
    public static final String KEY_USER_VIP = "key_user_vip";
    public static final String KEY_REAL_USER_ID = "key_real_user_id";
    public static final String KEY_FAKE_USER_ID = "key_fake_user_id";
    public static final String KEY_REAL_PWD = "key_real_pwd";
    public static final String KEY_FAKE_PWD = "key_fake_pwd";
    public static final String KEY_LOCK_TIME = "key_lock_time";
    public static final String KEY_LOCK_LEVEL = "key_lock_level";
    public static final String KEY_WRONG_COUNT = "key_wrong_count";

    /**
     * Computed once when the class loads. CAPTURE_DIR is built from savePath at that moment, so
     * reassigning savePath later does not move it, and CAPTURE_DIR has no trailing separator.
     */
    public static String savePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "xcsafe" + File.separator;
    public static String CAPTURE_DIR = savePath + "capture";

    // Base address of the account server; HttpPoster appends the page name to it.
    public static String serverUrl = "http://api.service.example/";
}
