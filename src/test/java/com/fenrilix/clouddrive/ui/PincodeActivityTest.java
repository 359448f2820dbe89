/*
 * Drives the pin-code screen through its activate, change, deactivate and unlock flows by tapping
 * digit keys in Robolectric. It then checks whether the screen is finishing, its result code, the
 * latest toast, and the pin stored in Settings. Each test starts signed in through TestSupport and
 * ends with TestSupport.reset, so pin settings do not carry over from one test to the next.
 */
package com.fenrilix.clouddrive.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.TestSupport;
import com.fenrilix.clouddrive.ui.component.DialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PincodeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() {
        TestSupport.logUser("anna@partnercloud.example", "Anna-2024");
    }

    @After
    public void reset() throws Exception {
        TestSupport.reset();
    }

    /**
     * Taps each digit of each string in turn, finding each key by a view tag equal to the digit's
     * int value ('7' - '0' gives tag 7). Several strings are typed one after another, as a user
     * would enter a pin and then confirm it.
     */
    private static PincodeActivity type(PincodeActivity activity, String... pins) {
        for (String pin : pins) {
            for (char digit : pin.toCharArray()) {
                activity.getWindow().getDecorView().findViewWithTag(digit - '0').performClick();
            }
        }
        return activity;
    }

    private PincodeActivity start(Intent intent) {
        return Robolectric.buildActivity(PincodeActivity.class, intent).setup().get();
    }

    private PincodeActivity start(PincodeActivity.Flow flow) {
        return start(PincodeActivity.createIntent(app, flow));
    }

    @Test
    public void theAppLocksAfterTheTimeoutAndOpensOnlyWithThePin() throws Exception {
        // Entering 1234 and then a different confirmation, 1111, must keep the screen open; the
        // third entry, 1234, matches the first and activates the pin.
        PincodeActivity activate = type(start(PincodeActivity.Flow.ACTIVATE), "1234", "1111");
        assertFalse(activate.isFinishing());
        type(activate, "1234");
        assertTrue(activate.isFinishing());
        assertTrue(Settings.getInstance().isPinActivated());

        // Any plain activity serves here: stopping it and bringing it back after the wait is what
        // should start the unlock screen, and nothing is started before that.
        ActivityController<DialogActivity> screen = Robolectric.buildActivity(DialogActivity.class,
                DialogActivity.createIntent(app, R.string._ok)).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
        screen.pause().stop();
        // Sleeps a little over three seconds while no screen is in the foreground, long enough
        // that the app is expected to lock.
        Thread.sleep(3100);
        screen.restart().start().resume();

        // The unlock screen is the activity started on resume. A wrong pin shows the wrong-pin
        // toast, and Back does not close it.
        PincodeActivity unlock = type(start(shadowOf(app).getNextStartedActivity()), "4321");
        assertEquals(app.getString(R.string.login__pincode_wrong), ShadowToast.getTextOfLatestToast());
        unlock.onBackPressed();
        assertFalse(unlock.isFinishing());
        type(unlock, "1234");
        assertTrue(unlock.isFinishing());
        assertEquals(PincodeActivity.RESULT__USER_IS_LOGGED, shadowOf(unlock).getResultCode());
    }

    @Test
    public void changeAsksTheCurrentPinAndDeactivateTurnsTheLockOff() {
        type(start(PincodeActivity.Flow.ACTIVATE), "1234", "1234");

        // A wrong current pin keeps the change flow open. With the right current pin, the new pin
        // must be typed twice before the flow finishes and stores it.
        assertFalse(type(start(PincodeActivity.Flow.CHANGE), "4321", "5678").isFinishing());
        assertTrue(type(start(PincodeActivity.Flow.CHANGE), "1234", "5678", "5678").isFinishing());
        assertEquals("5678", Settings.getInstance().getPincode());

        type(start(PincodeActivity.Flow.DEACTIVATE), "5678");
        assertFalse(Settings.getInstance().isPinActivated());
    }
}
