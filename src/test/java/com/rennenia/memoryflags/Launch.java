/*
 * Smoke-runs the app under Robolectric: it finds the launcher activity through the package
 * manager's launch intent, drives it through setup (create, start, resume, visible), and prints
 * its class name followed by the text of every button on screen.
 */
package com.rennenia.memoryflags;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: launches the manifest's launcher activity under Robolectric and prints its buttons. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        // Passing the launch intent gives the screen the intent a home-screen launch would.
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        StringBuilder shown = new StringBuilder(screen.getSimpleName() + " shows:");
        printButtons(activity.getWindow().getDecorView(), shown);
        System.out.println(shown);
    }

    private static void printButtons(View view, StringBuilder shown) {
        // isShown checks every ancestor too, so buttons inside a hidden group are left out even
        // though the group is still walked.
        if (view instanceof Button && view.isShown()) {
            shown.append(" [").append(((Button) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
