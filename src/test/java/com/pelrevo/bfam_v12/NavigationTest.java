/*
 * Opens each of the five toolbar screens in turn and fires every menu item, checking the screen's
 * title and which activity each item starts. It then presses Back on five screens and checks which
 * activity Back starts and that the screen is finishing. The server URL points at a port whose
 * socket the test has already closed, so the requests screens send as they start fail instead of
 * reaching a backend. Both loops use LinkedHashMap, so screens and items are tried in the order
 * they are put.
 */
package com.pelrevo.bfam_v12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Every screen opens, and its toolbar menu and Back start the screen the code names. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Menu item id to the activity it is expected to start. An item naming the screen it is fired
     * from must start nothing.
     */
    static final Map<Integer, Class<? extends Activity>> MENU = new LinkedHashMap<>();
    static {
        MENU.put(R.id.action_settings, MainActivity.class);
        MENU.put(R.id.action_scanqr, ScanQR.class);
        MENU.put(R.id.action_createqr, CreateQR.class);
        MENU.put(R.id.action_managedata, ManageData.class);
        MENU.put(R.id.action_subscribe, Subscribe.class);
    }

    @Test
    public void everyScreenOpensAndNavigates() throws Exception {
        // The port is bound only to learn a free number, and the socket is closed at the end of
        // the block, before any screen opens.
        try (ServerSocket closed = new ServerSocket(0)) {
            Backend.setting("ServerURL_BFAM", "http://127.0.0.1:" + closed.getLocalPort());
        }
        Map<Class<? extends Activity>, String> titles = new LinkedHashMap<>();
        titles.put(MainActivity.class, "[BFAM]  Main");
        titles.put(ScanQR.class, "[BFAM]  Scan QR");
        titles.put(CreateQR.class, "[BFAM]  Create QR");
        titles.put(ManageData.class, "[BFAM]  Manage Data");
        titles.put(Subscribe.class, "[BFAM] Subscribe");
        for (Map.Entry<Class<? extends Activity>, String> screen : titles.entrySet()) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.getKey()).setup();
            AppCompatActivity activity = (AppCompatActivity) controller.get();
            // Runs pending main-thread work so the title is set before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen.getValue(), activity.getSupportActionBar().getTitle());
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            // Main asks for the storage permissions first (see MainActivityTest).
            while (shadowOf(activity).getNextStartedActivity() != null);
            for (Map.Entry<Integer, Class<? extends Activity>> item : MENU.entrySet()) {
                // Fires the item as if it were chosen from the menu, with no flags.
                toolbar.getMenu().performIdentifierAction(item.getKey(), 0);
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (item.getValue() == screen.getKey()) {
                    assertNull(started);
                } else {
                    assertEquals(item.getValue().getName(), started.getComponent().getClassName());
                }
            }
            // Destroyed before the next screen is built, so each screen's started intents are
            // checked in isolation.
            controller.destroy();
        }

        // Back: to Main from three screens, to Scan QR from the scan screen, Subscribe just closes.
        Map<Class<? extends Activity>, Class<? extends Activity>> back = new LinkedHashMap<>();
        back.put(CreateQR.class, MainActivity.class);
        back.put(ManageData.class, MainActivity.class);
        back.put(ScanQR.class, MainActivity.class);
        back.put(Subscribe.class, null);
        back.put(StartScan.class, ScanQR.class);
        for (Map.Entry<Class<? extends Activity>, Class<? extends Activity>> screen : back.entrySet()) {
            // Every screen gets the same extras, a Buy scan with an empty Value1, as ScanQR passes
            // to StartScan in ScanTest.
            Intent intent = new Intent().putExtra("DataType", "Buy").putExtra("Value1", "");
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screen.getKey(), intent).setup();
            Activity activity = controller.get();
            activity.onBackPressed();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The scan screen opens the scanner after its (failed) first request.
            while (started != null && "com.google.zxing.client.android.SCAN".equals(started.getAction())) {
                // Skips the scanner intents until the screen Back started, or null.
                started = shadowOf(activity).getNextStartedActivity();
            }
            // Subscribe maps to null, so Back must start nothing there.
            if (screen.getValue() == null) {
                assertNull(started);
            } else {
                assertEquals(screen.getValue().getName(), started.getComponent().getClassName());
            }
            // Whatever Back starts, every screen here must also be finishing.
            assertTrue(activity.isFinishing());
            controller.destroy();
        }
    }
}
