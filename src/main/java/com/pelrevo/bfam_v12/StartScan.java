/*
 * Runs a scan loop: it reads QR codes with the ZXing scanner, checks each code's model name
 * against a list the server supplies, and posts the accepted codes as form data to a server page.
 * On start it reads the user's ID and code from shared preferences and sends a LoadUserInfo
 * request. Every request goes through SendHttpRequest, which schedules a polling TimerTask; the
 * task waits until the OkHttp callback clears IsWaitingHttpResponse, then reopens the scanner and
 * parses the reply according to HttpRequestType. A scan result lands in onActivityResult, which
 * puts it into the text field and clicks the button; onClick(View) then applies usage limits and
 * duplicate filtering before POSTRequest builds the form. The UI thread, the OkHttp callback
 * thread and the timer thread share state through the volatile flag and the response string.
 */
package com.pelrevo.bfam_v12;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;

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

public class StartScan extends AppCompatActivity {
    EditText et;
    WebView wv;
    Button bt;

    /**
     * Both come from the launching intent. Value1 becomes the default Value1 form field, and
     * DataType picks the request type and is appended to matching codes as DT.
     */
    String Value1, DataType;

    /**
     * Scanner launcher set up in onCreate and reused each time the camera screen is reopened.
     */
    IntentIntegrator integrator;
    /**
     * Holds the single beep clip; the loop argument of play gives one beep (0) or two beeps (1).
     */
    SoundPool mPool;
    AudioManager mAm;
    int mBeepSoundId;

    final int FUNCTION_NONE = 0;
    final int FUNCTION_ADD = 100;
    final int FUNCTION_REMOVE = 200;
    final int FUNCTION_MOVE = 300;
    final int FUNCTION_HISTORY = 400;
    final String ACCESSPAGENAME = "BFAMPage4App01.php";

    final int REQUEST_NONE = 0;
    final int REQUEST_USERINFO = 100;
    final int REQUEST_ADDDATA = 200;

    /**
     * Scan limits per user type. CheckScanCount blocks once a count reaches the value, so UT201
     * allows scans while DailyCount is 0 to 99.
     */
    final int DAILYCOUNTLIMIT_UT201 = 100;
    final int MONTHLYCOUNTLIMIT_UT201 = 1000;
    final int DAILYCOUNTLIMIT_UT211 = 1000;
    final int MONTHLYCOUNTLIMIT_UT211 = 10000;
    final int DAILYCOUNTLIMIT_UT901 = 1000;
    final int MONTHLYCOUNTLIMIT_UT901 = 10000;

    /**
     * Message code that mHandler handles by closing the current dialog and reopening the scanner.
     */
    final int MSG_DISMISS_DIALOG = 910;

    /**
     * One timer shared by every request; each request schedules its own polling task on it, and
     * onDestroy cancels it.
     */
    Timer mTimer;
    TimerTask mTimerTask;

    /**
     * Base delay; the pause for a repeated scan is TIMEOUT+902, that is 1002 ms.
     */
    final int TIMEOUT = 100;

    /**
     * Last code accepted by onClick, compared with the next code to drop repeats; it is reset to
     * null when a request fails so the same code can be sent again.
     */
    String ScannedString = null;
    /**
     * Taken from the "Overlappible" extra; when true, the same code may be posted twice in a row.
     */
    boolean CanBeOverlapped = false;

    int FunctionType;

    String ModelInfoString = null;
    /**
     * Names from the server's ModelData array; only codes whose MN value is in this list are
     * posted.
     */
    ArrayList<String> ModelNames = new ArrayList<>();

    /**
     * User record from the server holding counts, group and type; while it is null, onClick skips
     * the limit check.
     */
    JSONObject UserInfo = null;

    /**
     * Set true by SendHttpRequest and false by the OkHttp callbacks; volatile because the callback
     * thread writes it and the timer thread reads it.
     */
    volatile boolean IsWaitingHttpResponse;
    volatile String HttpResponseString = null;
    /**
     * Tells the polling task how to parse the next reply; it is set just before each request and
     * reset to REQUEST_NONE after parsing.
     */
    int HttpRequestType = REQUEST_NONE;

