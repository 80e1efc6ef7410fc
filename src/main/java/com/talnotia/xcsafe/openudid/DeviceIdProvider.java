/*
 * Returns ANDROID_ID when the system gives a non-empty one. Otherwise it returns a random UUID,
 * created on the first such call and kept under openudid in a private preferences file, so later
 * calls return the same value. It reads MyApplication's context, so the application must already
 * be created.
 */
package com.talnotia.xcsafe.openudid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.talnotia.xcsafe.bapplication.MyApplication;

import java.util.UUID;

/**
 * A stable id of this device: ANDROID_ID, else a random id kept in the preferences.
 */
public class DeviceIdProvider {

    public static String getDeviceId() {
        Context context = MyApplication.getContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences("openudid", Context.MODE_PRIVATE);
        id = prefs.getString("openudid", "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is on disk before it is returned.
            prefs.edit().putString("openudid", id).commit();
        }
        return id;
    }
}
