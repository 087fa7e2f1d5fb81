/*
 * Drives the PIN entry and control screens under Robolectric against a fresh TvStandIn in each
 * test. The tests cover the splash, PIN checks, key messages and sounds, host commands, the
 * channel lifecycle and failure toasts. The helpers build on one another: pinEntry aims the
 * look-up at the TV and waits out the splash, enterPin submits a PIN, nextStartedActivity waits
 * for the intent that follows, control starts ControlActivity from it, and joined waits until the
 * TV lists the remote. Network answers arrive on other threads and are posted to the paused main
 * looper, so every wait goes through until.
 */
package com.peldenia.samsungremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.samsung.multiscreen.device.Device;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    /**
     * The run title that the TV offers; the app looks for MiracleBand, as the failure test shows.
     */
    private final TvStandIn tv = new TvStandIn("MiracleBand");

    @Before
    public void startTv() throws Exception {
        // ChatDemo is a shared singleton, so the device is cleared before each test.
        ChatDemo.getInstance().setDevice(null);
        tv.start();
    }

    @After
    public void stopTv() {
        tv.shutdown();
    }

    @Test
    public void splashGivesWayToPinEntryWhichWantsSixDigits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.pincode_input).getVisibility());

        // Three seconds of looper time pass the splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pincode_input).getVisibility());

        enterPin(main, "12345");
        assertEquals("6 digits are required", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tvPinStartsControlActivityWithTheDevice() throws Exception {
        MainActivity main = pinEntry(tv);
        enterPin(main, tv.getPin());
        // The loading view shows while the look-up runs.
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading).getVisibility());

        Intent next = nextStartedActivity(main);
        assertEquals(ControlActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNotNull(ChatDemo.getInstance().getDevice());
    }

    @Test
    public void unknownPinToastsAndBringsThePinEntryBack() throws Exception {
        MainActivity main = pinEntry(tv);
        // An extra digit makes a PIN that the TV does not know.
        enterPin(main, tv.getPin() + "0");
        until(() -> "Device not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.pincode_input).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void keysReachTheHostInOrderAndPlayTheirSounds() throws Exception {
        ControlActivity control = joined(tv).get();
        // The remote joins with the user name as its name attribute.
        assertEquals(ChatDemo.getInstance().getUserName(control), tv.getRemotes().get(0).get("name"));
        // The pool is read from a private field so that its shadow can report what was played.
        SoundPool pool = ReflectionHelpers.getField(SoundPoolUtility.getInstance(), "mSoundPool");
        shadowOf(pool).clearPlayed();
        shadowOf(pool).notifyResourceLoaded(R.raw.left, true);

        press(control.findViewById(R.id.left));
        press(control.findViewById(R.id.right));
        control.findViewById(R.id.a).performClick();
        control.findViewById(R.id.b).performClick();
        control.findViewById(R.id.c).performClick();

        // Five presses give seven messages: each touch press sends one KEY message on down and one
        // on up, and each performClick sends one FUN message. A null from poll after 5 s fails the
        // comparison.
        for (String text : new String[] {"KEY:000", "KEY:001", "KEY:010", "KEY:011", "FUN:X", "FUN:Y", "FUN:Z"}) {
            assertEquals("{\"type\":\"chat\",\"text\":\"" + text + "\"}", tv.getReceived().poll(5, TimeUnit.SECONDS));
        }
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.left));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.right));
        // Three clicks, one for each performClick on a, b and c.
        assertEquals(3, shadowOf(pool).getResourcePlaybacks(R.raw.click).size());
    }

    @Test
    public void hostCommandsColourTheKeysOrToast() throws Exception {
        ControlActivity control = joined(tv).get();
        String name = ChatDemo.getInstance().getUserName(control);

        // The PLAYER map names users; this user at 2 turns both arrows yellow.
        tv.sendToRemotes("RCMD:PLAYER|{\"" + name + "\":2}");
        until(() -> background(control, R.id.right) == R.drawable.button_yellow_right);
        assertEquals(R.drawable.button_yellow_left, background(control, R.id.left));

        // A map without this user's name ends in a Message Exception toast; String.valueOf keeps a
        // missing toast from throwing.
        tv.sendToRemotes("RCMD:PLAYER|{\"someone else\":1}");
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Message Exception:"));

        tv.sendToRemotes("RCMD:FBSHARE|{}");
        until(() -> "준비중입니다.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void channelFollowsTheLifecycleAndTheTvClosingIt() throws Exception {
        ActivityController<ControlActivity> controller = joined(tv);
        // Pausing closes the channel, so the TV's remote list empties.
        controller.pause();
        until(() -> tv.getRemotes().isEmpty());
        // The sleep and idle let a late disconnect callback run; the pause alone must not finish
        // the screen.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.get().isFinishing());

        // Resuming joins again, and the TV closing the channel afterwards finishes the screen.
        controller.resume();
        until(() -> tv.getRemotes().size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        tv.closeRemotes();
        until(() -> controller.get().isFinishing());
    }

    @Test
    public void leavingWhileTheChannelIsPendingKeepsNoChannelOpen() throws Exception {
        MainActivity main = pinEntry(tv);
        enterPin(main, tv.getPin());
        ActivityController<ControlActivity> controller =
                Robolectric.buildActivity(ControlActivity.class, nextStartedActivity(main)).create().start().resume();
        // This pause comes before the channel has joined.
        controller.pause();
        // The second "Connecting..." dialog is the channel's; it closes when the connect returns.
        until(() -> ShadowDialog.getShownDialogs().size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        // Once the pending connect returns, no remote is left on the TV.
        until(() -> tv.getRemotes().isEmpty());
    }

    @Test
    public void controlScreenFailuresToastAndFinish() throws Exception {
        // Built without the PIN entry's intent and with no device set, the screen toasts and
        // finishes.
        ControlActivity orphan = Robolectric.buildActivity(ControlActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Device instance missing", ShadowToast.getTextOfLatestToast());
        assertTrue(orphan.isFinishing());
        press(orphan.findViewById(R.id.left));
        // A key press with no channel toasts instead of sending.
        assertEquals("channel is null", ShadowToast.getTextOfLatestToast());

        // This TV offers another run title, so the application look-up fails.
        TvStandIn otherTv = new TvStandIn("Another Game");
        otherTv.start();
        try {
            ControlActivity control = control(otherTv).get();
            until(control::isFinishing);
            assertEquals("Failed to Load Application: MiracleBand", ShadowToast.getTextOfLatestToast());
        } finally {
            otherTv.shutdown();
        }
    }

    @Test
    public void backFinishes() throws Exception {
        ControlActivity control = joined(tv).get();
        control.onBackPressed();
        assertTrue(control.isFinishing());
    }

    private static MainActivity pinEntry(TvStandIn tv) {
        // Set before the screen starts so that its look-up reaches this TV.
        System.setProperty(Device.LOOKUP_PROPERTY, tv.getAddress());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return main;
    }

    private static void enterPin(MainActivity main, String pin) {
        EditText pinCodeEntry = main.findViewById(R.id.pinCodeEntry);
        pinCodeEntry.setText(pin);
        pinCodeEntry.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static Intent nextStartedActivity(MainActivity main) throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the array keeps the one that
        // was found.
        until(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The control screen as the PIN entry starts it with the TV's PIN. */
    private static ActivityController<ControlActivity> control(TvStandIn tv) throws InterruptedException {
        MainActivity main = pinEntry(tv);
        enterPin(main, tv.getPin());
        return Robolectric.buildActivity(ControlActivity.class, nextStartedActivity(main)).setup();
    }

    /** The control screen once it has joined the TV's channel. */
    private static ActivityController<ControlActivity> joined(TvStandIn tv) throws InterruptedException {
        ActivityController<ControlActivity> controller = control(tv);
        // The screen counts as joined once the TV lists one remote and the connecting dialog is
        // closed.
        until(() -> tv.getRemotes().size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        return controller;
    }

    private static void press(View key) {
        // A touch down, then up, so touch listeners on the key see a full press.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static int background(ControlActivity control, int key) {
        // The drawable's source resource id, for comparison with R.drawable values.
        return shadowOf(control.findViewById(key).getBackground()).getCreatedFromResId();
    }

    /** Runs the main looper, where the network results are posted, until done. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Ten seconds in all; the assertion fails the test instead of letting it hang.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives the network threads time, and idle then runs what they posted.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
