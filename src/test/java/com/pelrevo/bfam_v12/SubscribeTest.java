package com.pelrevo.bfam_v12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Subscribe checks the new User-ID and registers it after a purchase. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

    Backend backend;
    ActivityController<Subscribe> controller;
    Subscribe screen;

    @Before
    public void open() throws Exception {
        backend = new Backend();
        controller = Robolectric.buildActivity(Subscribe.class).setup();
        screen = controller.get();
    }

    @After
    public void stop() {
        controller.destroy();
        backend.stop();
    }

    /** Stands in for the store's product list, which billing can't give here. */
    void storeListsProducts() throws Exception {
        screen.skuDetailsBasic01 = new SkuDetails(
                "{\"productId\":\"com.pelrevo.bfam.basic01\",\"type\":\"inapp\",\"price\":\"1.00\"}");
    }

    void fill(String id, String code, String code2, String email) {
        ((EditText) screen.findViewById(R.id.et_userid)).setText(id);
        ((EditText) screen.findViewById(R.id.et_usercode)).setText(code);
        ((EditText) screen.findViewById(R.id.et_usercode2)).setText(code2);
        ((EditText) screen.findViewById(R.id.et_emailaddress)).setText(email);
    }

    Button button(int id) {
        return screen.findViewById(id);
    }

    @Test
    public void withoutTheStoreNothingIsOffered() throws Exception {
        fill("newuser1", "code-000001", "code-000001", "new@mail.test");
        button(R.id.bt_checkuserid).performClick();
        Backend.waitForDialog("No purchase enabled");
        assertTrue(button(R.id.bt_checkuserid).isEnabled());
    }

    @Test
    public void fieldRules() throws Exception {
        storeListsProducts();
        String[][] refused = {
                {"ab", "code-000001", "code-000001", "new@mail.test", "Too short User-ID"},
                {"newuser1", "code-01", "code-01", "new@mail.test", "Too short User-code. must be over 10"},
                {"newuser1", "code-000001", "code-000002", "new@mail.test", "Difference User-code"},
                {"new-user1", "code-000001", "code-000001", "new@mail.test", "Wrong character(s) in User-ID"},
                {"newuser1", "code 000001", "code 000001", "new@mail.test", "Wrong character(s) in User-code"},
                {"newuser1", "code-000001", "code-000001", "mail.test", "Wrong format for Email-address"}};
        for (String[] fields : refused) {
            fill(fields[0], fields[1], fields[2], fields[3]);
            button(R.id.bt_checkuserid).performClick();
            Backend.waitForDialog(fields[4]);
            assertTrue(button(R.id.bt_checkuserid).isEnabled());
        }
    }

    @Test
    public void purchaseRegistersTheUser() throws Exception {
        storeListsProducts();
        fill("newuser1", "code-000001", "code-000001", "new@mail.test");
        button(R.id.bt_checkuserid).performClick();
        Backend.waitForDialog("Do you want to subscribe");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> button(R.id.bt_buytype1).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, button(R.id.bt_checkuserid).getVisibility());
        assertEquals(View.VISIBLE, button(R.id.bt_buytype2).getVisibility());
        assertEquals("Usage Type #1", button(R.id.bt_buytype1).getText().toString());
        assertEquals("Usage Type #2", button(R.id.bt_buytype2).getText().toString());

        button(R.id.bt_buytype1).performClick();
        // The store would consume the purchase and answer OK.
        screen.consumeListener.onConsumeResponse(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), "token");
        Backend.waitForDialog("Registeration completed as newuser1");
        assertEquals("newuser1", Backend.setting("UserID_BFAM"));
        assertEquals("code-000001", Backend.setting("UserCode_BFAM"));
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        String user = backend.post("RequestType", "CheckUserID", "UserID", "newuser1", "UserCode", "code-000001");
        assertTrue(user, user.contains("\"UserGroup\":\"UG201\",\"UserType\":\"UT201\""));
        String expiry = new SimpleDateFormat("yyyy-MM-dd").format(nextMonth.getTime());
        assertTrue(user, user.contains("\"E_Date\":\"" + expiry));
    }
}
