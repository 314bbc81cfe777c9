/*
 * Covers the scan path. ScanQR checks the login with the server and then starts StartScan with the
 * chosen function; StartScan keeps opening zxing's scanner and posts each code read. Robolectric
 * does not run the scanner, so waitForScanner picks the SCAN intent out of StartScan's
 * started-for-result activities, and scan() hands a result back for it as if a code had been read.
 * StartScan is built from the very intent ScanQR started, so it gets the extras ScanQR set.
 * Outcomes are checked on the server through LoadHistory and the DailyCount field of LoadUserInfo.
 */
package com.pelrevo.bfam_v12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Scan QR starts the scan screen, which records each scanned code. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    static final String CODE = "code-000001";
    /**
     * A label of model Lamp-A, type LA1; each test appends the serial number.
     */
    static final String LABEL = "http://labels.test/p?RM=0&MN=Lamp-A&MT=LA1&SN=";

    Backend backend;
    List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /**
     * The scanner intent seen last. receiveResult must be given the same intent object the screen
     * started for a result.
     */
    Intent scanner;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
    }

    @After
    public void stop() {
        for (ActivityController<? extends Activity> controller : controllers) {
            controller.destroy();
        }
        backend.stop();
    }

    ScanQR openScanQR() {
        ActivityController<ScanQR> controller = Robolectric.buildActivity(ScanQR.class).setup();
        controllers.add(controller);
        ScanQR screen = controller.get();
        // The start button being enabled is taken as the sign that the login check has been
        // answered.
        Backend.waitFor(() -> screen.findViewById(R.id.bt_startscan).isEnabled());
        return screen;
    }

    /** Starts the scan screen through Scan QR and waits for its scanner to open. */
    StartScan openStartScan(boolean overlap) {
        ScanQR scanQR = openScanQR();
        while (shadowOf(scanQR).getNextStartedActivityForResult() != null);
        // rb_add chooses Buy, as the recorded DataType in scanRecordsDataAndRefusesRepeats shows.
        scanQR.findViewById(R.id.rb_add).performClick();
        if (overlap) {
            // With overlap on, a serial already scanned is recorded again.
            scanQR.findViewById(R.id.cb_overlapp).performClick();
        }
        scanQR.findViewById(R.id.bt_startscan).performClick();
        // Built from the intent ScanQR started, so its extras reach StartScan unchanged.
        ActivityController<StartScan> controller =
                Robolectric.buildActivity(StartScan.class, shadowOf(scanQR).getNextStartedActivity()).setup();
        controllers.add(controller);
        StartScan screen = controller.get();
        waitForScanner(screen);
        return screen;
    }

    /** Hands the scanner's result to the scan screen, as the host does when a code is read. */
    void scan(StartScan screen, String text) {
        // The code text travels as SCAN_RESULT with RESULT_OK.
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    /** Waits until the scan screen opens zxing's scanner. */
    void waitForScanner(StartScan screen) {
        Backend.waitFor(() -> {
            // Takes one started intent per poll. It returns true only when that intent is a SCAN
            // intent, which it saves, so earlier entries of other kinds are consumed and skipped.
            ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
            if (started != null && "com.google.zxing.client.android.SCAN".equals(started.intent.getAction())) {
                scanner = started.intent;
            }
            return started != null && started.intent == scanner;
        });
    }

    void user(String id, String userType) throws Exception {
        backend.user(id, CODE, userType, 1);
        // Every user gets model Lamp-A so that LABEL codes name an existing model.
        backend.request("AddModel", "ModelName", "Lamp-A", "ModelType", "LA1");
    }

    String dailyCount() throws Exception {
        String info = backend.request("LoadUserInfo");
        // Worked example: from ...,"DailyCount":3,... the substring starts at "DailyCount";
        // splitting on ':' or ',' gives the key and then "3", which is returned.
        return info.substring(info.indexOf("\"DailyCount\":")).split("[:,]")[1];
    }

    @Test
    public void scanQRStartsTheScanScreenWithTheChosenFunction() throws Exception {
        user("scan211", "UT211");
        ScanQR screen = openScanQR();
        // With no function chosen, a dialog is shown and nothing is started.
        screen.findViewById(R.id.bt_startscan).performClick();
        assertEquals("Check your function", Backend.dialog());
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.findViewById(R.id.rb_remove).performClick();
        ((EditText) screen.findViewById(R.id.et_value1)).setText("shelf-9");
        // Remove sends Sell, and Value1 and the stored login go along as extras.
        screen.findViewById(R.id.bt_startscan).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(StartScan.class.getName(), started.getComponent().getClassName());
        assertEquals("Sell", started.getStringExtra("DataType"));
        assertEquals("shelf-9", started.getStringExtra("Value1"));
        assertEquals("scan211", started.getStringExtra("UserID"));
        assertEquals(CODE, started.getStringExtra("UserCode"));
    }

    @Test
    public void postRequestSendsForTheUserAndDropsMalformedCodes() throws Exception {
        user("scan211", "UT211");
        ScanQR screen = openScanQR();
        // The first code has no '?', and the second has SN with no value; only the third, which
        // carries DT=Buy, is recorded.
        screen.POSTRequest("http://labels.test/p&MN=Lamp-A&SN=171");
        screen.POSTRequest("http://labels.test/p?DT=Buy&MN=Lamp-A&SN");
        screen.POSTRequest("http://labels.test/p?DT=Buy&MN=Lamp-A&MT=LA1&SN=170");
        // Lets any replies arrive, so the null dialog check means no dialog came at all.
        Backend.settle();
        assertNull(Backend.dialog());
        assertTrue(backend.request("LoadHistory", "ModelName", "Lamp-A", "SerialNo", "170").contains("\"DataType\":\"Buy\""));
    }

    @Test
    public void failureAfterLeavingShowsNoDialog() throws Exception {
        // The server takes the request and drops it only once the screen is left.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The socket accepts connections but never answers. It is closed only when the block
            // ends, after Back has been pressed.
            Backend.setting("ServerURL_BFAM", "http://127.0.0.1:" + silent.getLocalPort());
            ActivityController<ScanQR> controller = Robolectric.buildActivity(ScanQR.class).setup();
            controllers.add(controller);
            controller.get().onBackPressed();
        }
        // Gives the failed request time to call back while the screen is gone.
        Backend.settle();
        assertNull(Backend.dialog());
    }

    @Test
    public void expiredSubscriptionBlocksStartScan() throws Exception {
        // With the subscription expired, choosing Buy and pressing Start starts nothing.
        backend.user("scan211", CODE, "UT211", -1);
        ScanQR screen = openScanQR();
        Backend.waitForDialog("Subscription Expired");
        screen.findViewById(R.id.rb_add).performClick();
        screen.findViewById(R.id.bt_startscan).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void scanRecordsDataAndRefusesRepeats() throws Exception {
        user("scan211", "UT211");
        StartScan screen = openStartScan(false);
        // The first scan of 150 is recorded as Buy, and the screen opens the scanner again.
        scan(screen, LABEL + "150");
        waitForScanner(screen);
        String history = backend.request("LoadHistory", "ModelName", "Lamp-A", "SerialNo", "150");
        assertTrue(history, history.contains("\"SerialNo\":\"150\"") && history.contains("\"DataType\":\"Buy\""));

        // A repeat of 150 and a code for model Other are both left uncounted, so DailyCount stays
        // 1.
        scan(screen, LABEL + "150");
        scan(screen, "http://labels.test/p?RM=0&MN=Other&MT=X&SN=151");
        Backend.settle();
        assertEquals("1", dailyCount());

        // Same user as before: with overlap on, serial 150 is recorded twice more, so 1 + 2 = 3.
        StartScan overlapping = openStartScan(true);
        scan(overlapping, LABEL + "150");
        waitForScanner(overlapping);
        scan(overlapping, LABEL + "150");
        waitForScanner(overlapping);
        assertEquals("3", dailyCount());
    }

    @Test
    public void scanSendsEveryValueAndDropsCodesWithoutQuery() throws Exception {
        user("scan211", "UT211");
        StartScan screen = openStartScan(false);
        // Extra query fields V4 and V5 are stored as Value4 and Value5.
        scan(screen, LABEL + "160&V4=red&V5=blue");
        waitForScanner(screen);
        String history = backend.request("LoadHistory", "ModelName", "Lamp-A", "SerialNo", "160");
        assertTrue(history, history.contains("\"Value4\":\"red\",\"Value5\":\"blue\""));

        // A code with no '?' is dropped, and the count stays 1.
        scan(screen, "http://labels.test/p&MN=Lamp-A&SN=161");
        Backend.settle();
        assertEquals("1", dailyCount());
    }

    @Test
    public void dailyLimitStopsScanning() throws Exception {
        user("scan201", "UT201");
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // A UT201 user gets 100 records dated now. The next scan shows the limit dialog, and the
        // count stays at 100.
        for (int i = 0; i < 100; i++) {
            backend.request("AddData", "DataType", "Buy", "ModelName", "Lamp-A", "SerialNo", "" + i, "I_Date", now);
        }
        StartScan screen = openStartScan(false);
        scan(screen, LABEL + "150");
        Backend.waitForDialog("Daily scan limit reached");
        Backend.settle();
        assertEquals("100", dailyCount());
    }
}
