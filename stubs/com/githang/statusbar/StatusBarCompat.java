// Stand-in for StatusBarCompat (com.githang:status-bar-compat), which no registry here serves:
// only the call the app makes.
package com.githang.statusbar;

import android.app.Activity;

public class StatusBarCompat {

    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }
}
