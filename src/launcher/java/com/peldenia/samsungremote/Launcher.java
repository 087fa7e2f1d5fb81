/*
 * Runs the app as one long Robolectric test that main hands to JUnit. run starts a TvStandIn and
 * points the PIN look-up at it, then loops while a screen remains. Each turn takes at most one
 * console line from a queue that a reader thread fills, passes it to type, advances the main
 * looper by 50 ms, prints any new toast and follows a newly started activity. The loop ends when
 * the current activity finishes without starting another, and the TV is then shut down.
 */
package com.peldenia.samsungremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.samsung.multiscreen.device.Device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.TvStandIn;

/**
 * The start: runs the app in Robolectric, its host, from the manifest's launcher activity, with the
 * TV stand-in running. Console lines are the user's input: the PIN while the PIN entry shows, then
 * left, right, a, b or c to press that button; any other line goes out from the TV as a host message.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        // Exit status is 0 only when the test passed, and 1 otherwise.
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The TV is built with ChatDemo's run title so that the app's application look-up finds
        // it.
        TvStandIn tv = new TvStandIn(ChatDemo.getInstance().getRunTitle());
        tv.start();
        // Device.getByCode reads the look-up address from this property, so it must be set before
        // any PIN is entered.
        System.setProperty(Device.LOOKUP_PROPERTY, tv.getAddress());

        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        // A daemon thread, so a read blocked on the console does not keep the JVM alive after the
        // loop ends.
        reader.setDaemon(true);
        reader.start();

        Context context = RuntimeEnvironment.getApplication();
        ActivityController<?> screen = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        int toasts = 0;
        while (screen != null) {
            // The timeout keeps the looper moving when no input comes.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null) {
                type(screen.get(), line.trim(), tv);
            }
            // Robolectric's paused main looper runs nothing by itself; this advances its clock so
            // that delayed posts and network results posted there get run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            Intent next = shadowOf(screen.get()).getNextStartedActivity();
            // A finishing screen is torn down, and the loop then moves to the started activity, or
            // stops when there is none.
            if (next != null || screen.get().isFinishing()) {
                if (screen.get().isFinishing()) {
                    screen.pause().stop().destroy();
                }
                screen = next == null ? null : start(next);
            }
        }
        tv.shutdown();
    }

    private static ActivityController<?> start(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component that is an Activity subclass.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    private static void type(Activity activity, String line, TvStandIn tv) {
        // Only the PIN entry screen has this view, so null means another screen is shown.
        View pinCodeView = activity.findViewById(R.id.pincode_input);
        if (pinCodeView != null) {
            // While the splash still hides the PIN entry, the line is dropped.
            if (pinCodeView.getVisibility() == View.VISIBLE) {
                EditText pinCodeEntry = activity.findViewById(R.id.pinCodeEntry);
                pinCodeEntry.setText(line);
                pinCodeEntry.onEditorAction(EditorInfo.IME_ACTION_DONE);
            }
        } else if (line.matches("left|right|a|b|c")) {
            // The view id is looked up by name, so the typed word must match the layout id
            // exactly.
            View button = activity.findViewById(activity.getResources().getIdentifier(line, "id", activity.getPackageName()));
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        } else {
            tv.sendToRemotes(line);
        }
    }
}
