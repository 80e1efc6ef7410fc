/*
 * Entry screen that always starts CipherDiskActivity. It passes intent_type 0 and stays alive when
 * no real password is stored; otherwise it passes no extras and finishes itself. getInstance
 * returns the live launcher, or null after onDestroy has cleared it.
 */
package com.talnotia.xcsafe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.talnotia.xcsafe.bapplication.AppConfig;

/**
 * Launcher: the lock screen when a password is stored, else setting the password.
 */
public class StartForDiskActivity extends Activity {

    private static StartForDiskActivity instance;

    public static StartForDiskActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Intent intent = new Intent(this, CipherDiskActivity.class);
        // A missing or empty KEY_REAL_PWD means first use. In the tests, completing the password
        // setting then also finishes this launcher.
        if (TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(this).getString(AppConfig.KEY_REAL_PWD, ""))) {
            intent.putExtra("intent_type", 0);
            startActivity(intent);
        } else {
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
