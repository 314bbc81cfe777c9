/*
 * Exercises the three panels of the Manage Data screen against a BackendStub. The model panel
 * adds, updates and removes models, the quantity panel lists stock movements per model, and the
 * history panel lists one serial's records or the latest status of each serial. open() and click()
 * return only once the buttons are enabled again and the main looper has run the reply's handler,
 * so assertions right after them see the updated spinners and lists. Data the screen should load
 * is seeded beforehand with backend.request and scan(), as the stored user.
 */
package com.pelrevo.bfam_v12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

/** The Model, Quantity and History panels of Manage Data. */
@RunWith(RobolectricTestRunner.class)
public class ManageDataTest {

    /**
     * Login code shared by every user these tests register.
     */
    static final String CODE = "code-000001";

    Backend backend;
    /**
     * Each open() adds a controller. modelPanelRules opens the screen three times, and teardown
     * destroys every one of them before stopping the backend.
     */
    List<ActivityController<ManageData>> controllers = new ArrayList<>();
    ManageData screen;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
    }

    @After
    public void stop() {
        for (ActivityController<ManageData> controller : controllers) {
            controller.destroy();
        }
        backend.stop();
    }

    /** Opens Manage Data and waits until its LoadUserInfo reply has been handled. */
    void open() throws InterruptedException {
        ActivityController<ManageData> controller = Robolectric.buildActivity(ManageData.class).setup();
        controllers.add(controller);
        screen = controller.get();
        replyHandled();
    }

    /** The buttons come back first, then the reply's handler runs: give it a moment. */
    void replyHandled() throws InterruptedException {
        // bt_model being enabled is taken as the sign that the reply has come back. waitFor fails
        // the test if it stays disabled for ten seconds.
        Backend.waitFor(() -> screen.findViewById(R.id.bt_model).isEnabled());
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks and waits until the reply has been handled (the buttons come back). */
    void click(int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        replyHandled();
    }

    /**
     * Reads every adapter item as a String, in adapter order.
     */
    List<String> spinner(int id) {
        Spinner spinner = screen.findViewById(id);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add((String) spinner.getAdapter().getItem(i));
        }
        return items;
    }

    /** The texts of the TextViews of every shown row of a list, headers left out. */
    List<String> rows(int id) {
        ListView list = screen.findViewById(id);
        List<String> rows = new ArrayList<>();
        // Starts at the header count so header rows are left out. Each row view is expected to be
        // a ViewGroup whose children are all TextViews, joined with " / ", for example "Bulb-1 /
        // 10 / 2 / 1 / 11".
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            List<String> cells = new ArrayList<>();
            for (int cell = 0; cell < ((ViewGroup) row).getChildCount(); cell++) {
                cells.add(((TextView) ((ViewGroup) row).getChildAt(cell)).getText().toString());
            }
            rows.add(String.join(" / ", cells));
        }
        return rows;
    }

    /**
     * Posts a record for model Bulb-1 of type B1 as the stored user, with the date sent as I_Date
     * and the value as Value1.
     */
    void scan(String dataType, String serialNo, String date, String value1) throws Exception {
        backend.request("AddData", "DataType", dataType, "ModelName", "Bulb-1", "ModelType", "B1",
                "SerialNo", serialNo, "I_Date", date, "Value1", value1);
    }

    @Test
    public void modelPanelAddsUpdatesAndRemoves() throws Exception {
        backend.user("shop211", CODE, "UT211", 1);
        open();
        type(R.id.et_modelname1, "Bulb-1");
        type(R.id.et_modeltype1, "B1");
        type(R.id.et_stock1, "10");
        // A new model appears in both the model panel's spinner and the history panel's spinner.
        click(R.id.bt_addnew);
        assertEquals(List.of("Bulb-1"), spinner(R.id.sp_modellist1));
        assertEquals(List.of("Bulb-1"), spinner(R.id.sp_modellist2));

        // Waits until the added model's details have reached et_sno before editing it.
        Backend.waitFor(() -> text(R.id.et_sno).length() > 0);
        type(R.id.et_modeltype1, "B9");
        click(R.id.bt_update);
        Backend.waitFor(() -> text(R.id.et_modeltype1).equals("B9"));
        // The update is checked on the server: in LoadUserInfo the model's ModelType is directly
        // followed by Value1, which holds the stock of 10.
        assertTrue(backend.request("LoadUserInfo").contains("\"ModelType\":\"B9\",\"Value1\":\"10\""));

        type(R.id.et_stock1, "25");
        click(R.id.bt_update);
        assertTrue(backend.request("LoadUserInfo").contains("\"ModelType\":\"B9\",\"Value1\":\"25\""));

        // A stock of zero is accepted and stored as "0".
        type(R.id.et_stock1, "0");
        click(R.id.bt_update);
        assertTrue(backend.request("LoadUserInfo").contains("\"ModelType\":\"B9\",\"Value1\":\"0\""));

        type(R.id.et_modelname1, "Bulb-2");
        type(R.id.et_modeltype1, "B2");
        click(R.id.bt_addnew);
        assertEquals(List.of("Bulb-1", "Bulb-2"), spinner(R.id.sp_modellist1));
        // The history panel's spinner does not change which model Update compares with.
        ((Spinner) screen.findViewById(R.id.sp_modellist2)).setSelection(1);
        Backend.waitFor(() -> text(R.id.et_modelname2).equals("Bulb-2"));
        type(R.id.et_stock1, "5");
        click(R.id.bt_update);
        // Even with Bulb-2 chosen in the history spinner, the stock of 5 lands on the record whose
        // type is B9, which is Bulb-1.
        assertTrue(backend.request("LoadUserInfo").contains("\"ModelType\":\"B9\",\"Value1\":\"5\""));

        ((Spinner) screen.findViewById(R.id.sp_modellist1)).setSelection(1);
        Backend.waitFor(() -> text(R.id.et_modelname1).equals("Bulb-2"));
        // Removing Bulb-2 leaves Bulb-1, which the panel then selects; removing that empties the
        // spinner.
        click(R.id.bt_remove);
        assertEquals(List.of("Bulb-1"), spinner(R.id.sp_modellist1));
        Backend.waitFor(() -> text(R.id.et_modelname1).equals("Bulb-1"));
        click(R.id.bt_remove);
        assertEquals(List.of(), spinner(R.id.sp_modellist1));
    }

    @Test
    public void modelPanelRules() throws Exception {
        // This ID is stored without being registered.
        Backend.setting("UserID_BFAM", "BFAMTester7");
        open();
        for (int button : new int[] {R.id.bt_addnew, R.id.bt_remove}) {
            // Counting shown dialogs proves that each click opens a new dialog, rather than the
            // assertion reading one left from before.
            int shown = ShadowDialog.getShownDialogs().size();
            click(button);
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
            assertEquals("Prohibited to TESTER.", Backend.dialog());
        }

        // A UT201 user already holding one model is refused a second.
        backend.user("shop201", CODE, "UT201", 1);
        backend.request("AddModel", "ModelName", "Bulb-1", "ModelType", "B1");
        open();
        type(R.id.et_modelname1, "Bulb-2");
        click(R.id.bt_addnew);
        assertEquals("Model number limit reached", Backend.dialog());

        backend.user("shop211", CODE, "UT211", 1);
        backend.request("AddModel", "ModelName", "Bulb-1", "ModelType", "B1");
        open();
        // Each pair is a name and the dialog text its Add is refused with. The last uses the name
        // already added above.
        String[][] refused = {{" ab ", "Model-name is too short"}, {"Bulb 2", "Must be alpha-numeric"},
                {"Bulb-1", "Same to existing Model-name"}};
        for (String[] name : refused) {
            type(R.id.et_modelname1, name[0]);
            click(R.id.bt_addnew);
            assertEquals(name[1], Backend.dialog());
        }
        // After all three refusals the user still has exactly one model.
        assertTrue(backend.request("LoadUserInfo").contains("\"ModelNumber\":1"));
    }

    @Test
    public void quantityPanelShowsStockMovements() throws Exception {
        backend.user("shop211", CODE, "UT211", 1);
        // Bulb-1 starts with a stock of 10 in Value1, and the three records are dated now.
        backend.request("AddModel", "ModelName", "Bulb-1", "ModelType", "B1", "Value1", "10");
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        scan("Buy", "7", now, "");
        scan("Buy", "8", now, "");
        scan("Sell", "7", now, "");
        open();
        click(R.id.bt_quantity);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_quantity).getVisibility());
        // Worked row: stock 10, two Buy records, one Sell record, shown total 10 + 2 - 1 = 11.
        assertEquals(List.of("Bulb-1 / 10 / 2 / 1 / 11"), rows(R.id.listview_quantity));
    }

    @Test
    public void historyPanelShowsHistoryAndStatus() throws Exception {
        backend.user("shop211", CODE, "UT211", 1);
        backend.request("AddModel", "ModelName", "Bulb-1", "ModelType", "B1");
        // Fixed dates set the order of the rows. Value1 is what shows in the third column of the
        // history rows.
        scan("Buy", "7", "2026-12-01 09:00:00", "shelf-3");
        scan("Buy", "8", "2026-12-01 09:05:00", "");
        scan("Sell", "7", "2026-12-02 10:00:00", "shop");
        open();
        click(R.id.bt_history);
        Backend.waitFor(() -> text(R.id.et_modelname2).equals("Bulb-1"));
        type(R.id.et_serialno2, "7");
        click(R.id.bt_showhistory);
        // Only the two records of serial 7 are shown, oldest first, with their Value1.
        assertEquals(List.of("7 / 2026-12-01 09:00:00 / shelf-3", "7 / 2026-12-02 10:00:00 / shop"),
                rows(R.id.listview_history));

        click(R.id.bt_lateststatus);
        // Latest status gives one row per serial with its last DataType: 8 is still Buy and 7
        // became Sell. The rows are ordered by date.
        assertEquals(List.of("8 / 2026-12-01 09:05:00 / Buy", "7 / 2026-12-02 10:00:00 / Sell"),
                rows(R.id.listview_history));

        // A serial with a letter is refused before anything is listed.
        type(R.id.et_serialno2, "x7");
        click(R.id.bt_showhistory);
        assertEquals("Serial No must be a NUMBER.", Backend.dialog());
    }
}
