/*
 * Records itself in a static field and initializes LitePal when the process starts, so getContext
 * and the LitePal models work afterwards. getContext throws NullPointerException if it is called
 * before onCreate.
 */
package com.talnotia.xcsafe.bapplication;

import android.app.Application;
import android.content.Context;

import org.litepal.LitePal;

public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LitePal.initialize(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
