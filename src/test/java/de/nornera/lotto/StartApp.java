/*
 * Launches the app's launcher activity under Robolectric and prints its text views, then presses
 * each button named in the click property and reprints the screen after every press. start looks
 * up the launcher through the package manager, drives the activity through its full lifecycle, and
 * after each click drains the main looper before it reads the latest toast and any newly started
 * activity. print walks the view tree depth-first.
 */
package de.nornera.lotto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: launches the manifest's launcher activity as Android does and prints its
 * screen; -Dclick=btnErgaenzen,... presses those buttons in turn and prints the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws ClassNotFoundException {
        // Runs AsyncTask work inline on the calling thread, so its results are already in the
        // views when the screen is printed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("== " + screen.getTitle());
        print(screen.findViewById(android.R.id.content));
        for (String id : System.getProperty("click", "").split(",")) {
            // An unset property splits into a single empty id, and stray commas give empty ids
            // too; skipping them means that no click is attempted.
            if (id.isEmpty()) continue;
            View button = screen.findViewById(screen.getResources().getIdentifier(id, "id", app.getPackageName()));
            if (!button.isEnabled()) {
                System.out.println("== " + id + " is disabled");
                continue;
            }
            button.performClick();
            // Runs the tasks posted to the main looper, so work queued by the click handler is
            // done before the toast and screen are read.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each press reports only an
            // activity started since the previous press.
            Intent started = shadowOf(screen).getNextStartedActivity();
            System.out.println("== " + id + " pressed; toast: " + ShadowToast.getTextOfLatestToast()
                    + (started == null ? "" : "; started " + started.getComponent().getClassName()));
            print(screen.findViewById(android.R.id.content));
        }
    }

    /**
     * Prints one row per TextView, buttons included, with its id name, text, visibility and
     * enabled state; other leaf views print nothing.
     */
    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextView) {
            // Both INVISIBLE and GONE are reported as hidden.
            System.out.printf("%-20s %-32s %-8s %s%n", view.getResources().getResourceEntryName(view.getId()),
                    "\"" + ((TextView) view).getText() + "\"", view.getVisibility() == View.VISIBLE ? "shown" : "hidden",
                    view.isEnabled() ? "enabled" : "disabled");
        }
    }
}
