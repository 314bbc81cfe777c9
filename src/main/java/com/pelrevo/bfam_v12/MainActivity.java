/*
 * Shows the main screen, where a user ID and code are edited and saved to shared preferences, and
 * at start posts those credentials to the server to load user and model data. SendHttpRequest
 * enqueues an OkHttp call and schedules a timer task that polls every 500 ms. The callback thread
 * stores the body in HttpResponseString and clears IsWaitingHttpResponse; the task then cancels
 * itself, re-enables the button and handles the body according to HttpRequestType. These volatile
 * fields link the network thread, the timer thread and the UI thread. The toolbar menu opens other
 * screens and closes this one.
 */
package com.pelrevo.bfam_v12;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

public class MainActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and cancelled in onBackPressed and onDestroy. Each request
     * schedules a fresh task on it.
     */
    Timer mTimer;
    TimerTask mTimerTask;

    String UserCode, UserID;

    private EditText etUserID, etUserCode;

    private Button btnSetUserInfo;

    /**
     * Tags which request the timer task is waiting on. Only REQUEST_USERINFO gets its own handling
     * there.
     */
    final int REQUEST_NONE = 0;
    final int REQUEST_USERINFO = 100;
    final int REQUEST_HISTORY = 200;
    final int REQUEST_DAILY = 300;

    final String ACCESSPAGENAME = "BFAMPage4App01.php";
    private JSONObject LoginInfo = null;

    /**
     * Written by the OkHttp callback thread and read by the timer thread, hence volatile.
     */
    volatile boolean IsWaitingHttpResponse = false;
    volatile String HttpResponseString = null;
    int HttpRequestType = REQUEST_NONE;

    String ModelInfoString = null;
    /**
     * Filled in step from the server's ModelData array, so index i of ModelNameList is the
     * ModelName of ModelList index i.
     */
    ArrayList<String> ModelNameList = new ArrayList<String>();
    ArrayList<JSONObject> ModelList = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("[BFAM]  Main");

        btnSetUserInfo = findViewById(R.id.bt_setuserinfo);
        etUserID = findViewById(R.id.et_userid);
        etUserCode = findViewById(R.id.et_usercode);

        // This is the same preferences file SendHttpRequest reads the server URL from. The
        // defaults apply until the button has saved values.
        SharedPreferences sappUserID = getSharedPreferences("UserInfo_BFAM", Context.MODE_PRIVATE);
        UserID = sappUserID.getString("UserID_BFAM", "BFAMTester2");
        UserCode = sappUserID.getString("UserCode_BFAM", "YOUR_USER_CODE");

        etUserID.setText(UserID);
        etUserCode.setText(UserCode);

        btnSetUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String UserID, UserCode;
                UserID = etUserID.getText().toString();
                // Empty fields are ignored silently, with no dialog.
                if (UserID.length() < 1) {
                    return;
                }
                UserCode = etUserCode.getText().toString();
                if (UserCode.length() < 1) {
                    return;
                }
                // The class allows letters plus the ASCII range '!' to '9', which covers
                // punctuation such as '-' or '#' and the digits. So "user-01" passes, while a
                // space or any non-ASCII letter fails.
                if (!UserID.matches("[A-Za-z!-9]+")) {
                    openSimpleAlertDialogOnUiThread("[Error]", "Wrong characters in User-ID");
                    return;
                }
                // Works like the ID check, but the range '@' to 'Z' also admits '@'; for example
                // "a@B9" passes.
                if (!UserCode.matches("[@-Za-z!-9]+")) {
                    openSimpleAlertDialogOnUiThread("[Error]", "Wrong characters in User-Code");
                    return;
                }
                // commit writes synchronously. The onClick locals shadow the UserID and UserCode
                // fields, which stay unchanged, so saved values are read back only on the next
                // onCreate.
                SharedPreferences.Editor edit= sappUserID.edit();
                edit.putString("UserID_BFAM", UserID);
                edit.putString("UserCode_BFAM", UserCode);
                edit.commit();
            }
        });

        // The permission request is asynchronous; the login request below is sent without waiting
        // for the answer.
        checkVerify();
        mTimer = new Timer();

        // The sample string contains non-ASCII characters outside the allowed class, so this logs
        // the failed tag.
        String testString = "aaa-엄마";
        if (!testString.matches("[A-Za-z!-9]+")) {
            Log.d("[Test.Matches() - failed]", testString);
        } else {
            Log.d("[Test.Matches() - passed]", testString);
        }

        // This must run after mTimer exists, because SendHttpRequest schedules on it.
        CheckUserInfo();
    }

    //============== BEGIN : Simple Message Function ================
    private void ShowResponseMessage(String Message) {
        // It goes through the UI-thread helper because it is called from the timer thread.
        openSimpleAlertDialogOnUiThread("[Message]", Message);
    }
    //=============== END : Simple Message Function =================

    //============== BEGIN : Timer Task Handling ================
    private TimerTask CreateTimerTask() {
        // Each tick, starting 100 ms after scheduling, checks the flag. While a response is
        // pending the tick does nothing.
        return new TimerTask() {
            @Override
            public void run() {
                JSONObject serverResponse = null;
                if (IsWaitingHttpResponse == false) {
                    // Only this task is cancelled, so the Timer stays usable, and the next request
                    // needs a new task from CreateTimerTask.
                    cancel();
                    // Enabling views must happen on the UI thread, not on the timer thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EnableAllButtons(true);
                        }
                    });
                    // A null body means the call failed, so the buttons come back but nothing is
                    // shown.
                    if (HttpResponseString == null) {
                        return;
                    }
                    try {
                        serverResponse = new JSONObject(HttpResponseString);
                        // Any reply with a Message key is shown as a notice and ends handling,
                        // whatever the request type.
                        if (serverResponse.has("Message")) {
                            ShowResponseMessage(serverResponse.getString("Message"));
                            return;
                        }
                    } catch (Exception e) {
                        // If the body is not JSON, serverResponse stays null, so the login branch
                        // below fails at getJSONArray, clears LoginInfo and returns.
                        Log.d("[??? HttpResponseString]", HttpResponseString);
                    }

                    if (HttpRequestType == REQUEST_USERINFO) {
                        // The type is reset first, so a later tick or request does not repeat this
                        // handling.
                        HttpRequestType = REQUEST_NONE;
                        try {
                            LoginInfo = serverResponse;
                            JSONArray modelObjectList = LoginInfo.getJSONArray("ModelData");
                            for (int i = 0; i < modelObjectList.length(); i++) {
                                JSONObject jsonModelObject = modelObjectList.getJSONObject(i);
                                ModelList.add(jsonModelObject);
                                ModelNameList.add(jsonModelObject.getString("ModelName"));
                            }
                            // E_Date is parsed as "yyyy-MM-dd HH:mm:ss"; CheckExpireDate decides
                            // what happens with values it cannot parse.
                            String expiredate = LoginInfo.getJSONObject("UserInfo").getString("E_Date");
                            if (CheckExpireDate(expiredate) == false) {
                                // The model lists are already filled by now; only ModelInfoString
                                // is left unset.
                                openSimpleAlertDialogOnUiThread("[Notice]", "Subscription Expired");
                                return;
                            }
                            if (!ModelNameList.isEmpty()) Log.d("[LoginInfo0]", ModelNameList.get(0));
                        } catch (Exception e) {
                            // Any missing key or wrong type in the reply lands here. Models added
                            // before the failure stay in the lists.
                            LoginInfo = null;
                            Log.d("[TimerTask-Login]", e.toString());
                            return;
                        }
                        // Reached only when parsing succeeded and the subscription has not
                        // expired.
                        ModelInfoString = HttpResponseString;
                    }
                }
            }
        };
    }
    //================ END : Timer Task Handling =================

    //============== BEGIN : Simple Alert Handling ================
    private void openSimpleAlertDialog(String Title, String Text) {
        // Must run on the UI thread; callers on other threads use openSimpleAlertDialogOnUiThread.
        AlertDialog.Builder altDlgBuilder = new AlertDialog.Builder(MainActivity.this);
        altDlgBuilder.setTitle(Title);
        altDlgBuilder.setMessage(Text);
        altDlgBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        altDlgBuilder.show();
    }
    private void openSimpleAlertDialogOnUiThread(String Title, String Text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openSimpleAlertDialog(Title, Text);
            }
        });
    }
    //================ END : Simple Alert Handling =================

    //============== BEGIN : Tool bar ================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.action_scanqr) {
            // Each navigation starts the target screen and finishes this one, so going back from
            // the target does not return here.
            Intent nGoScanQR = new Intent(this, ScanQR.class);
            startActivity(nGoScanQR);
            finish();
        } else if (id == R.id.action_createqr) {
            Intent nGoCreateQR = new Intent(this, CreateQR.class);
            startActivity(nGoCreateQR);
            finish();
        } else if (id == R.id.action_managedata) {
            Intent nGoManageData = new Intent(this, ManageData.class);
            startActivity(nGoManageData);
            finish();
        }

        if(id == R.id.action_subscribe) {
            Intent nGoSubscribe = new Intent(this, Subscribe.class);
            startActivity(nGoSubscribe);
            finish();
        }

        // Navigation items still reach the superclass call after finish.
        return super.onOptionsItemSelected(item);
    }
    //================ END : Tool bar =================

    //============= BEGIN : Permission Verification ===============
    public void checkVerify() {
        // If either storage permission is missing, both are requested together with request code
        // 1.
        int permssionCheck01 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permssionCheck02 = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

        if(permssionCheck01 != PackageManager.PERMISSION_GRANTED
                || permssionCheck02 != PackageManager.PERMISSION_GRANTED) {
            shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 1);
        }
    }
    //============= END : Permission Verification ===============

    //============= BEGIN : HTTP Requests ===============
    private void EnableAllButtons(boolean flag) {
        btnSetUserInfo.setEnabled(flag);
    }

    private void SendHttpRequest(RequestBody formBody) {
        // A new client is built for each request.
        OkHttpClient client = new OkHttpClient();
        Log.d("[HTTP]", "Sending HTTP Request ...");
        // The request goes to the stored ServerURL_BFAM base with the segments BDS and
        // BFAMPage4App01.php appended. The built-in default base is used when none is saved.
        HttpUrl.Builder urlBuilder = HttpUrl.get(getSharedPreferences("UserInfo_BFAM", Context.MODE_PRIVATE)
                .getString("ServerURL_BFAM", "https://www.app-backend.example")).newBuilder()
                .addPathSegment("BDS")
                .addPathSegment(ACCESSPAGENAME);

        Request request = new Request.Builder().url(urlBuilder.build()).post(formBody).build();

        // The flag is set before scheduling so the first tick, 100 ms later, sees a pending
        // request rather than a finished one.
        IsWaitingHttpResponse = true;
        mTimerTask = CreateTimerTask();
        mTimer.schedule(mTimerTask, 100, 500);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                IsWaitingHttpResponse = false;
                // With no body stored, the timer task only re-enables the buttons.
                HttpResponseString = null;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String token = response.body().string();
                // The body is stored before the flag is cleared, so a task that sees false also
                // sees this body.
                HttpResponseString = token;
                IsWaitingHttpResponse = false;
                Log.d("[Response-1]", response.toString());
                Log.d("[Response-2]", token);
            }
        });
    }

    private void CheckUserInfo() {
        RequestBody formBody;

        {
            FormBody.Builder formBuilder = new FormBody.Builder();
            try {
                formBuilder.add("UserID", UserID);
                formBuilder.add("UserCode", UserCode);
                formBuilder.add("RequestType", "LoadUserInfo");
            } catch (Exception e) {
                return;
            }
            // Set before sending so the timer task parses the reply as login data.
            HttpRequestType = REQUEST_USERINFO;
            formBody = formBuilder.build();
        }
        // Cleared so that a body left from an earlier request cannot be handled as this one's
        // reply.
        HttpResponseString = null;
        // The button stays disabled until the timer task sees the response or the failure.
        EnableAllButtons(false);
        SendHttpRequest(formBody);
    }

    private void TestJSON() {
        RequestBody formBody;

        {
            FormBody.Builder formBuilder = new FormBody.Builder();
            // The JSON text is sent as one form field next to the credentials.
            JSONObject jsonObject = new JSONObject();
            ArrayList<String> jsonList = new ArrayList<>();

            jsonList.add("Model#1");
            jsonList.add("Model#2");
            jsonList.add("Model#3");
            try {
                jsonObject.put("JSONList", jsonList);
            } catch (Exception e) {
                return;
            }
            Log.d("[Array Test String]", jsonList.toString());
            String jsonString = jsonObject.toString();
            Log.d("[JSON Test String]", jsonString);
            try {
                formBuilder.add("UserID", UserID);
                formBuilder.add("UserCode", UserCode);
                formBuilder.add("RequestType", "JSONTest");
                formBuilder.add("JSONList", jsonString);
            } catch (Exception e) {
                return;
            }
            // With REQUEST_NONE the task only re-enables the buttons and shows a Message reply if
            // there is one.
            HttpRequestType = REQUEST_NONE;
            formBody = formBuilder.build();
        }
        HttpResponseString = null;
        EnableAllButtons(false);
        SendHttpRequest(formBody);
    }
    //================ END : HTTP Requests ===============

    //============= BEGIN : Program Exit ==============
    @Override
    public void onBackPressed() {
        // Polling is stopped first. finishAffinity then closes every activity of this task before
        // the process exits.
        mTimer.cancel();
        finishAffinity();
        System.runFinalization();
        System.exit(0);
    }

    @Override
    protected void onDestroy() {
        // Discards any scheduled task so that none runs against a destroyed activity.
        mTimer.cancel();
        super.onDestroy();
    }
    //=============== END : Program Exit ===============

    //================ BEGIN : Get Date String ===============
    private String GetDateString() {
        // Formats the current local time with 24-hour hours, in the same pattern CheckExpireDate
        // parses.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(Calendar.getInstance().getTime());
    }
    //================= END : Get Date String ================

    //================ BEGIN : Check Expire Date ===============
    private boolean CheckExpireDate(String ExpireDateString) {
        // Returns true while the subscription is still valid.
        Date NowDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar ExpireDate = Calendar.getInstance();
        // A string that is null or cannot be parsed counts as not expired, so the login goes on.
        try {
            ExpireDate.setTime(dateFormat.parse(ExpireDateString));
        } catch (Exception e) {
            Log.d("[??? Calendar Exception]", e.toString());
            return true;
        }
        Calendar Now = Calendar.getInstance();
        Now.setTime(new Date());

        // The comparison is strict: an expiry equal to now, to the millisecond, counts as expired.
        if (ExpireDate.after(Now)) {
            return true;
        }
        return false;
    }
    //================= END : Check Expire Date ================

}
