/*
 * Builds printable QR labels for product models and sends them to the user by email. Each label is
 * a QR code that encodes a page URL with model name, model type and serial number query
 * parameters, with a text strip above it showing the model name and serial. On creation the
 * spinner gets three placeholder models, then a LoadUserInfo form request is posted. A Timer task
 * polls the volatile response fields every 500 ms; once the reply is in, it re-enables the
 * buttons, stores the email address and replaces the spinner items with the server's ModelData.
 * The two buttons render one label or a range of labels, save them as PNG files (ranges packed 12
 * to a sheet), open an email chooser when an address is known and preview the first saved file.
 */
package com.pelrevo.bfam_v12;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

/**
 * Holds the view references, the model list and the state shared by the OkHttp callback thread,
 * the Timer thread and the UI thread.
 */
public class CreateQR extends AppCompatActivity {

    private ImageView iv;
    private Button btnSave, btnMS;
    private EditText etModelname, etModelType, etSNStart, etSNEnd, etPageURL;
    private String text;

    /**
     * Request kinds stored in HttpRequestType before a request is sent; the polling task's switch
     * handles only REQUEST_USERINFO.
     */
    final int REQUEST_USERINFO	= 100;
    final int REQUEST_HISTORY	= 200;
    final int REQUEST_DAILY	    = 300;
    final int REQUEST_NONE	    = 0;
    /**
     * Last path segment of the backend URL, added after the "BDS" segment in SendHttpRequest.
     */
    final String ACCESSPAGENAME = "BFAMPage4App01.php";

    Spinner spModelList;
    /**
     * Created in onCreate and cancelled in onDestroy; each request schedules a fresh polling task
     * on it.
     */
    Timer mTimer;
    TimerTask mTimerTask;

    /**
     * Parsed reply of the LoadUserInfo request, assigned on the timer thread.
     */
    JSONObject LoginInfo = null;
    String UserID, UserCode;

    /**
     * Volatile because the OkHttp callback writes these and the timer thread reads them. The
     * callback stores the body before clearing the flag, so once the poller sees false it also
     * sees the body.
     */
    volatile boolean IsWaitingHttpResponse = false;
    volatile String  HttpResponseString = null;
    String ModelName, ModelType, SerialNo, PageURL;
    /**
     * Model objects behind the spinner; the selected spinner position is used directly as an index
     * into this list.
     */
    ArrayList<JSONObject> ModelInfos;
    /**
     * Tells the polling task how to treat the reply; reset to REQUEST_NONE once a user-info reply
     * is consumed.
     */
    int     HttpRequestType = REQUEST_NONE;
    /**
     * Null means no email is sent after labels are saved; filled from the EmailAddress key of the
     * login reply.
     */
    String  EmailAddress = null;

