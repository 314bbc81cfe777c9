package com.pelrevo.bfam_v12;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendStub;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: the backend stand-in on a free port of 127.0.0.1 with the app's ServerURL_BFAM
 * pointed at it, direct posts to it, and a bounded wait for the replies that arrive on OkHttp and
 * Timer threads.
 */
class Backend {

    final BackendStub stub;

    Backend() throws IOException {
        stub = BackendStub.start(0);
        setting("ServerURL_BFAM", "http://127.0.0.1:" + stub.port());
    }

    static void setting(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo_BFAM", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    static String setting(String key) {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("UserInfo_BFAM", Context.MODE_PRIVATE).getString(key, null);
    }

    /** Posts a form of key, value pairs the way the app does and returns the reply. */
    String post(String... keysAndValues) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.add(keysAndValues[i], keysAndValues[i + 1]);
        }
        Request request = new Request.Builder()
                .url("http://127.0.0.1:" + stub.port() + "/BDS/BFAMPage4App01.php").post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** Posts a request of the app's current user, with more key, value pairs. */
    String request(String requestType, String... more) throws IOException {
        List<String> form = new ArrayList<>(List.of("RequestType", requestType, "UserID", setting("UserID_BFAM"),
                "UserCode", setting("UserCode_BFAM")));
        form.addAll(List.of(more));
        return post(form.toArray(new String[0]));
    }

    /** Registers a user expiring monthsAhead from now (negative: expired) and makes it the app's user. */
    void user(String id, String code, String userType, int monthsAhead) throws IOException {
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.MONTH, monthsAhead);
        post("RequestType", "RegisterUser", "UserID", id, "UserCode", code, "UserGroup", "UG" + userType.substring(2),
                "UserType", userType, "EmailAddress", id + "@mail.test",
                "E_Date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(expiry.getTime()));
        setting("UserID_BFAM", id);
        setting("UserCode_BFAM", code);
    }

    void stop() {
        stub.stop();
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /** Lets pending timer ticks and replies run out, for checks that something did not happen. */
    static void settle() {
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The message of the dialog shown last, or null. */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static void waitForDialog(String text) {
        waitFor(() -> dialog() != null && dialog().contains(text));
    }
}
