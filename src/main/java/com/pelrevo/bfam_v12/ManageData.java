/*
 * Lets a user browse and edit product model records held on a remote server: adding, updating and
 * removing models, and viewing stock quantities, serial history and latest status. Most buttons
 * build a form POST carrying the stored user ID and code, record the expected reply kind in
 * HttpRequestType, disable the buttons and send the request asynchronously. A timer task polls the
 * shared IsWaitingHttpResponse flag. Once the OkHttp callback has stored the reply, the task
 * re-enables the buttons and dispatches on HttpRequestType to fill a list view or rebuild the
 * model spinners. User-info, add and update replies are all read as carrying a ModelData list, so
 * ModelInfos, ModelNames and ModelNumber are rebuilt after each of them; CheckUserInfo fetches
 * that list once when the activity is created.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class ManageData extends AppCompatActivity {

    final String TAG = "[ManageData]";

    /**
     * Reply kinds stored in HttpRequestType before a send. The polling task picks its handling by
     * these values, and REQUEST_NONE marks a reply that is already handled.
     */
    final int REQUEST_USERINFO = 100;
    final int REQUEST_UPDATE = 110;
    final int REQUEST_HISTORY = 210;
    final int REQUEST_STATUS = 220;
    final int REQUEST_QUANTITY = 300;
    final int REQUEST_ADDNEW = 310;
    final int REQUEST_NONE = 0;

    /**
     * Model-count limits per user type, compared in CheckModelNumber against the number of loaded
     * models: a UT201 user may hold one model, a UT211 user five.
     */
    final int MODELNUMBER_UT201 = 1;
    final int MODELNUMBER_UT211 = 5;

    /**
     * Server page appended after the BDS path segment of the configured server URL in
     * SendHttpRequest.
     */
    final String ACCESSPAGENAME = "BFAMPage4App01.php";

    Timer mTimer;
    TimerTask mTimerTask;
    /**
     * The OkHttp callback thread writes these and the timer thread reads them, hence volatile.
     */
    volatile boolean IsWaitingHttpResponse = false;
    volatile String HttpResponseString = null;
    /**
     * Each sender sets this just before SendHttpRequest, and the polling task resets it to
     * REQUEST_NONE once it starts handling the reply.
     */
    int HttpRequestType = -1;

    Button btnModel, btnQuantity, btnHistory, btnUpdate, btnRemove, btnAddNew, btnShowHistory, btnLatestStatus;
    LinearLayout llModel, llQuantity, llHistory;
    EditText etModelName1, etModelType1, etStock1, etSNo1;
    EditText etModelName2, etSerialNo2;

    /**
     * ModelNames holds the ModelName of each loaded entry in spinner order and backs the
     * duplicate-name check when adding. ModelInfos holds the model objects from the last ModelData
     * reply and stays null until the first one arrives.
     */
    ArrayList<String> ModelNames = new ArrayList<>();
    ArrayList<JSONObject> ModelInfos;
    Spinner spModelList1, spModelList2;

    String EmailAddress = null;
    JSONObject LoginInfo = null;
    JSONObject UserInfo = null;
    String UserType, UserID, UserCode;
    /**
     * ModelIndex is the last position picked in either spinner. ModelNumber counts the model
     * objects loaded by SetSpinnerItems and is the count CheckModelNumber tests against the
     * limits.
     */
    int ModelIndex = 0, ModelNumber = 0;



    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_managedata);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("[BFAM]  Manage Data");

        btnModel = findViewById(R.id.bt_model);
        btnQuantity = findViewById(R.id.bt_quantity);
        btnHistory = findViewById(R.id.bt_history);
        btnUpdate = findViewById(R.id.bt_update);
        btnRemove = findViewById(R.id.bt_remove);
        btnAddNew = findViewById(R.id.bt_addnew);
        btnShowHistory = findViewById(R.id.bt_showhistory);
        btnLatestStatus = findViewById(R.id.bt_lateststatus);

        llModel = findViewById(R.id.ll_model);
        llQuantity = findViewById(R.id.ll_quantity);
        llHistory = findViewById(R.id.ll_history);

        spModelList1 = findViewById(R.id.sp_modellist1);
        etModelName1 = findViewById(R.id.et_modelname1);
        etModelType1 = findViewById(R.id.et_modeltype1);
        etStock1 = findViewById(R.id.et_stock1);
        etSNo1 = findViewById(R.id.et_sno);

        spModelList2 = findViewById(R.id.sp_modellist2);
        etModelName2 = findViewById(R.id.et_modelname2);
        etSerialNo2 = findViewById(R.id.et_serialno2);

        // The stored user ID and code go into every request. With nothing stored the defaults are
        // used, and because the default ID contains "BFAMTester", such a user is treated as a
        // tester by the remove and add buttons.
        SharedPreferences prefs = getSharedPreferences("UserInfo_BFAM", MODE_PRIVATE);
        UserID = prefs.getString("UserID_BFAM", "BFAMTester2");
        UserCode = prefs.getString("UserCode_BFAM", "YOUR_USER_CODE");

        // The Model and History section buttons only switch the visible layout and send nothing;
        // the Quantity button also loads data at once.
        btnModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d("[Save(1)]", "Making Single QR Images");
                HideAllLayouts();
                llModel.setVisibility(View.VISIBLE);
            }
        });

        btnQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d("[Save(1)]", "Making Single QR Images");
                HideAllLayouts();
                llQuantity.setVisibility(View.VISIBLE);
                Log.d("[Save(1)]", "Making Single QR Images");
                FormBody.Builder formBuilder = InitializerFormBodyBuilder("LoadQuantity");
                if (formBuilder == null) return;

                // HttpRequestType and the cleared response string must be set before
                // SendHttpRequest, since the polling task reads both when the reply lands.
                HttpRequestType = REQUEST_QUANTITY;
                RequestBody formBody = formBuilder.build();
                HttpResponseString = null;
                EnableAllButtons(false);
                SendHttpRequest(formBody);
            }
        });

        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d("[Save(1)]", "Making Single QR Images");
                HideAllLayouts();
                llHistory.setVisibility(View.VISIBLE);
            }
        });

        btnShowHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d("[Save(1)]", "Making Single QR Images");
                HideAllLayouts();
                llHistory.setVisibility(View.VISIBLE);

                // A serial number is required and must parse as an int. It is resent as the parsed
                // value, so "007" goes out as "7".
                String MN = etModelName2.getText().toString();
                String SNo = etSerialNo2.getText().toString();
                if (SNo.length() < 1) {
                    openSimpleAlertDialogOnUiThread("[Notice]", "Serial No Required.");
                    return;
                }
                int v1;
                try {
                    v1 = new Integer(SNo);
                } catch (Exception e) {
                    openSimpleAlertDialogOnUiThread("[Error]", "Serial No must be a NUMBER.");
                    return;
                }

                FormBody.Builder formBuilder = InitializerFormBodyBuilder("LoadHistory");
                if (formBuilder == null) return;
                try {
                    formBuilder.add("ModelName", MN);
                    formBuilder.add("SerialNo", "" + v1);
                } catch (Exception e) {
                    return;
                }

                HttpRequestType = REQUEST_HISTORY;
                RequestBody formBody = formBuilder.build();
                HttpResponseString = null;
                EnableAllButtons(false);
                SendHttpRequest(formBody);
            }
        });

        btnLatestStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d("[Save(1)]", "Making Single QR Images");
                HideAllLayouts();
                llHistory.setVisibility(View.VISIBLE);

                // Latest status is requested for the whole model named in the field, with no
                // serial number.
                String MN = etModelName2.getText().toString();

                FormBody.Builder formBuilder = InitializerFormBodyBuilder("LoadStatus");
                if (formBuilder == null) return;
                try {
                    formBuilder.add("ModelName", MN);
                    formBuilder.add("DataType", "Model");
                } catch (Exception e) {
                    return;
                }

                HttpRequestType = REQUEST_STATUS;
                RequestBody formBody = formBuilder.build();
                HttpResponseString = null;
                EnableAllButtons(false);
                SendHttpRequest(formBody);
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d("[Save(1)]", "Making Single QR Images");

                // etSNo1 is filled when a model is picked in spModelList1, and while it is empty
                // the click does nothing.
                String MN = etModelName1.getText().toString();
                String MT = etModelType1.getText().toString();
                String SV = etStock1.getText().toString();

                int v1 = -1;
                String LMT;
                String RequestType = null;
                if (etSNo1.getText().toString().length() < 1) return;

                try {
                    // The comparison uses the model picked in spModelList1. With no models loaded
                    // this throws, and the click does nothing.
                    LMT = ModelInfos.get(spModelList1.getSelectedItemPosition()).getString("ModelType");
                } catch (Exception e) {
                    return;
                }

                // A changed model type updates the model; otherwise the stock value is sent
                if (MT.equals(LMT) == false) {
                    RequestType = "UpdateModel";
                } else {
                    // Example: loaded type "A", typed type "A" and stock "12" send UpdateStock
                    // with Value1 12. An empty stock field, which picking a model leaves behind,
                    // fails the parse and shows the integer notice, while "-3" is dropped with no
                    // notice.
                    try {
                        v1 = new Integer(SV);
                        RequestType = "UpdateStock";
                    } catch (Exception e) {
                        openSimpleAlertDialogOnUiThread("[Notice]", "Stock must be an INTEGER.");
                        Log.d(TAG, "Not Integer for Stock");
                        return;
                    }
                    if (v1 < 0) {
                        Log.d(TAG, "Wrong format for Stock");
                        return;
                    }
                }
                FormBody.Builder formBuilder = InitializerFormBodyBuilder(RequestType);
                if (formBuilder == null) return;
                try {
                    formBuilder.add("ModelName", MN);
                    // InitializerFormBodyBuilder has already added RequestType, so the form
                    // carries it twice with the same value.
                    formBuilder.add("RequestType", RequestType);
                    // v1 stays -1 on the UpdateModel path, so that path sends ModelType. The stock
                    // fields go out whenever a stock of zero or more was parsed.
                    if (v1 >= 0) {
                        formBuilder.add("Value1", "" + v1);
                        formBuilder.add("DataType", "Stock");
                    } else {
                        formBuilder.add("ModelType", MT);
                        formBuilder.add("DataType", "Model");
                    }
                } catch (Exception e) {
                    return;
                }
                // The update reply takes the same path as the user-info reply, so the spinners are
                // rebuilt from the ModelData it returns.
                HttpRequestType = REQUEST_UPDATE;
                RequestBody formBody = formBuilder.build();
                HttpResponseString = null;
                EnableAllButtons(false);
                SendHttpRequest(formBody);
            }
        });

        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Testers, meaning any ID containing "BFAMTester", may not remove models.
                if (UserID.contains("BFAMTester")) {
                    openSimpleAlertDialogOnUiThread("[Notice]", "Prohibited to TESTER.");
                    return;
                }

                String MN = etModelName1.getText().toString();
                String MT = etModelType1.getText().toString();
                String SNo = etSNo1.getText().toString();
                if (SNo.length() < 1) return;

                // Removal is sent with the serial shown in etSNo1 plus the name and type fields.
                // The reply goes through the update path, which rebuilds the model list.
                FormBody.Builder formBuilder = InitializerFormBodyBuilder("RemoveModel");
                try {
                    formBuilder.add("SNo", SNo);
                    formBuilder.add("ModelName", MN);
                    formBuilder.add("ModelType", MT);
                    formBuilder.add("DataType", "Model");
                } catch (Exception e) {
                    return;
                }

                HttpRequestType = REQUEST_UPDATE;
                RequestBody formBody = formBuilder.build();
                HttpResponseString = null;
                EnableAllButtons(false);
                SendHttpRequest(formBody);
            }
        });

        btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (UserID.contains("BFAMTester")) {
                    openSimpleAlertDialogOnUiThread("[Notice]", "Prohibited to TESTER.");
                    return;
                }
                // UserInfo is non-null only after a user-info, add or update reply contained a
                // UserInfo object, so adding waits until such a reply has arrived.
                if (UserInfo == null) {
                    openSimpleAlertDialogOnUiThread("[Error]", "Unknown User");
                    Log.d(TAG, "[?] No information about USER");
                    return;
                }

                // A result of 0 (limit reached) and a result of -1 (incomplete user info) both
                // block the add with the limit notice.
                if (CheckModelNumber() < 1) {
                    openSimpleAlertDialogOnUiThread("[Notice]", "Model number limit reached");
                    return;
                }

                String MN = etModelName1.getText().toString();
                MN = MN.trim();
                if (MN.length() < 3) {
                    openSimpleAlertDialogOnUiThread("[Notice]", "Model-name is too short");
                    return;
                }
                // Besides letters, the range !-9 spans ASCII '!' through '9', so digits and marks
                // such as '-', '.', '/' and '#' pass, while spaces and '_' do not. Example:
                // "AB-12" matches and "AB 12" does not.
                if (MN.matches("[A-Za-z!-9]+") == false) {
                    openSimpleAlertDialogOnUiThread("[Error]", "Must be alpha-numeric");
                    return;
                }
                // Names are compared exactly, case included, against the names from the last
                // loaded model list. Before any list has loaded, no check is done.
                if (ModelInfos != null) {
                    for (int i = 0; i < ModelInfos.size(); i++) {
                        if (ModelNames.get(i).equals(MN)) {
                            openSimpleAlertDialogOnUiThread("[Error]", "Same to existing Model-name");
                            return;
                        }
                    }
                }
                // Stock is sent as typed, without a check, and only when it is non-empty. I_Date
                // is the device's current local time.
                String MT = etModelType1.getText().toString();
                String SV = etStock1.getText().toString();
                String str_date = GetDateString();
                FormBody.Builder formBuilder = InitializerFormBodyBuilder("AddModel");
                if (formBuilder == null) {
                    Log.d("[? FormBody]", "formBody is null");
                    return;
                }

                try {
                    formBuilder.add("ModelName", MN);
                    formBuilder.add("ModelType", MT);
                    formBuilder.add("I_Date", str_date);
                    if (SV.length() > 0)
                        formBuilder.add("Value1", SV);
                    formBuilder.add("DataType", "Model");
                } catch (Exception e) {
                    Log.d("[??? FormBody]", e.toString());
                    return;
                }

                // The add reply goes through the same path as the user-info reply and rebuilds the
                // spinners.
                HttpRequestType = REQUEST_ADDNEW;
                RequestBody formBody = formBuilder.build();
                HttpResponseString = null;
                EnableAllButtons(false);
                SendHttpRequest(formBody);
            }
        });

        // Picking a model copies its serial, name and type into the edit fields and clears the
        // stock. btnUpdate then sees the loaded type and needs a fresh stock value.
        spModelList1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                ModelIndex = position;
                // The spinner position indexes ModelInfos directly.
                JSONObject modelInfo = ModelInfos.get(ModelIndex);
                try {
                    etSNo1.setText(modelInfo.getString("SNo"));
                    etModelName1.setText(modelInfo.getString("ModelName"));
                    etModelType1.setText(modelInfo.getString("ModelType"));
                    etStock1.setText("");
                } catch (Exception e) {
                    Log.d(TAG, "[?-1] onItemSelected()");
                }
            }

            // With nothing selected, the first model's name is shown and the other fields are
            // cleared. An empty or unloaded list is caught and only logged.
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                ModelIndex = 0;
                try {
                    JSONObject modelInfo = ModelInfos.get(ModelIndex);
                    etModelName1.setText(modelInfo.getString("ModelName"));
                    etModelType1.setText("");
                    etStock1.setText("");
                } catch (Exception e) {
                    Log.d(TAG, "[?-1] onNothingSelected()");
                }
            }
        });

        // The history section shows the picked model's name and, when the entry has one, its
        // SerialNo. Otherwise the serial field is cleared for the user to type.
        spModelList2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                ModelIndex = position;
                try {
                    JSONObject modelInfo = ModelInfos.get(ModelIndex);
                    etModelName2.setText(modelInfo.getString("ModelName"));
                    if (modelInfo.has("SerialNo")) {
                        etSerialNo2.setText(modelInfo.getString("SerialNo"));
                    } else {
                        etSerialNo2.setText("");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "[?-2] onItemSelected()");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // An empty model list prompts the user to add a model first.
                if (ModelInfos.size() < 1) {
                    openSimpleAlertDialogOnUiThread("[Notice]", " Add Model using the menu 'Manage Data' > 'Model'");
                } else {
                    ModelIndex = 0;
                    try {
                        JSONObject modelInfo = ModelInfos.get(ModelIndex);
                        etModelName2.setText(modelInfo.getString("ModelName"));
                        etSerialNo2.setText("");
                    } catch (Exception e) {
                        openSimpleAlertDialogOnUiThread("[Error]", "None of Model Info");
                        Log.d(TAG, "[?-2] onNothingSelected()");
                    }
                }
            }
        });
        // This single Timer runs every polling task created by SendHttpRequest and is cancelled in
        // onDestroy.
        mTimer = new Timer();


        // Header rows are added once here. The adapters set later replace only the data rows, so
        // each list keeps its column header.
        ListView lv_h = findViewById(R.id.listview_history);
        lv_h.addHeaderView(getLayoutInflater().inflate(R.layout.header_history, null, false));
        ListView lv_q = findViewById(R.id.listview_quantity);
        lv_q.addHeaderView(getLayoutInflater().inflate(R.layout.header_quantity, null, false));

        // Fetches user info and the model list at start-up. The buttons stay disabled until that
        // reply is handled.
        CheckUserInfo();
    }

    /**
     * Starts every request form with the user ID, user code and request type. It returns null if
     * adding any field throws, and callers that check for null then send nothing.
     */
    private FormBody.Builder InitializerFormBodyBuilder(String requestType) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        try {
            formBuilder.add("UserID", UserID);
            formBuilder.add("UserCode", UserCode);
            formBuilder.add("RequestType", requestType);
        } catch (Exception e) {
            return null;
        }
        Log.d("[Request ID]", UserID);
        return formBuilder;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu entry opens another screen and finishes this one. Other ids fall through to
        // the superclass.
        int id = item.getItemId();
        Intent intentPage;
        if (id == R.id.action_settings) {
            intentPage = new Intent(ManageData.this, MainActivity.class);
            startActivity(intentPage);
            finish();
        } else if (id == R.id.action_scanqr) {
            intentPage = new Intent(ManageData.this, ScanQR.class);
            startActivity(intentPage);
            finish();
        } else if (id == R.id.action_createqr) {
            intentPage = new Intent(ManageData.this, CreateQR.class);
            startActivity(intentPage);
            finish();
        }
        if (id == R.id.action_subscribe) {
            intentPage = new Intent(ManageData.this, Subscribe.class);
            startActivity(intentPage);
            finish();
        }


        return super.onOptionsItemSelected(item);
    }


    // Polls until the HTTP response has arrived, then handles it according to the pending request type
    private TimerTask CreateTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (IsWaitingHttpResponse == true) return;
                // Cancelling before handling keeps later ticks from processing the same reply
                // again. The buttons are re-enabled whatever the outcome, failed calls included.
                cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EnableAllButtons(true);
                    }
                });

                JSONObject tmpJson;
                JSONArray modelInfos;

                // A reply with a Message key is shown as a dialog and nothing else is done,
                // whatever request it answered. Text that fails to parse as a JSON object ends
                // handling with no dialog.
                try {
                    tmpJson = new JSONObject(HttpResponseString);
                    if (tmpJson.has("Message")) {
                        HttpRequestType = REQUEST_NONE;
                        openSimpleAlertDialogOnUiThread("[Message]", tmpJson.getString("Message"));
                        return;
                    }

                } catch (Exception e) {
                    return;
                }

                switch (HttpRequestType) {
                    case REQUEST_NONE:
                        break;
                    case REQUEST_QUANTITY:
                        HttpRequestType = REQUEST_NONE;
                        // A missing or malformed Quantity array becomes empty, so the list is
                        // cleared rather than left stale.
                        try {
                            modelInfos = tmpJson.getJSONArray("Quantity");
                        } catch (Exception e) {
                            modelInfos = new JSONArray();
                        }
                        final JSONArray modelInfos1 = modelInfos;

                        // List work runs on the UI thread. A fresh adapter replaces the old rows,
                        // and any row lacking one of the five fields is skipped.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ListView listview;
                                listview = findViewById(R.id.listview_quantity);

                                QuantityViewAdapter adapter = new QuantityViewAdapter();
                                listview.setAdapter(adapter);

                                for (int i = 0; i < modelInfos1.length(); i++) {
                                    try {
                                        JSONObject modelInfo = modelInfos1.getJSONObject(i);
                                        adapter.addItem(modelInfo.getString("ModelName"),
                                                modelInfo.getString("PreviousStock"),
                                                modelInfo.getString("Added"),
                                                modelInfo.getString("Removed"),
                                                modelInfo.getString("Stock")
                                        );
                                    } catch (Exception e) {
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                        break;
                    case REQUEST_HISTORY:
                        HttpRequestType = REQUEST_NONE;
                        try {
                            modelInfos = tmpJson.getJSONArray("History");
                        } catch (Exception e) {
                            modelInfos = new JSONArray();
                        }
                        final JSONArray modelInfos2 = modelInfos;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ListView listview;
                                listview = findViewById(R.id.listview_history);

                                HistoryViewAdapter adapter = new HistoryViewAdapter();
                                listview.setAdapter(adapter);

                                for (int i = 0; i < modelInfos2.length(); i++) {
                                    try {
                                        JSONObject modelInfo = modelInfos2.getJSONObject(i);
                                        // Missing fields show as "-" rather than dropping the row.
                                        String SNo = "-", Date = "-", Value = "-";
                                        if (modelInfo.has("SerialNo")) SNo = modelInfo.getString("SerialNo");
                                        if (modelInfo.has("I_Date")) Date = modelInfo.getString("I_Date");
                                        if (modelInfo.has("Value1")) Value = modelInfo.getString("Value1");
                                        adapter.addItem(SNo, Date, Value);
                                    } catch (Exception e) {
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                        break;
                    // Status entries go to the same history list as History entries, with DataType
                    // in the third column where History puts Value1.
                    case REQUEST_STATUS:
                        HttpRequestType = REQUEST_NONE;
                        try {
                            modelInfos = tmpJson.getJSONArray("Status");
                        } catch (Exception e) {
                            modelInfos = new JSONArray();
                        }
                        final JSONArray modelInfos3 = modelInfos;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ListView listview;
                                listview = findViewById(R.id.listview_history);

                                HistoryViewAdapter adapter = new HistoryViewAdapter();
                                listview.setAdapter(adapter);

                                for (int i = 0; i < modelInfos3.length(); i++) {
                                    try {
                                        JSONObject modelInfo = modelInfos3.getJSONObject(i);
                                        String SNo = "-", Date = "-", DType = "-";
                                        if (modelInfo.has("SerialNo")) SNo = modelInfo.getString("SerialNo");
                                        if (modelInfo.has("I_Date")) Date = modelInfo.getString("I_Date");
                                        if (modelInfo.has("DataType")) DType = modelInfo.getString("DataType");
                                        adapter.addItem(SNo, Date, DType);
                                    } catch (Exception e) {
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                        break;
                    case REQUEST_USERINFO:
                    case REQUEST_ADDNEW:
                    case REQUEST_UPDATE:
                        HttpRequestType = REQUEST_NONE;
                        if (HttpResponseString == null) break;

                        // The whole reply becomes LoginInfo, and UserType is taken from the
                        // UserGroup key of UserInfo. EmailAddress ends as the top-level
                        // EmailAddress or null, because that assignment comes after the one from
                        // UserInfo.
                        try {
                            LoginInfo = tmpJson;
                            JSONObject userInfo = null;
                            if (LoginInfo.has("UserInfo")) {
                                userInfo = LoginInfo.getJSONObject("UserInfo");
                            }
                            if (userInfo != null) {
                                if (userInfo.has("EmailAddress"))
                                    EmailAddress = userInfo.getString("EmailAddress");
                                if (userInfo.has("UserGroup"))
                                    UserType = userInfo.getString("UserGroup");
                            }
                            UserInfo = userInfo;
                            // ModelData is required. Without it the catch clears EmailAddress and
                            // LoginInfo and the spinners keep their old items, though UserInfo has
                            // already been replaced.
                            modelInfos = LoginInfo.getJSONArray("ModelData");
                            Log.d("[modelInfos]", modelInfos.toString());
                            if (LoginInfo.has("EmailAddress")) {
                                EmailAddress = LoginInfo.getString("EmailAddress");
                            } else {
                                EmailAddress = null;
                            }

                            // An empty list gets a notice, and the spinners and ModelNumber are
                            // still rebuilt, so removing the last model empties them.
                            if (modelInfos.length() < 1) {
                                openSimpleAlertDialogOnUiThread("[Notice]", " Add Model using the menu 'Manage Data' > 'Model'");
                            }
                            final JSONArray finalModelInfos = modelInfos;
                            // Spinner adapters are set on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SetSpinnerItems(finalModelInfos);
                                }
                            });

                        } catch (Exception e) {
                            EmailAddress = null;
                            LoginInfo = null;
                            Log.d("[TimerTask-Login]", e.toString());
                        }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Every sender calls this with false before its request, and the polling task calls it with
     * true. The user therefore cannot start a second request through a button while one is
     * pending.
     */
    private void EnableAllButtons(boolean flag) {
        btnModel.setEnabled(flag);
        btnQuantity.setEnabled(flag);
        btnHistory.setEnabled(flag);
        btnUpdate.setEnabled(flag);
        btnRemove.setEnabled(flag);
        btnAddNew.setEnabled(flag);
        btnShowHistory.setEnabled(flag);
        btnLatestStatus.setEnabled(flag);
    }

    /**
     * Callers hide all three sections and then show one, so a single section is visible after a
     * navigation button.
     */
    private void HideAllLayouts() {
        llModel.setVisibility(View.GONE);
        llQuantity.setVisibility(View.GONE);
        llHistory.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Stops further polling ticks once the activity is destroyed.
        mTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back returns to MainActivity and finishes this screen.
        Intent intentPage = new Intent(ManageData.this, MainActivity.class);
        startActivity(intentPage);
        finish();
    }

    private void openSimpleAlertDialog(String title, String message) {
        new AlertDialog.Builder(ManageData.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Callable from the timer and OkHttp threads. The dialog is posted to the UI thread and
     * skipped once the activity is finishing.
     */
    private void openSimpleAlertDialogOnUiThread(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) openSimpleAlertDialog(title, message);
            }
        });
    }

    /**
     * Rebuilds ModelInfos, ModelNames, ModelNumber and both spinners from a ModelData array.
     * Entries that are not JSON objects are skipped and not counted. Example: an array of three
     * objects and one string gives ModelNumber 3.
     */
    private void SetSpinnerItems(JSONArray modelInfosJsonArray) {
        JSONObject tmpJson;
        ArrayList<String> spinnerItems = new ArrayList<String>();
        ArrayAdapter<String> spinnerAdapter;
        ModelNumber = 0;
        // The null branch appends three sample entries to the existing list and leaves ModelNumber
        // at 0.
        if (modelInfosJsonArray == null) {
            for (int i = 0; i < 3; i++) {
                String MN = "BFAM.MN-" + (i + 1);
                String MT = "BMAM.MT-" + (i + 1);
                tmpJson = new JSONObject();
                try {
                    tmpJson.put("ModelName", MN);
                    tmpJson.put("ModelType", MT);
                    tmpJson.put("SerialNo", "100");
                } catch (Exception e) {
                    continue;
                }
                ModelInfos.add(tmpJson);
            }
        } else {
            ModelInfos = new ArrayList<JSONObject>();
            for (int i = 0; i < modelInfosJsonArray.length(); i++) {
                try {
                    tmpJson = modelInfosJsonArray.getJSONObject(i);
                    ModelInfos.add(tmpJson);
                } catch (Exception e) {
                    Log.d("[??tmpJson]", e.toString());
                    continue;
                }
                ModelNumber++;
            }
        }
        Log.d("[ManageData]", "[ModelInfos]" + ModelInfos.toString());

        String mn;
        ModelNames.clear();
        // Entries without a ModelName are left out of both ModelNames and the spinners. Spinner
        // positions then differ from ModelInfos indexes past the first such entry.
        for (JSONObject modelInfo : ModelInfos) {
            try {
                mn = modelInfo.getString("ModelName");
            } catch (Exception e) {
                continue;
            }
            spinnerItems.add(mn);
            ModelNames.add(mn);
        }

        spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerItems);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Both spinners share one adapter, so they list the same names.
        spModelList1.setAdapter(spinnerAdapter);
        spModelList2.setAdapter(spinnerAdapter);
    }

    /**
     * Posts the form to the configured server and starts polling. The waiting flag is set and the
     * task scheduled before the call is enqueued, so the first tick cannot take a stale cleared
     * flag for this reply. Ticks start after 100 ms and repeat every 500 ms.
     */
    private void SendHttpRequest(RequestBody formBody) {
        final OkHttpClient client = new OkHttpClient();
        Log.d("[HTTP]", "Sending HTTP Request ...");

        // The URL is the stored ServerURL_BFAM, or the default when none is stored, followed by
        // the path segments BDS and the page name.
        HttpUrl url = HttpUrl.get(getSharedPreferences("UserInfo_BFAM", MODE_PRIVATE)
                .getString("ServerURL_BFAM", "https://www.service-host.example")).newBuilder()
                .addPathSegment("BDS")
                .addPathSegment(ACCESSPAGENAME)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        IsWaitingHttpResponse = true;
        mTimerTask = CreateTimerTask();
        mTimer.schedule(mTimerTask, 100, 500);

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A failed call clears the flag with a null reply, so the polling task re-enables
                // the buttons, and the user sees the communication error.
                IsWaitingHttpResponse = false;
                HttpResponseString = null;
                openSimpleAlertDialogOnUiThread("[Error]", "Check Communication");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read for any HTTP status. It is stored before the flag is cleared so
                // that the polling thread finds the text as soon as it sees the flag drop.
                String responseData = response.body().string();
                HttpResponseString = responseData;
                IsWaitingHttpResponse = false;
                Log.d("[Response-1]", response.toString());
                Log.d("[Response-2]", responseData);
            }
        });
    }

    private void CheckUserInfo() {
        // Start-up request. Its reply sets UserInfo, UserType and the model list that the add
        // limit and the spinners use.
        FormBody.Builder formBuilder = InitializerFormBodyBuilder("LoadUserInfo");
        if (formBuilder == null) return;

        HttpRequestType = REQUEST_USERINFO;
        RequestBody formBody = formBuilder.build();
        HttpResponseString = null;
        EnableAllButtons(false);
        SendHttpRequest(formBody);
    }

    private String GetDateString() {
        // Device local time in the default time zone, formatted as year-month-day
        // hours:minutes:seconds on a 24-hour clock. It is sent as I_Date when adding a model.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(Calendar.getInstance().getTime());
    }

    // Returns 1 if another model may be added, 0 if the limit is reached, -1 if the user info is incomplete
    private int CheckModelNumber() {
        // Needs a non-null UserInfo, which the add button checks before calling. UserGroup and
        // UserType must both be present, or the result is -1.
        String UserGroup = null, UserType = null;
        int ModelNumber = 0;
        Log.d("[UserInfo]", UserInfo.toString());
        if (UserInfo.has("UserGroup") == false) return -1;

        try {
            UserGroup = UserInfo.getString("UserGroup");
        } catch (Exception e) {
            return -1;
        }
        if (UserInfo.has("UserType")) {
            try {
                UserType = UserInfo.getString("UserType");
            } catch (Exception e) {
                return -1;
            }
        } else {
            return -1;
        }

        // The ModelNumber read here only goes to the log. The limit test below uses
        // this.ModelNumber, the count loaded by SetSpinnerItems.
        if (UserInfo.has("ModelNumber")) {
            try {
                ModelNumber = UserInfo.getInt("ModelNumber");
            } catch (Exception e) {
                ModelNumber = 0;
            }
        }
        Log.d("[UserType/ModelNumber]", UserType + "/" + ModelNumber);

        // Example: a UT211 user with 4 loaded models gets 1, and with 5 gets 0. UT201 allows
        // adding only while no model is loaded, UT901 has no limit, and any other type gets 0.
        if (UserType.equals("UT201")) {
            if (this.ModelNumber < MODELNUMBER_UT201) return 1;
        } else if (UserType.equals("UT211")) {
            if (this.ModelNumber < MODELNUMBER_UT211) return 1;
        } else if (UserType.equals("UT901")) {
            return 1;
        } else return 0;
        return 0;
    }
}
