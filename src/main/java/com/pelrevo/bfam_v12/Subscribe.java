/*
 * Runs a subscription screen that checks a chosen user ID and code with a server, sells one of two
 * in-app products through Google Play Billing, and then registers the paid subscription with the
 * server. Pressing the check button posts a CheckUserID form, and a timer task polls shared fields
 * until the OkHttp callback stores the reply. It then shows a dialog whose OK button reveals the
 * two buy buttons. A buy button launches the billing flow, each completed purchase is consumed,
 * and the consume callback posts a RegisterUser form with an expiry one month past the current or
 * remaining period. The same polling task handles that reply by saving the returned ID and code in
 * shared preferences, and fields such as newUserID, UserType, ExpireDate and BillingType carry
 * state between these asynchronous steps.
 */
package com.pelrevo.bfam_v12;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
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

import org.json.JSONObject;

public class Subscribe extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * The three new* fields hold the trimmed, validated input from the last check press; the
     * consume callback reads them again to build the registration form and the pending preference
     * entries.
     */
    String newUserID;
    String newUserCode;
    String newEmailAddress;
    String UserID;
    String UserCode;
    /**
     * Filled from the server's UserInfo reply and used to pick the buy-button labels; null means
     * the reply had no usable UserInfo or UserType.
     */
    String UserType;
    Button btnCheckUserID;
    Button btnBuyType1;
    Button btnBuyType2;
    EditText etUserID;
    EditText etUserCode1;
    EditText etUserCode2;
    EditText etEmailAddress;
    Context mContext;

    /**
     * Both stay null until the SKU query in the billing setup callback returns; the check button
     * refuses to go on while skuDetailsBasic01 is null.
     */
    SkuDetails skuDetailsBasic01 = null;
    SkuDetails skuDetailsBasic02 = null;
    String skuIDBasic01 = "com.pelrevo.bfam.basic01";
    String skuIDBasic02 = "com.pelrevo.bfam.basic02";


    /**
     * The REQUEST values go into HttpRequestType so the polling task knows which reply it is
     * handling; the SUBSCRIPTIONTYPE values go into BillingType to choose the group and type sent
     * on registration.
     */
    final int REQUEST_NONE = 0;
    final int REQUEST_NEWUSER = 300;
    final int REQUEST_REGISTERUSER = 310;
    final int SUBSCRIPTIONTYPE_201 = 201;
    final int SUBSCRIPTIONTYPE_211 = 211;

    final String ACCESSPAGENAME = "BFAMPage4App01.php";

    final String TAG = "[BFAM-Subscriber]";

    boolean CanBeOverlapped = false;

    /**
     * Written by the OkHttp callback thread and read by the timer thread; the flag only drops to
     * false after HttpResponseString holds the reply, or null on failure.
     */
    boolean IsWaitingHttpResponse = false;
    String HttpResponseString = null;
    JSONObject LoginInfo = null;


    /**
     * Set just before each request and reset to REQUEST_NONE once the NEWUSER or REGISTERUSER
     * branch handles its reply.
     */
    int HttpRequestType = REQUEST_NONE;


    /**
     * One timer serves the whole activity; each request schedules a fresh polling task on it and
     * onDestroy cancels it.
     */
    Timer mTimer;
    TimerTask mTimerTask;


    String ModelInfoString = null;
    ArrayList<String> ModelNameList = new ArrayList<String>();
    ArrayList<JSONObject> ModelList = new ArrayList<JSONObject>();

    /**
     * Expiry from the server's UserInfo, later parsed with the yyyy-MM-dd HH:mm:ss pattern during
     * registration; null when the reply had no E_Date.
     */
    String ExpireDate = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("[BFAM] Subscribe");

        // The timer has to exist before any request, because SendHttpRequest schedules its polling
        // task on it.
        mTimer = new Timer();
        btnCheckUserID = findViewById(R.id.bt_checkuserid);
        btnBuyType1 = findViewById(R.id.bt_buytype1);
        btnBuyType2 = findViewById(R.id.bt_buytype2);
        btnCheckUserID.setOnClickListener(mClickListener);
        btnBuyType1.setOnClickListener(mClickListener);
        btnBuyType2.setOnClickListener(mClickListener);
        etUserID = findViewById(R.id.et_userid);
        etUserCode1 = findViewById(R.id.et_usercode);
        etUserCode2 = findViewById(R.id.et_usercode2);

        etEmailAddress = findViewById(R.id.et_emailaddress);

        // Set before InitializePurchaseProcess, which passes it to BillingClient.newBuilder; the
        // offer dialog is also built with it.
        mContext = this;




        // Billing setup starts here; until its SKU query returns, the check button shows a notice
        // instead of contacting the server.
        InitializePurchaseProcess();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each listed item opens another screen and finishes this one, dropping any check or
        // purchase in progress; other items go straight to the superclass.
        switch(item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case R.id.action_scanqr:
                startActivity(new Intent(this, ScanQR.class));
                finish();
                break;
            case R.id.action_createqr:
                startActivity(new Intent(this, CreateQR.class));
                finish();
                break;
            case R.id.action_managedata:
                startActivity(new Intent(this, ManageData.class));
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        // Cancelling the timer also stops a polling task that is still running, so it cannot touch
        // views after the activity is gone.
        mTimer.cancel();
        super.onDestroy();
    }


    // Polls until the HTTP response has arrived, then handles it by request type.
    private TimerTask CreateTimerTask()
    {
        return new TimerTask() {
            @Override
            public void run()
            {
                // Keeps ticking every 500 ms while the request is out; onResponse or onFailure
                // clears the flag.
                if (IsWaitingHttpResponse) {
                    return;
                }

                // Cancelling here ends the polling after this tick, so each reply is handled
                // exactly once.
                this.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        EnableAllButtons(true);
                    }
                });


                // Null means the network call failed; onFailure has already shown its alert, so
                // only the buttons are re-enabled.
                if (HttpResponseString == null) {
                    return;
                }

                // For registration replies the first-step layout is restored before parsing, so
                // even an error message leaves the check button showing.
                if (HttpRequestType == REQUEST_REGISTERUSER) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnCheckUserID.setVisibility(View.VISIBLE);
                            btnBuyType1.setVisibility(View.GONE);
                            btnBuyType2.setVisibility(View.GONE);
                        }
                    });
                }

                JSONObject tempJSONDocument;

                try {
                    tempJSONDocument = new JSONObject(HttpResponseString);
                    // A Message key carries a server-side notice or error; it is shown and the
                    // request-type branches are skipped.
                    if (tempJSONDocument.has("Message") == true) {
                        openSimpleAlertDialogOnUiThread("[Message]",
                                tempJSONDocument.getString("Message"));
                        return;
                    }
                }
                catch (Exception e) {
                    // Replies that are not JSON, such as an HTML error page, end here with the
                    // exception text shown.
                    Log.d("[??? Message]", e.toString());
                    openSimpleAlertDialogOnUiThread("[Error]", e.toString());
                    return;
                }


                switch(HttpRequestType) {
                    case REQUEST_NEWUSER :
                        Log.d("[NEW USER]", "Response received");
                        HttpRequestType = REQUEST_NONE;
                        if (HttpResponseString == null) {
                            return;
                        }

                        try {
                            JSONObject userInfo;
                            // A reply lacking UserInfo or UserType falls into the catch, which
                            // clears UserType and ExpireDate so the dialog offers the plain type
                            // labels.
                            userInfo =  tempJSONDocument.getJSONObject("UserInfo");
                            UserType = userInfo.getString("UserType");
                            // Without E_Date, the registration later sends an I_Date and counts
                            // the month from the moment of purchase.
                            if (userInfo.has("E_Date") == true) {
                                ExpireDate = userInfo.getString("E_Date");
                            }
                            else {
                                ExpireDate = null;
                            }
                            IsPurchasable = true;
                        }
                        catch (Exception e) {
                            Log.d("[??? NEW USER]", e.toString());
                            ExpireDate = null;
                            UserType = null;
                        }

                        String msgData = "Do you want to subscribe or extend the period through In App Purchase?\n\n";
                        msgData += "UsageType#1: 1 model + 1month, 100 data/day, 1000 data/month\n";
                        msgData += "UsageType#2: 5 models + 1month, 1000 data/day, 10000 data/month\n";

                        // The dialog posts itself to the UI thread, which is required because this
                        // code runs on the timer thread.
                        openDialog4InAppPurchase("[Notice]", msgData);

                        break;

                    case REQUEST_REGISTERUSER :
                        HttpRequestType = REQUEST_NONE;
                        try {
                            JSONObject userInfo;
                            userInfo = tempJSONDocument.getJSONObject("UserInfo");
                            String userID = userInfo.getString("UserID");
                            String userCode = userInfo.getString("UserCode");

                            // The "-" values overwrite the pending ID and code that the consume
                            // callback stored, and the server-confirmed values become the active
                            // ones; commit writes synchronously on this timer thread.
                            SharedPreferences settings =
                                    getSharedPreferences("UserInfo_BFAM", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("NewUserID_BFAM", "-");
                            editor.putString("NewUserCode_BFAM", "-");
                            editor.putString("UserID_BFAM", userID);
                            editor.putString("UserCode_BFAM", userCode);
                            editor.commit();

                            String msgText = "Registeration completed as ";
                            msgText += userID + ".\nPlease check your email from support@subscriber.example.";

                            openSimpleAlertDialogOnUiThread("[Notice]", msgText);
                        }
                        catch (Exception e) {
                            // Any field missing from the registration reply lands here;
                            // preferences are left as they were.
                            openSimpleAlertDialogOnUiThread("[Notice]",
                                    "Send email to " + "support@subscriber.example");
                        }

                        break;

                    default :
                        break;
                }
            }   // run()
        };   // timerTask
    }



    /**
     * Posts the form to the page named by ACCESSPAGENAME under path segment BDS of the base URL
     * kept in preferences, falling back to a default when unset. The reply is not returned; it
     * reaches the polling task through HttpResponseString and IsWaitingHttpResponse.
     */
    private void SendHttpRequest(RequestBody requestBody)
    {
        OkHttpClient client = new OkHttpClient();

        Log.d("[HTTP]", "Sending HTTP Request ...");

        HttpUrl url = HttpUrl.get(getSharedPreferences("UserInfo_BFAM", Context.MODE_PRIVATE)
                .getString("ServerURL_BFAM", "https://www.service.example"))
                .newBuilder()
                .addPathSegment("BDS")
                .addPathSegment(ACCESSPAGENAME)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        // Raising the flag before the task is scheduled stops the first tick, 100 ms later, from
        // reading the still-null response as a failed call.
        IsWaitingHttpResponse = true;

        mTimerTask = CreateTimerTask();
        // First poll after 100 ms, then every 500 ms until the task cancels itself.
        mTimer.schedule(mTimerTask, 100, 500);


        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // The string is nulled before the flag drops, so the polling task sees a failure
                // rather than an old reply.
                IsWaitingHttpResponse = false;
                HttpResponseString = null;

                openSimpleAlertDialogOnUiThread("[Error]", "Check Communication");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read as text whatever the HTTP status, so a non-2xx page still
                // reaches the task and usually fails JSON parsing there.
                String jsonData = response.body().string();
                HttpResponseString = jsonData;

                // Cleared only after the string is stored, so the timer thread never reads the
                // reply early.
                IsWaitingHttpResponse = false;

                Log.d("[Response-1]", response.toString());
            }

        });

    }

    /**
     * Must run on the UI thread; callers on other threads go through
     * openSimpleAlertDialogOnUiThread.
     */
    private void openSimpleAlertDialog(final String title, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();

    }



    /**
     * Shows the offer after a successful check. OK switches to the buy step and locks the ID, code
     * and email fields so they keep showing the values that were checked; Cancel only closes the
     * dialog and leaves the check button in place.
     */
    private void openDialog4InAppPurchase(final String title, final String message) {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(title);
                builder.setMessage(message);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        btnCheckUserID.setVisibility(View.GONE);
                        btnBuyType1.setVisibility(View.VISIBLE);
                        btnBuyType2.setVisibility(View.VISIBLE);

                        etUserID.setFocusable(false);
                        etUserCode1.setFocusable(false);
                        etEmailAddress.setFocusable(false);

                        // Labels follow UserType: null gives the two plain types, UT201 offers
                        // extend or upgrade, and UT211 disables type 1 and offers extend on type
                        // 2. Any other value leaves the button texts unchanged.
                        if (UserType == null) {
                            btnBuyType1.setText("Usage Type #1");
                            btnBuyType2.setText("Usage Type #2");
                        }
                        else if (UserType.equals("UT201") == true) {
                            btnBuyType1.setText("Extend Period");
                            btnBuyType2.setText("Upgrade Usage");
                        }
                        else if (UserType.equals("UT211") == true) {
                            btnBuyType1.setEnabled(false);
                            btnBuyType1.setText("Usage Type #1");
                            btnBuyType2.setText("Extend Period");
                        }
                        else {
                            btnCheckUserID.setEnabled(true);
                        }
                    }

                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }

                });

                builder.show();
            }
        });
    }



    private void openSimpleAlertDialogOnUiThread(final String title, final String message) {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Skips the dialog when the activity is finishing, since its window is going away.
                if (!isFinishing()) openSimpleAlertDialog(title, message);
            }

        });
    }




    Button.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        int tempID = view.getId();

        switch (tempID) {
            case R.id.bt_checkuserid:
                // Only the first product is checked here; a null skuDetailsBasic01 means the
                // billing query has not delivered its details.
                if (skuDetailsBasic01 == null) {
                    String msgText = "> No purchase enabled\n";
                    msgText += "> send email to " + "support@subscriber.example to subsribe.";
                    openSimpleAlertDialogOnUiThread("[Notice]", msgText);
                    return;
                }


                newUserID = etUserID.getText().toString();
                newUserID = newUserID.trim();
                // The ID is trimmed and must have at least 3 characters; the code is trimmed and
                // needs at least 10.
                if (newUserID.length() < 3) {
                    openSimpleAlertDialogOnUiThread("[Error]", "Too short User-ID");
                    return;
                }

                newUserCode = etUserCode1.getText().toString();
                newUserCode = newUserCode.trim();
                if (newUserCode.length() < 10) {
                    openSimpleAlertDialogOnUiThread("[Error]", "Too short User-code. must be over 10");
                    return;
                }
                // The confirmation is compared untrimmed: a code typed as "abcdefghij " becomes
                // "abcdefghij", while the confirmation keeps its trailing space, so the two
                // differ.
                String confirmUserCode = etUserCode2.getText().toString();
                if (newUserCode.equals(confirmUserCode) == false) {
                    openSimpleAlertDialogOnUiThread("[Error]", "Difference User-code");
                    return;
                }

                if (newUserID.matches("[A-Za-z0-9]+") == false) {
                    openSimpleAlertDialogOnUiThread("[Error]", "Wrong character(s) in User-ID");
                    return;
                }

                // The ranges are '@' to 'Z', 'a' to 'z' and '!' to '9' in ASCII, so a space, ':'
                // through '?', '[' through '`' and anything past 'z' are rejected.
                if (newUserCode.matches("[@-Za-z!-9]+") == false) {
                    openSimpleAlertDialogOnUiThread("[Error]", "Wrong character(s) in User-code");
                    return;
                }

                // Writes the trimmed values back so the fields show exactly what is sent.
                etUserID.setText(newUserID);
                etUserCode1.setText(newUserCode);


                newEmailAddress = etEmailAddress.getText().toString();
                // The only email check is that an '@' appears somewhere.
                if (newEmailAddress.contains("@") == false) {
                    openSimpleAlertDialogOnUiThread("[Error]", "Wrong format for Email-address");
                    return;
                }


                FormBody.Builder formBuilder = new FormBody.Builder();
                try {
                    formBuilder.add("UserID", newUserID);
                    formBuilder.add("UserCode", newUserCode);
                    formBuilder.add("EmailAddress", newEmailAddress);
                    formBuilder.add("RequestType", "CheckUserID");
                } catch (Exception e) {
                    return;
                }

                // Clearing the response before sending stops an earlier reply from being taken as
                // this one.
                IsPurchasable = false;
                HttpRequestType = REQUEST_NEWUSER;
                RequestBody requestBody = formBuilder.build();
                HttpResponseString = null;


                // Buttons stay disabled until the polling task re-enables them, so a second
                // request cannot overwrite the shared fields mid-flight.
                EnableAllButtons(false);

                SendHttpRequest(requestBody);

                return;


            case R.id.bt_buytype1:
                // Assigning BillingType after the launch still precedes its use: launchBillingFlow
                // only opens the purchase screen, and consumeListener reads BillingType later,
                // when the purchase result has come back.
                doBillingFlow(skuDetailsBasic01);
                BillingType = SUBSCRIPTIONTYPE_201;
                break;

            case R.id.bt_buytype2:
                doBillingFlow(skuDetailsBasic02);
                BillingType = SUBSCRIPTIONTYPE_211;
                break;

            default:
                break;
        }   // switch(tempID)
        }   // onClick(View view)
    };  // Button.OnClickListener mClickListener



    private BillingClient mBillingClient;



    /**
     * Builds the client with this activity as purchase listener and connects. On a successful
     * setup it queries both product IDs as one-time INAPP items and stores each returned detail in
     * the field matching its SKU, ignoring any other SKU. A disconnect does nothing, so there is
     * no reconnect.
     */
    private void InitializePurchaseProcess() {
        BillingClient.Builder tempBuilder = BillingClient.newBuilder(mContext);
        tempBuilder.enablePendingPurchases();

        mBillingClient = tempBuilder.setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.d("[Biling Setup Finish]", "onBillingSetupFinished()");


                    List<String> skuList = new ArrayList<> ();
                    skuList.add(skuIDBasic01);
                    skuList.add(skuIDBasic02);
                    SkuDetailsParams.Builder tempBuilder01 = SkuDetailsParams.newBuilder();
                    tempBuilder01.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    mBillingClient.querySkuDetailsAsync(tempBuilder01.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    if ((billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                                            && (skuDetailsList != null)) {
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            String tempSku = skuDetails.getSku();
                                            skuDetails.getPrice();
                                            if (skuIDBasic01.equals(tempSku)) {
                                                skuDetailsBasic01 = skuDetails;
                                            } else if (skuIDBasic02.equals(tempSku)) {
                                                skuDetailsBasic02 = skuDetails;
                                            }
                                        }   // for (SkuDetails skuDetails : skuDetailsList)
                                    }   // if ((billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                                }   // onSkuDetailsResponse(BillingResult billingResult,
                            });   // mBillingClient.querySkuDetailsAsync(tempBuilder01.build()
                }   // if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }



    /**
     * Opens the Play purchase screen for the given product; purchase outcomes arrive only through
     * onPurchasesUpdated.
     */
    private void doBillingFlow(SkuDetails skuDetails) {
        BillingFlowParams tempBuilder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        BillingResult responseCode = mBillingClient.launchBillingFlow(this, tempBuilder);
        responseCode.getResponseCode();
    }




    /**
     * -1 means no buy button has been pressed since the last registration; the buy buttons set it
     * and the consume callback resets it.
     */
    int BillingType = -1;

    /**
     * Runs after Play reports the consumption; only an OK result continues. It stores the pending
     * ID and code, picks group and type from BillingType, computes the new expiry and posts a
     * RegisterUser form.
     */
    ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String outToken) {
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                // Handle the success of the consume operation.


                Date nowDate = new Date();
                SimpleDateFormat tempSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strNow = tempSimpleDateFormat.format(nowDate);

                SharedPreferences settings =
                        getSharedPreferences("UserInfo_BFAM", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Pending values; a successful registration reply replaces them with "-" and
                // stores the confirmed ID and code.
                editor.putString("NewUserID_BFAM", newUserID);
                editor.putString("NewUserCode_BFAM", newUserCode);
                editor.putString("PurchaseDate_BFAM", newEmailAddress);
                editor.commit();

                String tempUserGroup = "UG201";
                String tempUserType = "UT201";
                // A BillingType of -1 matches neither case and keeps the UG201/UT201 defaults.
                switch (BillingType) {
                    case SUBSCRIPTIONTYPE_201:
                        tempUserGroup = "UG201";
                        tempUserType = "UT201";
                        break;

                    case SUBSCRIPTIONTYPE_211:
                        tempUserGroup = "UG211";
                        tempUserType = "UT211";
                        break;
                }
                BillingType = -1;

                FormBody.Builder formBuilder = new FormBody.Builder();
                try {
                    formBuilder.add("UserID", newUserID);
                    formBuilder.add("UserCode", newUserCode);
                    formBuilder.add("UserGroup", tempUserGroup);
                    formBuilder.add("UserType", tempUserType);
                    formBuilder.add("EmailAddress", newEmailAddress);

                    Date tempDate = new Date();
                    // The month is added to the stored expiry if it is still after now, and to the
                    // current time otherwise; I_Date is sent only when the user had no expiry. An
                    // unparseable expiry jumps to the catch and no registration is sent.
                    if (ExpireDate != null) {
                        tempDate = tempSimpleDateFormat.parse(ExpireDate);
                        if (CheckExpireDate(ExpireDate) == false) {
                            tempDate = new Date();
                        }
                    }
                    else {
                        formBuilder.add("I_Date", strNow);
                    }

                    Calendar tempCalendar = Calendar.getInstance();
                    tempCalendar.setTime(tempDate);
                    // Adds one calendar month, and a day past the end of the next month is
                    // clamped: day 31 becomes day 30 when that month has 30 days.
                    tempCalendar.add(Calendar.MONTH, 1);
                    tempDate = tempCalendar.getTime();
                    String tempEDate = tempSimpleDateFormat.format(tempDate);
                    formBuilder.add("E_Date", tempEDate);

                    formBuilder.add("RequestType", "RegisterUser");
                } catch (Exception e) {
                    return;
                }

                // Same preparation as the check request: mark the reply type, clear any earlier
                // reply and lock the buttons before sending.
                IsPurchasable = false;
                HttpRequestType = REQUEST_REGISTERUSER;
                RequestBody requestBody = formBuilder.build();
                HttpResponseString = null;

                EnableAllButtons(false);

                SendHttpRequest(requestBody);
            }   //if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)

        }   // onConsumeResponse(BillingResult billingResult, String outToken)
    };




    /**
     * Consuming the purchase lets the same in-app product be bought again later; consumeListener
     * then runs the registration.
     */
    private void handlePurchase(Purchase purchase) {
        ConsumeParams.Builder tempBuilder = ConsumeParams.newBuilder().
                setPurchaseToken(purchase.getPurchaseToken());
        // Consumes the purchase asynchronously and handles the consume result.
        mBillingClient.consumeAsync(tempBuilder.build(), consumeListener);

    }


    // PurchasesUpdatedListener 구현
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Each purchase in the list is consumed and triggers its own registration; any other
        // result is ignored.
        if ((billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) && (purchases != null)) {
            // 구매 정상, 결제 onSuccess 처리
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            billingResult.getResponseCode();
        }   // if ((billingResult.getResponseCode() == BillingResponseCode.OK) && (purchases != null))
    }




    boolean IsPurchasable = false;



    /**
     * Called from the click handler on the UI thread and from the polling task through
     * runOnUiThread, because views may only change on the UI thread.
     */
    private void EnableAllButtons(boolean isEnabled) {
        btnCheckUserID.setEnabled(isEnabled);
        btnBuyType1.setEnabled(isEnabled);
        btnBuyType2.setEnabled(isEnabled);
    }




    /**
     * Returns true when the expiry is strictly after the current time, and false when it is at or
     * before it; an unparseable string also returns true. An expiry two hours ahead gives true, so
     * the extension builds on it, while one an hour past gives false and the month counts from
     * now.
     */
    private boolean CheckExpireDate(String tempExpireDateString) {
        Date tempDate = new Date();

        SimpleDateFormat tempSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar tempCalendar = Calendar.getInstance();
        try {
            tempDate = tempSimpleDateFormat.parse(tempExpireDateString);
            tempCalendar.setTime(tempDate);
        }
        catch (Exception e) {
            Log.d("[??? Calendar Exception]", e.toString());
            return true;
        }

        Calendar tempCalendarPlus5Days = Calendar.getInstance();
        tempCalendarPlus5Days.setTime(new Date());

        if (tempCalendar.after(tempCalendarPlus5Days) == true) {
            return true;
        }
        else {
            return false;
        }

    }







}   // public class Subscribe extends AppCompatActivity
