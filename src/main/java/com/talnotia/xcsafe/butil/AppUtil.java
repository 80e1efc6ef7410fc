/*
 * Static helpers around a Context: short toasts, dialog builders, the app's version name, the
 * screen size in pixels, and a formatter that turns a count of seconds into text.
 */
package com.talnotia.xcsafe.butil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

public class AppUtil {

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * 600 gives "10 min", 3660 gives "1 h 1 min", 45 gives "45 s".
     */
    public static String formatDuration(int seconds) {
        // The count splits into hours, leftover minutes and leftover seconds. For 3725 this gives
        // h 1, min 2 and s 5, so the text is 1 h 2 min 5 s; any part that is zero is left out.
        int h = seconds / 3600;
        int min = seconds % 3600 / 60;
        int s = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) {
            sb.append(h).append(" h ");
        }
        if (min > 0) {
            sb.append(min).append(" min ");
        }
        // The length check keeps the result from being empty: 0 gives 0 s. A negative count such
        // as -5 also lands here and gives -5 s.
        if (s > 0 || sb.length() == 0) {
            sb.append(s).append(" s");
        }
        // trim drops the space left after the last part, so 3600 builds "1 h " and returns "1 h".
        return sb.toString().trim();
    }

    public static AlertDialog.Builder createAlertBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
