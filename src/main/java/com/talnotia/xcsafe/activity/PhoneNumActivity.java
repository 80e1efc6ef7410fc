/*
 * Exposes the live instance through a static field, or null once it is destroyed. onDestroy clears
 * the field only if it still holds this instance, so a newer one is not wiped.
 */
package com.talnotia.xcsafe.activity;

import android.app.Activity;
import android.os.Bundle;

public class PhoneNumActivity extends Activity {

    private static PhoneNumActivity instance;

    public static PhoneNumActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
