/*
 * Started service that copies the intent_load_pause extra into loadPause, defaulting to 0, and
 * refuses binding. START_NOT_STICKY keeps the system from restarting it after its process is
 * killed.
 */
package com.talnotia.xcsafe.bservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UploadService extends Service {

    private int loadPause;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            loadPause = intent.getIntExtra("intent_load_pause", 0);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
