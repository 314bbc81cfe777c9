/*
 * Checks MainActivity against a fresh BackendStub per test. At start it requests permissions and
 * checks the stored login with the server; its set button writes the typed ID and code to the
 * UserInfo_BFAM preferences only when the ID passes the screen's character check. Each test seeds
 * the login through Backend.user or Backend.setting before open(), because the screen reads it as
 * it is created, and then waits for the resulting dialog or field.
 */
package com.pelrevo.bfam_v12;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Main screen saves the user's ID and code and checks the subscription at start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Backend backend;
    ActivityController<MainActivity> controller;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
    }

    @After
    public void stop() {
        // Null when a test fails before open(), for example if registering the user throws. The
        // guard lets the backend still be stopped.
        if (controller != null) {
            controller.destroy();
        }
        backend.stop();
    }

    MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @Test
    public void asksPermissionsAndSavesUserIdAndCode() throws Exception {
        backend.user("maker01", "code-000001", "UT201", 1);
        MainActivity main = open();
        // The first activity the screen starts is the system permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(main).getNextStartedActivity().getAction());
        ((EditText) main.findViewById(R.id.et_userid)).setText("maker02");
        ((EditText) main.findViewById(R.id.et_usercode)).setText("code@00002");
        // The typed values are stored as they are, including the '@' in the code.
        main.findViewById(R.id.bt_setuserinfo).performClick();
        assertEquals("maker02", Backend.setting("UserID_BFAM"));
        assertEquals("code@00002", Backend.setting("UserCode_BFAM"));
    }

    @Test
    public void userWithoutModelsKeepsTheLogin() throws Exception {
        backend.user("maker01", "code-000001", "UT201", 1);
        MainActivity main = open();
        // The user has no models. The test only needs ModelInfoString to be set once the reply is
        // handled; waitFor fails after ten seconds otherwise.
        Backend.waitFor(() -> main.ModelInfoString != null);
    }

    @Test
    public void wrongCharacterGivesErrorAndStoresNothing() throws Exception {
        backend.user("maker01", "code-000001", "UT201", 1);
        MainActivity main = open();
        ((EditText) main.findViewById(R.id.et_userid)).setText("maker 02");
        // The space in the ID makes the screen show an error, and the stored ID stays the
        // registered one.
        main.findViewById(R.id.bt_setuserinfo).performClick();
        Backend.waitForDialog("Wrong characters in User-ID");
        assertEquals("maker01", Backend.setting("UserID_BFAM"));
    }

    @Test
    public void expiredSubscriptionIsShown() throws Exception {
        // monthsAhead of -1 puts the expiry one month in the past.
        backend.user("maker01", "code-000001", "UT201", -1);
        open();
        Backend.waitForDialog("Subscription Expired");
    }

    @Test
    public void unknownUserGetsServerMessage() throws Exception {
        // The ID is stored without being registered, so the server's refusal text is what the
        // dialog shows.
        Backend.setting("UserID_BFAM", "nobody");
        Backend.setting("UserCode_BFAM", "code-000001");
        open();
        Backend.waitForDialog("Unknown User-ID or wrong User-code");
    }
}
