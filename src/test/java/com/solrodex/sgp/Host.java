/*
 * Static helpers that let the tests act as the Android system under Robolectric: they start
 * activities from intents, launch the manifest's launcher activity, and read started intents and
 * the latest dialog. They also drive the main looper until a condition holds. Nothing is kept
 * between calls; all shared state lives in Robolectric's application object and main looper, so
 * the helpers see whatever earlier calls in the same test left there.
 */
package com.solrodex.sgp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part in tests: starts activities as the system would and waits for the app's work. */
public final class Host {
    private Host() {
    }

    static {
        // The static block runs once, when the class is first loaded, and sends Robolectric's log
        // output to standard output so the app's log lines appear in the test output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    public static SgpApplication app() {
        return (SgpApplication) RuntimeEnvironment.getApplication();
    }

    /** Starts the activity an intent names, as the system does for the app's own intents. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) {
        try {
            // The intent must name an explicit component: for an implicit intent getComponent()
            // returns null and this line throws a NullPointerException.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() drives the activity through create, start, post-create, resume and visible
            // before the controller is returned.
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The launcher activity, from the manifest, on a device with an Android ID. */
    public static <T extends Activity> ActivityController<T> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed Android ID is written before the launch intent is resolved, so the activity
        // reads this value from its first lifecycle call on.
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static ComponentName component(Class<?> type) {
        return new ComponentName(RuntimeEnvironment.getApplication(), type);
    }

    /** Runs the main looper (and its clock) until the condition holds or ten seconds pass. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time. Each pass moves the looper clock
        // forward 100 ms, so the simulated clock can run far past ten seconds. The 5 ms sleep
        // gives other threads, such as network callbacks, real time to post their results.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs the tasks that are due at the current looper time, including those
        // posted by the work that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The message of the dialog shown last, or null. */
    public static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns null both when no dialog was ever shown and when the latest one has been
        // dismissed.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    public static void press(int which) {
        // Precondition: a dialog has been shown; otherwise getLatestDialog() yields null and the
        // next line throws. which is one of DialogInterface's BUTTON_ constants, and the idle
        // afterwards runs the work the click posts.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
