/*
 * Takes the intent the launcher fired from the shadow application and builds that activity with
 * the same intent, so its extras arrive. It then walks the view tree down from the decor view.
 */
package com.talnotia.xcsafe;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnotia.xcsafe.activity.StartForDiskActivity;
import com.talnotia.xcsafe.bapplication.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AccountServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: the launcher under Robolectric, the account server stand-in on
 * 127.0.0.1, and prints what the screen that opens shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AccountServer server = new AccountServer();
        // start returns the server's base URL. It is set before the launcher runs so that the
        // screens' requests go to this server.
        AppConfig.serverUrl = server.start();
        Robolectric.buildActivity(StartForDiskActivity.class).setup();
        // With empty preferences, this is the CipherDiskActivity intent carrying intent_type 0.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (account server at " + AppConfig.serverUrl + ")");
        print(screen.getWindow().getDecorView(), "");
        server.stop();
    }

    /**
     * A view that is not VISIBLE is skipped together with its children. EditText and Button are
     * TextView subclasses, so they are printed too.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + "[" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent grows by two spaces only below a container that has an id, so nested
                // anonymous layouts do not push the text further right.
                print(((ViewGroup) view).getChildAt(i), indent + (view.getId() == View.NO_ID ? "" : "  "));
            }
        }
    }
}
