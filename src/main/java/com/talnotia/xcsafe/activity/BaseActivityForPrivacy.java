/*
 * Base screen that reads the current user's id and vip level from the default preferences when
 * created, and puts the lock screen back up when the user leaves the app. onUserLeaveHint calls
 * forPrivacy, which starts CipherDiskActivity in a new task with no extras.
 */
package com.talnotia.xcsafe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.talnotia.xcsafe.bapplication.AppConfig;

public class BaseActivityForPrivacy extends Activity {

    protected Context mContext;
    protected SharedPreferences mPreferences;
    protected String mUserId;
    protected int mUserVip;
    protected boolean mIsStatusBar = true;
    protected TextView toolbar_tv_left;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // These are read once in onCreate, with an empty id and level 0 as defaults, so later
        // changes to the preferences are not seen until the activity is created again.
        mUserId = mPreferences.getString(AppConfig.KEY_USER_ID, "");
        mUserVip = mPreferences.getInt(AppConfig.KEY_USER_VIP, 0);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        forPrivacy();
    }

    // The user left the app: the lock screen is shown again when he comes back.
    public void forPrivacy() {
        Intent intent = new Intent(this, CipherDiskActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