    /**
     * Read from shared preferences; POSTRequest sends nothing if either is null.
     */
    String UserID, UserCode;

    /**
     * Last dialog opened by openSimpleAlertDialog, kept so that mHandler can dismiss it.
     */
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.startscan );

        et = findViewById(R.id.et);
        wv = findViewById(R.id.wv);
        bt = findViewById(R.id.bt);

        WebSettings ws;
        ws = wv.getSettings();

        Intent intent = getIntent();
        Value1 = intent.getStringExtra("Value1");
        DataType = intent.getStringExtra("DataType");

        // Stores the extra in CanBeOverlapped and logs it; the default false means repeated scans
        // are rejected.
        if( (CanBeOverlapped=intent.getBooleanExtra("Overlappible", false)) == true )
            Log.d( "[Can be Overlapped", "TRUE");
        else
            Log.d( "[Can be Overlapped", "FALSE");

        DataType = intent.getStringExtra("DataType");

        // SendHttpRequest later reads the server URL from this same preference file; missing
        // entries fall back to the built-in defaults.
        SharedPreferences kvs = getSharedPreferences( "UserInfo_BFAM", Context.MODE_PRIVATE );
        UserID = kvs.getString("UserID_BFAM", "BFAMTester2");
        UserCode = kvs.getString("UserCode_BFAM", "YOUR_USER_CODE");

        // One stream at a time, played on the alarm stream; load returns the id that every play
        // call uses.
        mPool = new SoundPool( 1, AudioManager.STREAM_ALARM, 0);
        mBeepSoundId = mPool.load( this, R.raw.zxing_beep, 1);

        mAm = (AudioManager) getSystemService( AUDIO_SERVICE );

        ws.setJavaScriptEnabled( true );

        // Only shows a toast when a page finishes loading in wv.
        wv.setWebViewClient( new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Toast.makeText( StartScan.this, "로딩 끝", Toast.LENGTH_SHORT ).show();
            }
        } );

        et.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                // The keyboard's search key works like pressing the button and then hides the
                // keyboard; returning true consumes the action, and any other action gets the
                // default handling.
                if( i== EditorInfo.IME_ACTION_SEARCH ) {
                    bt.callOnClick();

                    InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

                    return true;
                }
                else
                    return false;
            }
        } );

        integrator = new IntentIntegrator( this );
        integrator.setPrompt( "바코드를 사각형 안에 비춰주세요");
        // The library's own beep is off; onClick and the failure callback play the pool's beep
        // instead.
        integrator.setBeepEnabled( false );
        integrator.setBarcodeImageEnabled( true );
        integrator.setCaptureActivity( CaptureActivity.class );

        mTimer = new Timer();

        // HTTP 통신으로 사용자 정보를 불러옵니다.
        CheckUserInfo();
    }


    /**
     * Created with the activity, so it runs on the main thread; on MSG_DISMISS_DIALOG it closes a
     * showing dialog and reopens the scanner, and does nothing if no dialog is showing.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler()
    {
        public void handleMessage( Message msg ) {
            switch(msg.what) {
                case MSG_DISMISS_DIALOG: {
                    if( mAlertDialog !=null && mAlertDialog.isShowing() ) {
                        mAlertDialog.dismiss();

                        integrator.initiateScan();
                    }
                } break;
            }
        }
    };

    /**
     * Handles one scanned or typed code in order: limit check, repeat filter, MN extraction, model
     * match, post, beep.
     */
    public void onClick(View view) {
        String OriginalString = et.getText().toString();

        // 사용 횟수 제한을 넘었으면 중단합니다.
        if( UserInfo !=null && !CheckScanCount() )
            return;

        Log.d("[Scanned String]", OriginalString);

        if( ScannedString==null ) // 처음
            ScannedString = OriginalString;
        else if( OriginalString.equals(ScannedString) && CanBeOverlapped==false ) {
            // 중복해서 스캔된 것이라면.
            try {
                // Nothing is sent for a repeat, and ScannedString is left unchanged, so the same
                // code keeps being rejected until a different code is accepted.
                Thread.sleep( TIMEOUT+902 );
            } catch( Exception e ) {

            }

            Log.d( "[Overlapped]", "Canceled");
            mPool.play( mBeepSoundId, 1.0f, 1.0f, 0, 1, 1.0f );
            integrator.initiateScan();

            return;
        } else {
            ScannedString = OriginalString;
        }

        // 2 means no match, which gives loop 1 and two beeps; a match sets it to 1, which gives a
        // single beep through SoundId-1 at the end.
        int SoundId = 2;
        String AdaptedString;
        String ModelName=null;

        // Codes without the scheme get it added in front, so the string passed to POSTRequest has
        // the same form either way.
        if(OriginalString.startsWith( "https://")==false )
            AdaptedString = "https://" + OriginalString;
        else
            AdaptedString = OriginalString;

        if( ModelNames==null ) {
            Log.d("[? StartScan-31]", "None of ModelNames");
            mPool.play( mBeepSoundId, 1.0f, 1.0f, 0, 1, 1.0f );
            return;
        }

        // Example: "host/p?RM=1&MN=AB12&SN=9" finds "&MN=", leaves "AB12&SN=9" and yields "AB12";
        // if MN is the last pair, the whole rest is the name. A code without "&MN=", including one
        // where MN follows "?" directly, returns with no beep and no request.
        int start = AdaptedString.indexOf( "&MN=" );
        if( start<0 )
            return;

        start += 4;

        ModelName = AdaptedString.substring(start);
        start = ModelName.indexOf( "&");
        if( start>0 )
            ModelName = ModelName.substring(0, start);

        // The match is exact and case-sensitive; the first match appends DT, posts and stops the
        // loop.
        for( String Name: ModelNames ) {
            if( ModelName.equals( Name ) ) {
                SoundId = 1;

                // QR 코드의 모델명이 목록에 있다면,
                // 그 뒷부분에 타입을 명시할 수 있게 해줍니다.

                AdaptedString += "&DT=" + DataType;

                Log.d( "[Scanned]", AdaptedString );
                POSTRequest( AdaptedString );

                break;
            }
        }

        // With no match, no request is sent and no polling task runs, so the scanner is not
        // reopened from here.
        mPool.play( mBeepSoundId, 1.0f, 1.0f, 0, SoundId-1, 1.0f );
    }

    /**
     * Reads counts and type from UserInfo, defaulting to 0 and null, and compares them with the
     * limits for UT201, UT211 and UT901; any other or missing type passes. Example: UT211 with
     * DailyCount 1000 shows the daily notice and returns false, while DailyCount 999 with
     * MonthlyCount 10000 shows the monthly notice. JSON errors are logged and the check passes.
     */
    private boolean CheckScanCount() {
        try {
            Log.d( "[CheckScanCount()]", "Checking Count ....");

            int DailyCount = 0;
            int MonthlyCount = 0;
            String UserGroup = null;
            String UserType = null;

            if( UserInfo.has( "DailyCount") )
                DailyCount = UserInfo.getInt("DailyCount");

            // Uses the key as spelled here; a record without it leaves MonthlyCount at 0.
            if( UserInfo.has( "MontylyCount"))
                MonthlyCount = UserInfo.getInt( "MontylyCount");

            if( UserInfo.has( "UserGroup"))
                UserGroup = UserInfo.getString("UserGroup");

            if( UserInfo.has( "UserType"))
                UserType = UserInfo.getString("UserType");

            if( "UT201".equals(UserType) ) {
                if( DailyCount >= DAILYCOUNTLIMIT_UT201 ) {
                    openSimpleAlertDialogOnUiThread( "[Notice]", "Daily scan limit reached" );

                    return false;
                }
                if( MonthlyCount >= MONTHLYCOUNTLIMIT_UT201 ) {
                    openSimpleAlertDialogOnUiThread( "[Notice]", "Monthly scan limit reached" );

                    return false;
                }
            }

            if( "UT211".equals( UserType ) ) {
                if( DailyCount >= DAILYCOUNTLIMIT_UT211 ) {
                    openSimpleAlertDialogOnUiThread( "[Notice]", "Daily scan limit reached");

                    return false;
                }
                if( MonthlyCount >= MONTHLYCOUNTLIMIT_UT211 ) {
                    openSimpleAlertDialogOnUiThread( "[Notice]", "Monthly scan limit reached");

                    return false;
                }
            }

            if( "UT901".equals( UserType ) ) {
                if( DailyCount >= DAILYCOUNTLIMIT_UT901 ) {
                    openSimpleAlertDialogOnUiThread( "[Notice]", "Daily scan limit reached");

                    return false;
                }

                if( MonthlyCount >= MONTHLYCOUNTLIMIT_UT901 ) {
                    openSimpleAlertDialogOnUiThread( "[Notice]", "Monthly scan limit reached");

                    return false;
                }
            }
        } catch( Exception e ) {
            Log.d( "[CheckScanCount()]", "Checking Count ....");
        }

        return true;
    }

    /**
     * Splits the code URL into its query pairs, maps the known keys to form fields and posts them
     * with the user credentials as a REQUEST_ADDDATA. It returns without sending if the
     * credentials are missing, "?RM=" is absent or a pair is malformed.
     */
    public void POSTRequest( String DataUrl ) {
        String DataStructure, DataValue;

        if( UserID==null || UserCode==null )
            return;

        OkHttpClient client = new OkHttpClient();

        String I_DateString, dt=null, mn=null, mt=null, sn=null, v1=null, v2=null, v3=null, v4=null, v5=null;
        int index, index2;

        String dtUrl, Url2;

        // The intent's Value1 is the default; a V1 pair in the code overrides it.
        if( Value1.length()>0 )
            v1 = Value1;

        // Expects "?RM=" in DataUrl, else nothing is sent. Url2 then starts at "RM=" and is consumed
        // one key=value pair per pass. For example, "RM=1&MN=AB12&DT=Add" sets mn to "AB12" and dt
        // to "Add"; RM and unknown keys are skipped.
        index = DataUrl.indexOf( "?RM=" );
        if( index<0 )
            return;
        dtUrl = DataUrl.substring( 0, index );
        // index points at "?", so Url2 starts at "RM=".
        Url2 = DataUrl.substring( index+1);

        do {
            index = Url2.indexOf( "&" );
            index2 = Url2.indexOf( "=");
            // index>0 means more pairs follow; an '=' found after the '&' means the current pair
            // has no separator, and the whole request is dropped.
            if( index>0 ) {
                if( index2>index ) {
                    Log.d("[POSTRequest() - 11]", "Wrong String : " + Url2);

                    return;
                }

                DataStructure = Url2.substring( 0, index2 );     // DataStructure
                DataValue = Url2.substring( index2+1, index );
                Url2 = Url2.substring( index+1 );
            }
            else {
                // No '&' is left, so this is the last pair; setting Url2 to null ends the loop.
                DataStructure = Url2.substring( 0, index2 );     // DataStructure
                DataValue = Url2.substring( index2+1 );

                Url2 = null;
            }

            if( DataStructure.equals( "DT" ) ) {              // DataType
                dt = DataValue;
            } else if( DataStructure.equals( "MN" ) ) {       // Model Number
                mn = DataValue;
            } else if( DataStructure.equals( "MT" ) ) {
                mt = DataValue;
            } else if( DataStructure.equals( "SN" ) ) { // Serial Number
                sn = DataValue;
            } else if( DataStructure.equals( "V1" ) ) {
                v1 = DataValue;
            } else if( DataStructure.equals( "V2" ) ) {
                v2 = DataValue;
            } else if( DataStructure.equals( "V3" ) ) {
                v3 = DataValue;
            } else if( DataStructure.equals( "V4" ) ) {
                v4 = DataValue;
            } else if( DataStructure.equals( "V5" ) ) {
                v5 = DataValue;
            }
        } while( Url2!=null );

        Log.d( "[Requesting ...(11)]", DataUrl);

        FormBody.Builder formbuilder = new FormBody.Builder();

        try {
            formbuilder.add( "UserID", UserID );
            formbuilder.add("UserCode", UserCode);

            // "Update" in the intent's DataType selects UpdateData; any other value selects
            // AddData.
            if( DataType.equals( "Update" ) )
                formbuilder.add( "RequestType", "UpdateData" );
            else
                formbuilder.add( "RequestType", "AddData" );


            // Sending time from the device clock.
            I_DateString = GetDateString();     // Current Date

            formbuilder.add( "UserID", UserID );
            formbuilder.add( "UserCode", UserCode );

            // For URLs from onClick, the appended DT pair is parsed last, so dt equals DataType
            // whenever this field is added.
            if( dt!=null )
                formbuilder.add( "DataType", DataType );
            if( mn!=null )
                formbuilder.add( "ModelName", mn );
            if( mt!=null )
                formbuilder.add( "ModelType", mt );
            if( sn!=null )
                formbuilder.add( "SerialNo", sn );
            formbuilder.add( "I_Date", I_DateString );
            if( v1!=null )
                formbuilder.add( "Value1", v1 );
            if( v2!=null )
                formbuilder.add( "Value2", v2 );
            if( v3!=null )
                formbuilder.add( "Value3", v3 );
            if( v4!=null )
                formbuilder.add( "Value4", v4 );
            if( v5!=null )
                formbuilder.add( "Value5", v5 );
        } catch( Exception e ) {
            Log.d( "[??? POSTRequest()]", e.toString());
            return;
        }

        RequestBody formbody = formbuilder.build();
        // Set before sending so the polling task parses the reply as an add-data result.
        HttpRequestType = REQUEST_ADDDATA;
        HttpResponseString = null;

        SendHttpRequest( formbody );
    }

    /**
     * Builds an OK-only dialog and keeps it in mAlertDialog for mHandler; it must run on the UI
     * thread.
     */
    private void openSimpleAlertDialog( String Title, String Body ) {
        AlertDialog.Builder ADB = new AlertDialog.Builder( this );

        ADB.setTitle( Title)
                .setMessage( Body )
                .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                } );

        mAlertDialog = ADB.create();
        mAlertDialog.show();
    }

    /**
     * Can be called from any thread, including the OkHttp callback; no dialog is built if the
     * activity is finishing.
     */
    private void openSimpleAlertDialogOnUiThread( String Title, String Body ) {
        runOnUiThread( new Runnable() {
            public void run() {
                // UI 변경 작업 혹은 UI 변경 메소드 호출
                if( !isFinishing() )
                    openSimpleAlertDialog( Title, Body );
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer drops any pending polling task, and releasing the pool frees the
        // beep clip.
        mTimer.cancel();
        mPool.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back starts ScanQR as a new activity and closes this one, replacing the default back
        // handling.
        Intent intent = new Intent( this, ScanQR.class );
        startActivity(intent);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not the scanner's, and those go to
        // super. A cancelled scan has null contents, so nothing happens and the scanner is not
        // reopened.
        IntentResult result = IntentIntegrator.parseActivityResult( requestCode, resultCode, intent );
        if (result != null) {
            if( result.getContents() != null ) {
                et.setText( result.getContents() );
                bt.callOnClick();

                Toast.makeText(
                        this, "Scanned: " + result.getContents(),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private String GetDateString() {
        // Formats the current time in the device's default time zone with 24-hour hours.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        Date date = Calendar.getInstance().getTime();

        return sdf.format( date );
    }

    /**
     * Posts a LoadUserInfo request; the polling task fills ModelNames and UserInfo from the reply.
     */
    private void CheckUserInfo() {
        FormBody.Builder formbuilder = new FormBody.Builder();

        try {
            formbuilder.add( "UserID", UserID );
            formbuilder.add( "UserCode", UserCode );

            formbuilder.add( "RequestType", "LoadUserInfo" );
        } catch( Exception e ) {
            return;
        }

        HttpRequestType = REQUEST_USERINFO;
        RequestBody formbody = formbuilder.build();
        HttpResponseString = null;

        SendHttpRequest( formbody );
    }

    /**
     * Runs every 500 ms until the flag is false, then cancels itself and reopens the scanner
     * before parsing the reply. A null reply, as after a failure, stops right after the scanner is
     * reopened.
     */
    private TimerTask CreateTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if( IsWaitingHttpResponse==false ) {
                    JSONObject jsonObject;
                    JSONArray jsonArray;

                    this.cancel();
                    integrator.initiateScan();

                    jsonObject = null;
                    try {
                        // A reply that is not JSON leaves jsonObject null; the getters below then
                        // throw, and their catch blocks only log.
                        jsonObject = new JSONObject( HttpResponseString );
                    } catch( Exception e ) {
                        Log.d("[??? HttpResponseString]", String.valueOf(HttpResponseString));
                    }
                    if( HttpResponseString == null ) {
                        return;
                    }
                    // REQUEST_USERINFO loads the model names and the user record; REQUEST_ADDDATA
                    // only refreshes the record, so updated counts come back after each post.
                    switch( HttpRequestType ) {
                        case REQUEST_USERINFO:
                            HttpRequestType = REQUEST_NONE;

                            try {
                                // Entries are appended to ModelNames; an entry without ModelName
                                // throws and ends the loop, keeping the names already added.
                                jsonArray = jsonObject.getJSONArray("ModelData");

                                for (int i = 0; i < jsonArray.length(); ++i) {
                                    JSONObject modelObject;
                                    String ModelName;

                                    modelObject = jsonArray.getJSONObject(i);
                                    Log.d("[jsonObj]", modelObject.toString());

                                    ModelName = modelObject.getString( "ModelName");
                                    ModelNames.add( ModelName );
                                }
                            } catch( Exception e ) {
                                Log.d("[??? ModelData]", e.toString());
                            }
                            try {
                                UserInfo = jsonObject.getJSONObject( "UserInfo" );
                            } catch( Exception e ) {
                                Log.d( "[??? UserInfo]", e.toString());
                            }
                            break;
                        case REQUEST_ADDDATA:
                            HttpRequestType = REQUEST_NONE;

                            try {
                                UserInfo = jsonObject.getJSONObject( "UserInfo" );
                            } catch( Exception e ) {
                                Log.d( "[??? UserInfo]", e.toString());
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * Builds the stored server URL plus the path segments BDS and ACCESSPAGENAME, then posts the
     * form. The polling task starts after 100 ms and repeats every 500 ms, and the reply arrives
     * on OkHttp's callback thread.
     */
    private void SendHttpRequest( RequestBody formbody ) {
        OkHttpClient client = new OkHttpClient();

        Log.d( "[HTTP]", "Sending HTTP Request ...");

        HttpUrl httpurl = HttpUrl.get( getSharedPreferences( "UserInfo_BFAM", Context.MODE_PRIVATE )
                .getString( "ServerURL_BFAM", "https://www.scanservice.example" ) )
                .newBuilder()
                .addPathSegment("BDS")
                .addPathSegment(ACCESSPAGENAME)
                .build();

        Request request = new Request.Builder()
                .url( httpurl )
                .post( formbody )
                .build();

        // The flag is raised before the call is enqueued, so the first poll waits for this call's
        // callback.
        IsWaitingHttpResponse = true;
        mTimerTask = CreateTimerTask();
        mTimer.schedule( mTimerTask, 100, 500 );

        client.newCall(request).enqueue( new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Call( 원격 실행 ) 을 실패했거나, Connection 에러, 타임아웃 시 실행됩니다.

                IsWaitingHttpResponse = false;
                // Clearing ScannedString lets the same code be posted again after a failure; the
                // double beep and the error dialog report it.
                HttpResponseString = null;
                ScannedString = null;
                mPool.play( mBeepSoundId, 1.0f, 1.0f, 0, 1, 1.0f );

                openSimpleAlertDialogOnUiThread( "[Error]", "Check Communication" );
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // 서버가 응답하면 HTTP 상태 코드와 관계없이 실행됩니다.

                final String rs = response.body().string();
                // The body is stored before the flag is cleared, so the polling task never
                // sees "not waiting" while the reply is still unset.
                HttpResponseString = rs;

                IsWaitingHttpResponse = false;

                Log.d("[Response-1]", response.toString());
                Log.d("[Response-2]", rs);
            }
        } );
    }
}
