/*
 * Lets the user choose a scan function, enter a value and allow overlap, then starts StartScan
 * with those choices plus the user's ID, code and loaded model data as intent extras. On creation
 * it posts a LoadUserInfo request. OkHttp answers on its own thread, while a Timer task polls
 * every 500 ms until the shared volatile flag clears. The task then parses the JSON on the timer
 * thread: a "Message" key becomes a dialog, and a user-info reply fills the model lists and checks
 * the expiry date. POSTRequest turns scanned text into an AddData form and sends it through the
 * same request-and-poll path.
 */
package com.pelrevo.bfam_v12;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanQR extends AppCompatActivity {
    /**
     * Apart from NONE, each value is also an index into FunctionTypes: ADD 0 gives "Buy", REMOVE 1
     * "Sell", MOVE 2 "Move" and HISTORY 3 "Hist".
     */
    final int FUNCTION_NONE = -1;
    final int FUNCTION_ADD = 0;
    final int FUNCTION_REMOVE = 1;
    final int FUNCTION_MOVE = 2;
    final int FUNCTION_HISTORY = 3;

    /**
     * Records which request is in flight; the poller only does extra work for REQUEST_USERINFO.
     */
    final int REQUEST_NONE = 0;
    final int REQUEST_USERINFO = 100;
    final int REQUEST_HISTORY = 200;
    final int REQUEST_DAILY = 300;

    /**
     * The order must match the FUNCTION_ values, because the scan button indexes this array with
     * FunctionType.
     */
    final String[] FunctionTypes = new String[]{"Buy", "Sell", "Move", "Hist"};

    // SUBMIT/GET DATA
    final String ACCESSPAGENAME = "BFAMPage4App01.php";

    Button btnStartScan;
    EditText etValue1;
    CheckBox cbOverlap;
    RadioGroup rgFunction;

    String Value1;
    /**
     * Tracks the checkbox; when true, StartScan receives the "Overlappible" extra.
     */
    boolean CanBeOverlapped = false;

    /**
     * A single Timer lasts for the whole activity, and each request schedules a new TimerTask on
     * it.
     */
    Timer mTimer;
    TimerTask mTimerTask;
    /**
     * Volatile because the OkHttp callback thread writes these and the Timer thread reads them;
     * the response string is stored before the flag is cleared.
     */
    volatile boolean IsWaitingHttpResponse = false;
    volatile String HttpResponseString = null;

    JSONObject LoginInfo = null;
    int HttpRequestType = REQUEST_NONE;
    int FunctionType = FUNCTION_NONE;

    String UserID;
    String UserCode;

    /**
     * The raw user-info JSON, forwarded to StartScan as "UserInfoString"; it stays null if the
     * load fails or the subscription has expired.
     */
    String ModelInfoString = null;
    /**
     * Parallel lists: entry i of ModelNameList is the "ModelName" of ModelList entry i.
     */
    ArrayList<String> ModelNameList = new ArrayList<>();
    ArrayList<JSONObject> ModelList = new ArrayList<>();
    
    /**
     * Set once the expiry check fails; after that the scan button ignores taps.
     */
    boolean IsExpired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanqr);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("[BFAM]  Scan QR");

        /* UI */
        btnStartScan = findViewById(R.id.bt_startscan);
        etValue1 = findViewById(R.id.et_value1);
        cbOverlap = findViewById(R.id.cb_overlapp);
        rgFunction = findViewById(R.id.rg_function);

        // The same preferences file supplies the server URL in SendHttpRequest.
        SharedPreferences UserInfo = getSharedPreferences("UserInfo_BFAM", MODE_PRIVATE);
        UserID = UserInfo.getString("UserID_BFAM", "BFAMTester2");
        UserCode = UserInfo.getString("UserCode_BFAM", "USER_CODE_PLACEHOLDER");

        Log.d("[Start UserID]", UserID);

        rgFunction.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reset first so an unrecognised id leaves FUNCTION_NONE, which the scan button
                // rejects with a notice.
                FunctionType = FUNCTION_NONE;

                if (checkedId == R.id.rb_add) {
                    FunctionType = FUNCTION_ADD;
                }
                else if (checkedId == R.id.rb_remove) {
                    FunctionType = FUNCTION_REMOVE;
                }
                else if (checkedId == R.id.rb_move) {
                    FunctionType = FUNCTION_MOVE;
                }
                else if (checkedId == R.id.rb_history) {
                    FunctionType = FUNCTION_HISTORY;
                }
            }
        });

        cbOverlap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();

                if (checked) {
                    CanBeOverlapped = true;
                }
                else {
                    CanBeOverlapped = false;
                }
            }
        });


        btnStartScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Taps are ignored silently, because the expiry dialog was already shown when
                // expiry was detected.
                if (IsExpired) {
                    return;
                }

                if (FunctionType == FUNCTION_NONE) {
                    openSimpleAlertDialogOnUiThread("Notice", "Check your function");
                    return;
                }

                Intent startScanIntent = new Intent(ScanQR.this, StartScan.class);

                // Read on every tap, so the current text is sent; an empty field sends "".
                Value1 = etValue1.getText().toString();
                startScanIntent.putExtra("Value1", Value1);

                // FunctionType is 0 to 3 here because NONE returned above; for example, rb_move
                // gives 2, which sends "Move".
                startScanIntent.putExtra("DataType", FunctionTypes[FunctionType]);

                startScanIntent.putExtra("UserID", UserID);
                startScanIntent.putExtra("UserCode", UserCode);
                // Present only after the user-info reply has been processed and passed the expiry
                // check; a scan started earlier goes without it.
                if (ModelInfoString != null) {
                    startScanIntent.putExtra("UserInfoString", ModelInfoString);
                }

                if (CanBeOverlapped) {
                    startScanIntent.putExtra("Overlappible", true);
                }

                startActivity(startScanIntent);
            }
        });

        // setChecked does not call the click listener, so CanBeOverlapped keeps its initial false.
        cbOverlap.setChecked(false);


        // Must exist before CheckUserInfo, because SendHttpRequest schedules on this Timer.
        mTimer = new Timer();

        CheckUserInfo();
    }

    /**
     * Builds the poller: it first runs 100 ms after scheduling, then every 500 ms. While a
     * response is pending it returns at once. After that it cancels itself so the response is
     * handled in one pass, re-enables the button on the UI thread, and parses HttpResponseString.
     */
    private TimerTask CreateTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (IsWaitingHttpResponse) {
                    return;
                }

                // Cancelling the task stops only this task; the Timer can still take the next
                // request's task.
                cancel();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EnableAllButtons(true);
                    }
                });

                // Null means the request failed or CheckUserInfo's reset was not replaced; the
                // button is re-enabled and nothing else happens.
                if (HttpResponseString == null) return;

                JSONObject jsonObject = null;

                try {
                    jsonObject = new JSONObject(HttpResponseString);

                    // A "Message" key is shown for any request type and skips model and expiry
                    // handling.
                    if (jsonObject.has("Message")) {
                        HttpRequestType = REQUEST_NONE;
                        String responseMessage = jsonObject.getString("Message");
                        ShowResponseMessage(responseMessage);
                        return;
                    }

                } catch (Exception e) {
                    // A body that is not JSON is only logged, and HttpRequestType keeps its value.
                    Log.d("[??? HttpResponseString]", HttpResponseString);
                    return;
                }

                // Only user-info replies are processed further; an AddData reply without "Message"
                // produces no UI.
                if (HttpRequestType == REQUEST_USERINFO) {
                    HttpRequestType = REQUEST_NONE;

                    // Record Model Info
                    try {
                        // Assigned before parsing and reset to null if "ModelData" or any
                        // "ModelName" is missing; entries added before the failure stay in both
                        // lists.
                        LoginInfo = jsonObject;

                        JSONArray ModelJsonArray = jsonObject.getJSONArray("ModelData");

                        // The lists are appended to and never cleared here.
                        for (int i = 0; i < ModelJsonArray.length(); i++) {
                            JSONObject modelobj = ModelJsonArray.getJSONObject(i);
                            ModelList.add(modelobj);
                            ModelNameList.add(modelobj.getString("ModelName"));
                        }
                    } catch (Exception e) {
                        LoginInfo = null;
                        Log.d("[TimerTask-Model]", e.toString());
                    }

                    // Check Expiration Date
                    try {
                        JSONObject userObject = jsonObject.getJSONObject("UserInfo");

                        String DateStr = userObject.getString("E_Date");

                        // False means the parsed E_Date is not after the current time.
                        boolean notExpired = CheckExpireDate(DateStr);

                        if (!notExpired) {
                            IsExpired = true;
                            openSimpleAlertDialogOnUiThread("[Notice]", "Subscription Expired");
                            // Returning here leaves ModelInfoString null, so later scans carry no
                            // user info.
                            return;
                        }
                    } catch (Exception e) {
                        // A missing "UserInfo" or "E_Date" clears LoginInfo but still falls
                        // through and stores ModelInfoString.
                        LoginInfo = null;
                        Log.d("[TimerTask-User]", e.toString());
                    }

                    ModelInfoString = HttpResponseString;
                }
            }
        };
    }


    /**
     * May be called from the timer thread, so it goes through the UI-thread wrapper.
     */
    private void ShowResponseMessage(String responseMessage) {
        openSimpleAlertDialogOnUiThread("[Message]", responseMessage);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Each navigation item except Scan QR starts its activity and finishes this one; Scan QR
        // returns true because it is already showing.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(ScanQR.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        else if (id == R.id.action_scanqr) {
            return true;
        }
        else if (id == R.id.action_createqr) {
            Intent intent = new Intent(ScanQR.this, CreateQR.class);
            startActivity(intent);
            finish();
        }
        else if (id == R.id.action_managedata) {
            Intent intent = new Intent(ScanQR.this, ManageData.class);
            startActivity(intent);
            finish();
        }

        // This is a separate if, but the ids differ, so it acts like one more branch.
        if (id == R.id.action_subscribe) {
            Intent intent = new Intent(ScanQR.this, Subscribe.class);
            startActivity(intent);
            finish();
        }

        // Items that were not handled, and items that navigated away, fall through to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Stops any pending poller so no task touches the views after destroy.
        mTimer.cancel();
        super.onDestroy();
    }

    /**
     * The scan button is the only control toggled.
     */
    private void EnableAllButtons(boolean enable) {
        btnStartScan.setEnabled(enable);
    }

    /**
     * Splits scanned text into a prefix (sent as Value4) and key=value pairs. For example,
     * "ABC?DT=Buy&MN=X1&SN=7" gives Value4 "ABC", DataType "Buy", ModelName "X1" and SerialNo "7".
     * These are posted as an AddData request.
     */
    public void POSTRequest(String ScannedContents) {
        String DataType = null;
        String ModelName = null;
        String ModelType = null;
        String SerialNo = null;
        String Value1 = null;
        String Value2 = null;
        String Value3 = null;

        // ScannedContents ///////////////////////////////////////////////////
        int query_index = ScannedContents.indexOf("?DT=");
        // Text without "?DT=" is ignored; text starting with it gives an empty prefix.
        if (query_index < 0) return;
        String Value4Key = ScannedContents.substring(0, query_index);
        // The +1 skips '?', so parsing starts at "DT=".
        String query = ScannedContents.substring(query_index+1);

        int and_index;
        int eq_index;
        String key = null;
        String val = null;

        // Each pass takes one pair. With an '&' ahead, the pair ends before it and the rest is
        // kept; without one, the rest is the last pair and query becomes null, which ends the
        // loop.
        do {
            and_index = query.indexOf("&");
            eq_index = query.indexOf("=");
            // Any segment without '=' drops the whole request, for example "DT=Buy&junk".
            if (eq_index < 0) {
                Log.d("[POSTRequest() - 10]", "Wrong String : " + query);
                return;
            }

            if (and_index > 0) {
                // An '=' after the first '&' means the current segment has none, as in "a&b=c", so
                // the request is dropped.
                if (eq_index > and_index) {
                    Log.d("[POSTRequest() - 11]", "Wrong String : " + query);
                    return;
                }

                key = query.substring(0, eq_index);
                // Values are used as literal text, not URL-decoded; "MN=&..." gives "".
                val = query.substring(eq_index+1, and_index);

                query = query.substring(and_index+1);
            } else {
                key = query.substring(0, eq_index);
                val = query.substring(eq_index+1);

                query = null;
            }

            // If a key repeats, the last value wins; V4, V5 and unknown keys are accepted but not
            // used.
            if (key.equals("DT")) {
                DataType = val;
            }

            else if (key.equals("MN")) {
                ModelName = val;
            }

            else if (key.equals("MT")) {
                ModelType = val;
            }

            else if (key.equals("SN")) {
                SerialNo = val;
            }

            else if (key.equals("V1")) {
                Value1 = val;
            }

            else if (key.equals("V2")) {
                Value2 = val;
            }

            else if (key.equals("V3")) {
                Value3 = val;
            }

            else if (key.equals("V4")) {
                ;
            }

            else if (key.equals("V5")) {
                ;
            }
        } while (query != null);

        // PUT KEYVALUES /////////////////////////////////////////////////////
        FormBody.Builder formBuilder = new FormBody.Builder();

        try {

            if (Value4Key == null) return;

            // These four fields are always sent; the others only when the scanned text contained
            // them.
            formBuilder.add("Value4", Value4Key);
            formBuilder.add("UserID", UserID);
            formBuilder.add("UserCode", UserCode);
            formBuilder.add("RequestType", "AddData");

            if (DataType != null) {
                formBuilder.add("DataType", DataType);
            }

            if (ModelName != null) {
                formBuilder.add("ModelName", ModelName);
            }

            if (ModelType != null) {
                formBuilder.add("ModelType", ModelType);
            }

            if (SerialNo != null) {
                formBuilder.add("SerialNo", SerialNo);
            }

            if (Value1 != null) {
                formBuilder.add("Value1", Value1);
            }

            if (Value2 != null) {
                formBuilder.add("Value2", Value2);
            }

            if (Value3 != null) {
                formBuilder.add("Value3", Value3);
            }
        } catch (Exception e) {
            // Any exception while building the form drops the request without a message.
            return;
        }

        SendHttpRequest(formBuilder.build());

    }

    /**
     * Creates a client per call and POSTs to the stored server URL. It raises the waiting flag and
     * schedules a fresh poller before enqueuing, so the poller sees the request as pending until a
     * callback clears the flag.
     */
    private void SendHttpRequest(RequestBody requestBody) {
        OkHttpClient client = new OkHttpClient();
        Log.d("[HTTP]", "Sending HTTP Request ... for " + UserID);


        // The result is the stored URL with the path segments "BDS" and ACCESSPAGENAME appended.
        HttpUrl httpUrl = HttpUrl.get(getSharedPreferences("UserInfo_BFAM", MODE_PRIVATE)
                .getString("ServerURL_BFAM", "https://www.service-host.example"))
                .newBuilder()
                .addPathSegment("BDS")
                .addPathSegment(ACCESSPAGENAME)
                .build();


        Request request = new Request.Builder()
                .url(httpUrl)
                .post(requestBody)
                .build();


        // Must be true before scheduling; otherwise the first run after 100 ms could see no
        // pending request and process a stale or null string.
        IsWaitingHttpResponse = true;
        mTimerTask = CreateTimerTask();
        mTimer.schedule(mTimerTask, 100, 500);


        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on OkHttp's thread; the poller then re-enables the button, sees null and
                // stops.
                IsWaitingHttpResponse = false;

                HttpResponseString = null;

                openSimpleAlertDialogOnUiThread("[Error]", "Check Communication");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads and closes the whole body; storing it before clearing the flag
                // keeps the poller from reading the previous value.
                String responseBody = response.body().string();
                HttpResponseString = responseBody;
                IsWaitingHttpResponse = false;

                Log.d("[Response-1]", response.toString());
                Log.d("[Response-2]", responseBody);
            }
        });
    }


    /**
     * Must run on the UI thread; off-thread callers use openSimpleAlertDialogOnUiThread.
     */
    private void openSimpleAlertDialog(String title, String message) {
        new AlertDialog.Builder(ScanQR.this)
                .setTitle(title)       // 제목 설정
                .setMessage(message)        // 내용 설정
                .setPositiveButton("OK", new DialogInterface.OnClickListener() { // 확인 버튼
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();       // Alert Dialog 종료
                    }
                }).show();
    }


    private void openSimpleAlertDialogOnUiThread(String title, String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the dialog if the activity is already finishing, for example after
                // navigating away.
                if (!isFinishing()) openSimpleAlertDialog(title, message);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always restarts MainActivity and finishes this activity, so the timer is stopped
        // first.
        mTimer.cancel();
        Intent intent = new Intent(ScanQR.this, MainActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Posts a LoadUserInfo request. It sets the request type and clears the old response before
     * sending so the poller handles only this reply, and keeps the scan button disabled until the
     * poller re-enables it.
     */
    private void CheckUserInfo() {
        FormBody.Builder formBuilder = new FormBody.Builder();

        try {
            formBuilder.add("UserID", UserID);
            formBuilder.add("UserCode", UserCode);
            formBuilder.add("RequestType", "LoadUserInfo");
        } catch (Exception e) {
            return;
        }

        HttpRequestType = REQUEST_USERINFO;
        RequestBody requestBody = formBuilder.build();
        HttpResponseString = null;

        EnableAllButtons(false);

        SendHttpRequest(requestBody);
    }


    /**
     * Returns true when E_Date, parsed as "yyyy-MM-dd HH:mm:ss" in the default time zone, is after
     * now. A date that cannot be parsed also returns true, so it is treated as not expired.
     */
    private boolean CheckExpireDate(String DateStr) {

        Date todayDate = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Calendar ExpireCal = Calendar.getInstance();

        try {
            Date ExpireDate = sdf.parse(DateStr);

            ExpireCal.setTime(ExpireDate);
        } catch (Exception e) {
            Log.d("[??? Calendar Exception]", e.toString());
            return true;
        }

        Calendar TempCal = Calendar.getInstance();
        TempCal.setTime(todayDate);

        // A date equal to the current time counts as expired.
        if (ExpireCal.after(TempCal)) {
            return true;
        }

        return false;
    }
}