    /**
     * Wires up the views, loads the stored credentials, seeds the spinner, attaches the listeners
     * and finally starts the user-info request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_qr);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("[BFAM]  Create QR");

        iv          = findViewById(R.id.iv_qrcode);
        btnMS       = findViewById(R.id.bt_makensend);
        btnSave     = findViewById(R.id.bt_makensave);
        etModelname = findViewById(R.id.et_modelname);
        etModelType = findViewById(R.id.et_modeltype);
        etSNStart   = findViewById(R.id.et_sn_start);
        etSNEnd     = findViewById(R.id.et_sn_end);
        etPageURL   = findViewById(R.id.et_pageurl);
        spModelList = findViewById(R.id.sp_modellist);

        // Fixed fallback credentials are used when nothing is stored; the same preferences file
        // also supplies the server URL in SendHttpRequest.
        SharedPreferences setting = getSharedPreferences("UserInfo_BFAM", MODE_PRIVATE);
        UserID = setting.getString("UserID_BFAM", "BFAMTester2");
        UserCode = setting.getString("UserCode_BFAM", "BFAMTester@");
        Log.d("[Start UserID]", UserID);

        // Must exist before SetSpinnerItems(null), which appends the three placeholder models to
        // it.
        ModelInfos = new ArrayList<JSONObject>();
        SetSpinnerItems(null);

        spModelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int ipos, long id) {
                // ModelName and ModelType are required: if either is missing, getString throws and
                // the catch only logs, leaving the fields set so far. A missing SerialNo sets the
                // start serial to 100 and a missing Value1 sets the page URL to "-". Example:
                // {"ModelName":"A","ModelType":"B"} fills A, B, 100 and "-".
                JSONObject tmpJson = ModelInfos.get(ipos);
                try {
                    etModelname.setText(tmpJson.getString("ModelName"));
                    etModelType.setText(tmpJson.getString("ModelType"));
                    if (tmpJson.has("SerialNo"))    etSNStart.setText(tmpJson.getString("SerialNo"));
                    else                            etSNStart.setText("100");
                    if (tmpJson.has("Value1"))      etPageURL.setText(tmpJson.getString("Value1"));
                    else                            etPageURL.setText("-");
                }catch (Exception e)
                {
                    Log.d("[CREATE-QR]", tmpJson.toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With an empty list the user gets a notice on the UI thread; otherwise the first
                // model is loaded, and any read error is ignored.
                if (ModelInfos.size() < 1) {
                    openSimpleAlertDialogOnUiThread("[Notice]", " Add Model using the menu 'Manage Data' > 'Model'");
                }
                else {
                    try {
                        JSONObject tmpJson = ModelInfos.get(0);
                        etModelname.setText(tmpJson.getString("ModelName"));
                        etModelType.setText(tmpJson.getString("ModelType"));
                        if (tmpJson.has("SerialNo"))    etSNStart.setText(tmpJson.getString("SerialNo"));
                        else                            etSNStart.setText("100");
                        if (tmpJson.has("Value1"))      etPageURL.setText(tmpJson.getString("Value1"));
                        else                            etPageURL.setText("-");
                    }catch (Exception e)
                    {

                    }
                }

            }
        });

        // Makes one label from the start serial only; the end field is ignored here.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("[Save(1)]", "Making Single QR Images");
                int SNo;
                try {
                    // Empty or non-numeric input shows an error dialog and aborts. Zero and
                    // negative numbers pass this check.
                    SNo = new Integer(etSNStart.getText().toString());
                }catch (Exception e)
                {
                    openSimpleAlertDialog("Error in Start SNo", "It must be a number preferrly over 100");
                    return;
                }
                String modelName = etModelname.getText().toString();
                String modelType = etModelType.getText().toString();
                String pageURL  = etPageURL.getText().toString();
                // A page URL that does not start with "http" is treated as relative and appended
                // to a fixed base, so "-" becomes the base followed by "-".
                if (!pageURL.startsWith("http")) pageURL = "https://.../" + pageURL;
                Bitmap bmpText = MakeTextImage(modelName, SNo);
                // Parameters are concatenated as typed, so the QR content holds RM=0 followed by
                // MN, MT and SN exactly as entered.
                String qrCodeData  = pageURL + "?RM=0&MN=" + modelName;
                        qrCodeData += "&MT=" + modelType;
                        qrCodeData += "&SN=" + SNo;
                Bitmap bmpQR = MakeQRCode(qrCodeData);
                ArrayList<Bitmap> bitmaps4QR = new ArrayList<Bitmap>();
                bitmaps4QR.add(MakeQRImage(bmpQR, bmpText));

                // In mode 0 the returned list is never null, but its only path is null when
                // writing the file failed.
                ArrayList<String> ImageFiles = SaveQRImages(bitmaps4QR, 0);
                if (ImageFiles == null) return;

                if (EmailAddress != null) {
                    SendEmailwImages(EmailAddress,
                            "[BFAM] QR Codes", "Images attached", ImageFiles);
                } else {
                    Log.d("[?? EmailAddress]", "EmailAddress is not defined");
                }

                // Reloads the saved PNG from disk, so the preview shows the label as it was
                // written.
                Bitmap mybitmap = BitmapFactory.decodeFile(ImageFiles.get(0));
                if(mybitmap!=null){
                    iv.setImageBitmap(mybitmap);
                }else{
                    Log.d("[Bitmap not loaded]", ImageFiles.get(0));
                }
            }
        });

        btnMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("[Save(2)]", "Making Multiple QR Images");
                int NoStart = -100,  NoEnd = -100, SNo;
                try {
                    NoStart = new Integer(etSNStart.getText().toString());
                }catch (Exception e)
                {
                    openSimpleAlertDialog("Error in Start SNo", "It must be a number preferrly over 100");
                    return;
                }
                try {
                    NoEnd = new Integer(etSNEnd.getText().toString());
                }catch (Exception e)
                {
                    // End SNo is optional
                }
                // Normalises the range. A start above 0 and an end above 0: if start exceeds end,
                // end becomes start+20, so 150 and 120 give 150..170 (21 labels). A start above 0
                // with no valid end gives one label. A start of 0 or less with an end above 1
                // gives 1..end; otherwise the range is just 100. An unparsable end stays at -100.
                if (NoStart > 0) {
                    if (NoEnd > 0) NoEnd = (NoStart > NoEnd) ? NoStart + 20 : NoEnd;
                    else           NoEnd = NoStart;
                }
                else
                {
                    if (NoEnd > 1) {
                        NoStart = 1;
                    }
                    else {
                        NoStart = 100;
                        NoEnd = 100;
                    }
                }
                // Inclusive count: 100..130 gives 31 labels. Ranges of more than 120 are refused
                // with a dialog.
                int iNoQRCodes = NoEnd - NoStart + 1;
                if (iNoQRCodes > 120)
                {
                    openSimpleAlertDialog("Too much number of QR codes", "Need to be below 100");
                    return;
                }
                ArrayList<Bitmap> bitmaps4QR = new ArrayList<Bitmap>();
                // The counter is incremented before use inside the loop, so it starts one below
                // NoStart and the codes carry NoStart..NoEnd.
                SNo = NoStart - 1;
                Log.d("[Save(2-1)]", "Making Multiple QR Images : " + iNoQRCodes);
                for (int i = 0; i < iNoQRCodes; i++) {
                    SNo ++;
                    // The fields are re-read on each pass but cannot change during the loop, so
                    // every label shares the model, type and URL.
                    String modelName = etModelname.getText().toString();
                    String modelType = etModelType.getText().toString();
                    String pageURL  = etPageURL.getText().toString();
                    if (!pageURL.startsWith("http")) pageURL = "https://.../" + pageURL;
                    Bitmap bmpText = MakeTextImage(modelName, SNo);
                    String qrCodeData  = pageURL + "?RM=0&MN=" + modelName;
                    qrCodeData += "&MT=" + modelType;
                    qrCodeData += "&SN=" + SNo;
                    Bitmap bmpQR = MakeQRCode(qrCodeData);

                    // Shows each bare QR as it is built; the preview is replaced after saving.
                    if (bmpQR != null) iv.setImageBitmap(bmpQR);
                    bitmaps4QR.add(MakeQRImage(bmpQR, bmpText));
                }
                ArrayList<String> ImageFiles;
                // A single label is saved on its own; two or more are packed onto 12-label sheets.
                if (iNoQRCodes == 1) ImageFiles = SaveQRImages(bitmaps4QR, 0);
                else                 ImageFiles = SaveQRImages(bitmaps4QR, 1);
                // SaveQRImages returns null only when it was given no images in combining mode.
                if (ImageFiles == null) return;

                if (EmailAddress != null) {
                    SendEmailwImages(EmailAddress,
                            "[BFAM] QR Codes", "Images attached", ImageFiles);
                }
                Bitmap mybitmap = BitmapFactory.decodeFile(ImageFiles.get(0));
                if(mybitmap!=null){
                    iv.setImageBitmap(mybitmap);
                }else{
                    Log.d("[Bitmap not loaded]", ImageFiles.get(0));
                }

            }
        });

        // The timer must exist before CheckUserInfo, because SendHttpRequest schedules the polling
        // task on it.
        mTimer = new Timer();
        CheckUserInfo();
    }

    /**
     * Called from the timer thread, so the dialog is routed through the UI-thread helper.
     */
    private void ShowResponseMessage(String msg)
    {
        String title = "[Message]";
        openSimpleAlertDialogOnUiThread(title, msg);
    }
    /**
     * Returns a polling task. Ticks do nothing while a request is pending; the first tick after
     * the flag clears cancels the task, so the reply is handled once. It then re-enables the
     * buttons and parses the reply.
     */
    private TimerTask CreateTimerTask()
    {
        return new TimerTask()
        {
            @Override
            public void run()
            {
                if (IsWaitingHttpResponse == false)
                {
                    // Cancelling first stops later ticks from handling the same reply again.
                    this.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EnableAllButtons(true);
                        }
                    });
                    JSONObject jsonObj = null;
                    try {
                        // A reply that is not a JSON object is logged and jsonObj stays null. A
                        // reply carrying a "Message" key is shown as a dialog and ends handling
                        // before the switch.
                        jsonObj = new JSONObject(HttpResponseString);
                        if (jsonObj.has("Message")) {
                            ShowResponseMessage(jsonObj.getString("Message"));
                            return;
                        }
                    } catch (Exception e) {
                        Log.d("[??? HttpResponseString]", String.valueOf(HttpResponseString));
                    }
                    switch (HttpRequestType) {
                        // Any failure to read ModelData, including an unparsed reply where jsonObj
                        // is null, lands in the catch and clears EmailAddress.
                        case REQUEST_USERINFO: { // for Login
                            HttpRequestType = REQUEST_NONE;
                            if (HttpResponseString == null) return;
                            try {
                                LoginInfo = jsonObj;
                                final JSONArray CellData = LoginInfo.getJSONArray("ModelData");
                                if (LoginInfo.has("EmailAddress")) {
                                    EmailAddress = LoginInfo.getString("EmailAddress");
                                } else {
                                    EmailAddress = null;
                                }
                                // Views may only be changed on the UI thread, so the spinner
                                // refresh is posted there; CellData is final so the Runnable can
                                // capture it.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SetSpinnerItems(CellData);
                                    }
                                });
                            } catch (Exception e) {
                                EmailAddress = null;
                                Log.d("[TimerTask-Login]", e.toString());
                            }
                        }
                        break;
                    }
                }
            }
        };
    }
    /**
     * Uses the same main menu as the other screens, letting the user move between them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Each navigation item starts its screen and finishes this one. Create QR returns true because
     * this is already that screen. Other items fall through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        Intent intent;
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        if (id == R.id.action_scanqr) {
            intent = new Intent(this, ScanQR.class);
            startActivity(intent);
            finish();
        }
        if (id == R.id.action_createqr) {
            return true;
        }
        if (id == R.id.action_managedata) {
            intent = new Intent(this, ManageData.class);
            startActivity(intent);
            finish();
        }
        if (id == R.id.action_subscribe) {
            intent = new Intent(this, Subscribe.class);
            startActivity(intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Buttons are off while a request is pending and back on once the poller sees the reply.
     */
    private void EnableAllButtons(boolean bTrueFalse)
    {
        btnMS.setEnabled(bTrueFalse);
        btnSave.setEnabled(bTrueFalse);
    }

    /**
     * With null, appends three placeholder models (serial 100) to the current list. With server
     * data, replaces the list and skips entries that are not JSON objects. Then shows each entry's
     * ModelName in the spinner.
     */
    private void SetSpinnerItems(JSONArray serverData)
    {
        String ModelName, ModelType;
        JSONObject tmpJson;
        ArrayList<String> al = new ArrayList<String>(); // for spinner bar
        if (serverData == null)
        {
            for (int i = 0; i < 3; i++)
            {
                ModelName   = "BFAM.MN-" + (i + 1);
                ModelType   = "BMAM.MT-" + (i + 1);
                tmpJson = new JSONObject();
                try {
                    tmpJson.put("ModelName", ModelName);
                    tmpJson.put("ModelType", ModelType);
                    tmpJson.put("SerialNo", "100");
                }catch (Exception e){}
                ModelInfos.add(tmpJson);
            }

        }
        else {
            // A new list drops the placeholder models added in onCreate.
            ModelInfos = new ArrayList<JSONObject>();
            int iLength = serverData.length();
            for (int i = 0; i < iLength; i++) {
                try {
                    tmpJson = serverData.getJSONObject(i);
                    ModelInfos.add(tmpJson);
                }catch (Exception e){Log.d("[??tmpJson]", e.toString());}
            }
        }
        // Entries without ModelName get no spinner row.
        for(JSONObject json: ModelInfos){
            try {
                al.add(json.getString("ModelName"));
            }catch (Exception e){}
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,android.R.layout.simple_spinner_item, al);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spModelList.setAdapter(adapter);

    }
    /**
     * Cancelling the timer stops any polling task still scheduled once the activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        mTimer.cancel();
        super.onDestroy();
    }

    /**
     * Mode 0 saves only the first bitmap. Any other mode groups the bitmaps 12 to a sheet and
     * saves each sheet with a "(n)" tag. Returns the saved paths, or null when there was nothing
     * to combine.
     */
    private ArrayList<String>  SaveQRImages(ArrayList<Bitmap> bitmaps4QR, int iCombine)
    {
        ArrayList<Bitmap> bitmaps4Combine = new ArrayList<Bitmap>();
        ArrayList<String> ImageFiles = new ArrayList<String>();
        if (iCombine == 0)
        {
            Bitmap bmp = bitmaps4QR.get(0);
            String imgSaved = SaveQRImage(bmp, null);
            ImageFiles.add(imgSaved);
            return ImageFiles;
        }
        int iCount = 0;
        int iBmpCount = 0;
        // 12 QR images are combined into one sheet
        for (Bitmap bmp:bitmaps4QR)
        {
            bitmaps4Combine.add(bmp);
            iCount++;
            iBmpCount++;
            // Every 12th image closes a sheet. Example: 25 images give sheets tagged (1) and (2)
            // plus (3) holding the last image; 24 give exactly two.
            if (iCount%12 == 0)
            {
                Bitmap bmpCombine = CombineQRImages(bitmaps4Combine);
                iBmpCount = 0;
                String imgSaved = SaveQRImage(bmpCombine, "(" + iCount/12 + ")");
                ImageFiles.add(imgSaved);
                bitmaps4Combine.clear();
            }
        }
        // iBmpCount counts images on the unfinished last sheet; it is zero when the total is a
        // multiple of 12.
        if (iBmpCount > 0) {
            Bitmap bmpCombine = CombineQRImages(bitmaps4Combine);
            String tag = "(" + (iCount/12 + 1) + ")";
            String imgSaved = SaveQRImage(bmpCombine, tag);
            ImageFiles.add(imgSaved);
            bitmaps4Combine.clear();
        }
        return (iCount > 0) ? ImageFiles : null;
    }

    private void SendEmail_1(String targetE, String sub, String bodyMsg, ArrayList<String> ImageFiles)
    {
        Log.d("[Sending Email ...]", targetE);
        Intent send=new Intent(Intent.ACTION_SEND_MULTIPLE);
        send.setType("plain/text");
        send.putExtra(Intent.EXTRA_EMAIL, new String[]{targetE});

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String img:ImageFiles) {
            File file = new File(img);
            uris.add(Uri.fromFile(file));
        }
        send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }
    /**
     * Turns each path into a content URI under the app's FileProvider authority and opens a
     * chooser, so the user picks the app that sends the email with the attachments.
     */
    private void SendEmailwImages(String targetE, String sub, String bodyMsg, ArrayList<String> ImageFiles)
    {
        Log.d("[Sending Email ...]", targetE);
        Intent send=new Intent(Intent.ACTION_SEND_MULTIPLE);
        send.setType("plain/text");
        send.putExtra(Intent.EXTRA_EMAIL, new String[]{targetE});
        send.putExtra(Intent.EXTRA_SUBJECT, sub);
        send.putExtra(Intent.EXTRA_TEXT, bodyMsg);

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String img:ImageFiles) {
            File file = new File(img);
            Uri u = FileProvider.getUriForFile(
                    getApplicationContext(),
                    "com.pelrevo.bfam_v12.fileprovider",
                    file);
            uris.add(u);
        }
        send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(send, "Send email ..."));
    }
    /**
     * Writes into BFAMImages under the app's private files directory. If mkdirs fails, that is
     * only logged; createTempFile then throws and null is returned. With tag "(2)" the prefix is
     * QRImage4BFAM, the seconds timestamp, then "(2)_". createTempFile adds a unique part, so
     * saves in the same second do not collide.
     */
    private String SaveQRImage(Bitmap bmpQR, String tag)
    {
        String path = getApplicationContext().getFilesDir().getPath();
        String subPath = "BFAMImages";
        File fBFAMImages = new File(path + "/" + subPath);
        String pathImages = fBFAMImages.getAbsolutePath();
        if (!fBFAMImages.exists()) {
            if (fBFAMImages.mkdirs()) {
                Log.d("[Dir Made]", fBFAMImages.getAbsolutePath());
            } else {
                Log.d("[Dir Failed]", fBFAMImages.getAbsolutePath());
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String baseName = (tag == null) ?
                "QRImage4BFAM" + timeStamp + "_" : "QRImage4BFAM" + timeStamp + tag + "_";
        try {
            File exportFile = File.createTempFile(baseName, ".png", fBFAMImages);
            FileOutputStream out = new FileOutputStream(exportFile);
            // PNG is lossless, so the quality value does not change the output.
            bmpQR.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Log.d("[!! Image Saving]", exportFile.getAbsolutePath());
            return exportFile.getAbsolutePath();
        }catch (Exception e) {
            Log.d("[?? Image Saving]", e.toString());
            return  null;
        }
    }

    /**
     * Encodes the text into a 200x200 module matrix and renders it as a bitmap; any encoding error
     * yields null.
     */
    private Bitmap MakeQRCode(String QRData)
    {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(QRData, BarcodeFormat.QR_CODE, 200, 200);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            return barcodeEncoder.createBitmap(bitMatrix);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws a 200x20 transparent strip. The model name starts at x=20 and "/ " plus the serial at
     * x=120, both on baseline y=20, the bottom edge. Serial 101 reads "/ 101"; a name wider than
     * 100 px runs into the serial.
     */
    private Bitmap MakeTextImage(String ModelName, int SNo)
    {
        int iBmpWidth = 200, iBmpHeight = 20;
        int iTextSize = 12;
        Bitmap bmp = Bitmap.createBitmap(iBmpWidth, iBmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setTextSize(iTextSize);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        paint.setColor(Color.BLACK);

        canvas.drawText(ModelName, 20, 20, paint);
        canvas.drawText("/ " + SNo, 120, 20, paint);

        return bmp;
    }

    /**
     * The 220x230 scaled copy of the QR sets the label size and the background. The original
     * 200x200 QR is then drawn at (10,20), covering 10..210 by 20..220, and the text strip goes on
     * top at (10,0).
     */
    private Bitmap MakeQRImage(Bitmap bmpQR, Bitmap bmpText)
    {
        Paint paint  = new Paint();
        paint.setDither(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        Bitmap bmp = Bitmap.createScaledBitmap(bmpQR, 220, 230, true);
        Canvas canvas = new Canvas(bmp);

        canvas.drawBitmap(bmpQR, 10f, 20f, paint);
        canvas.drawBitmap(bmpText, 10f, 0f, paint);

        return bmp;
    }

    /**
     * Packs up to 12 labels in a grid of 3 columns 220 px apart and rows 250 px apart. The fourth
     * row starts at y=760, and its 230 px labels end at 990, inside the 1000 px height.
     */
    private Bitmap CombineQRImages(ArrayList<Bitmap> bmps)
    {
        int iWidth = 220;
        int iHeight = 250;
        Paint paint  = new Paint();
        paint.setDither(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        int iWidthTot = iWidth * 3; // 3 items in a row
        int iHeightTot = 1000;
        Bitmap bmpTotal = Bitmap.createBitmap(iWidthTot, iHeightTot, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpTotal);
        int iColumn = 0, iRow = 0;
        for (Bitmap bmp:bmps) {
            // Fills columns left to right before moving down, so the fourth label starts row 1 at
            // y=260.
            canvas.drawBitmap(bmp, (10 + iColumn * iWidth), (10 + iRow * iHeight), paint);
            iColumn++;
            if (iColumn >= 3) {
                iRow ++;
                iColumn = 0;
            }
        }

        return bmpTotal;
    }
    /**
     * Builds and shows the dialog at once, so it must run on the UI thread; calls from other
     * threads go through the helper below.
     */
    private void openSimpleAlertDialog(String title, String bodyString)
    {
        AlertDialog aDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(bodyString)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
    /**
     * Posts to the UI thread and skips the dialog when the activity is already finishing.
     */
    private void openSimpleAlertDialogOnUiThread(String title, String bodyString)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) openSimpleAlertDialog(title, bodyString);
            }
        });
    }
    /**
     * Back always returns to MainActivity and closes this screen, as the settings menu item does.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent;
        intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
    /**
     * Sends a form POST to the backend page (ServerURL_BFAM, if set); the caller sets
     * HttpRequestType first, since the poller uses it to decide how to handle the reply.
     */
    private void SendHttpRequest(RequestBody rbody)
    {
        // A new client is created for each request.
        OkHttpClient client = new OkHttpClient();
        Log.d("[HTTP]", "Sending HTTP Request ...");
        // Uses the stored server URL, or the default when none is set, and appends the "BDS" and
        // page-name segments. HttpUrl.get throws if the stored value is not a valid http or https
        // URL.
        HttpUrl furl = HttpUrl.get(getSharedPreferences("UserInfo_BFAM", MODE_PRIVATE).getString("ServerURL_BFAM",
                "https://app-backend.example")).newBuilder().addPathSegment("BDS").addPathSegment(ACCESSPAGENAME)
                .build();
        Request request = new Request.Builder().url(furl).post(rbody).build();

        // The flag is set before the call is enqueued, so a fast reply clearing it cannot be
        // overwritten by a later true. The poller first runs after 100 ms and then every 500 ms.
        IsWaitingHttpResponse = true;
        mTimerTask = CreateTimerTask();
        mTimer.schedule(mTimerTask, 100, 500);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                IsWaitingHttpResponse = false;
                HttpResponseString = null;
                openSimpleAlertDialogOnUiThread("[Error]", "Check Communication");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully and stored before the flag is cleared, which the poller
                // relies on.
                String responseData = response.body().string();
                HttpResponseString = responseData;
                IsWaitingHttpResponse = false;
                Log.d("[Response-1]", response.toString());
                Log.d("[Response-2]", responseData);
            }
        });

    }
    /**
     * Builds the LoadUserInfo form from the stored credentials. If building throws, it returns
     * without sending and the buttons stay enabled. Otherwise it sets the request type for the
     * poller, clears any old reply and disables the buttons before sending.
     */
    private void CheckUserInfo()
    {
        RequestBody rbody;
        FormBody.Builder builder = new FormBody.Builder();
        try {
            builder.add("UserID", UserID);
            builder.add("UserCode", UserCode);
            builder.add("RequestType", "LoadUserInfo");
        }catch (Exception e)
        {
            return;
        }
        HttpRequestType = REQUEST_USERINFO;
        rbody = builder.build();
        HttpResponseString = null;
        EnableAllButtons(false);

        SendHttpRequest(rbody);


    }

}
