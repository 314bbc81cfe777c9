/*
 * Drives the CreateQR screen under Robolectric against a BackendStub started fresh for each test,
 * and checks the QR images it writes and the share intents it starts. Each test stores a user
 * through Backend before open() builds the activity, because the screen loads that user's models
 * as it starts; waitFor loops then let the reply reach the spinner and fields. images() lists the
 * BFAMImages folder under the app's files directory, and decode() cuts one 200x200 code out of a
 * saved image and reads it with zxing. The assertions therefore check the encoded URL and serial
 * numbers, not only file counts.
 */
package com.pelrevo.bfam_v12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Create QR makes labelled QR images and offers them for sharing. */
@RunWith(RobolectricTestRunner.class)
public class CreateQRTest {

    /**
     * Created in startBackend before each test and stopped in stop() after the activity is
     * destroyed.
     */
    Backend backend;
    /**
     * Set by open(). stop() destroys it with no null check, so every test here calls open().
     */
    ActivityController<CreateQR> controller;
    CreateQR screen;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
    }

    @After
    public void stop() {
        controller.destroy();
        backend.stop();
    }

    void open() {
        controller = Robolectric.buildActivity(CreateQR.class).setup();
        screen = controller.get();
    }

    EditText field(int id) {
        return screen.findViewById(id);
    }

    /**
     * listFiles gives null when the folder does not exist, and that becomes an empty list. Sorting
     * with null uses File's natural path order, which puts the sheet named with (1) before the one
     * named with (2); the sheet assertions rely on that order.
     */
    List<File> images() {
        File[] files = new File(screen.getFilesDir(), "BFAMImages").listFiles();
        List<File> list = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        list.sort(null);
        return list;
    }

    /** Decodes the 200x200 code whose label starts at (x, y) in the image file. */
    static String decode(File image, int x, int y) throws Exception {
        // The crop starts 10 px right of and 20 px below the given corner. For a label at (450,
        // 760) it reads pixels 460..659 across and 780..979 down. TRY_HARDER lets zxing spend more
        // effort on the crop.
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
        int[] pixels = new int[200 * 200];
        bitmap.getPixels(pixels, 0, 200, x + 10, y + 20, 200, 200);
        BinaryBitmap code = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels)));
        return new QRCodeReader().decode(code, Map.of(DecodeHintType.TRY_HARDER, true)).getText();
    }

    @Test
    public void makesAndSharesLabels() throws Exception {
        // A UT211 user expiring in one month gets two models before the screen opens, so the
        // screen's first load already sees both.
        backend.user("qrmaker1", "code-000001", "UT211", 1);
        backend.request("AddModel", "ModelName", "Lamp-A", "ModelType", "LA1");
        backend.request("AddModel", "ModelName", "Lamp-B", "ModelType", "LB2");
        open();
        Spinner spinner = screen.findViewById(R.id.sp_modellist);
        // Waits until the adapter holds both names, with Lamp-A first in the order they were
        // added.
        Backend.waitFor(() -> spinner.getAdapter().getCount() == 2 && spinner.getAdapter().getItem(0).equals("Lamp-A"));
        spinner.setSelection(1);
        // Choosing the second model fills the name field, and the type field with it.
        Backend.waitFor(() -> field(R.id.et_modelname).getText().toString().equals("Lamp-B"));
        assertEquals("LB2", field(R.id.et_modeltype).getText().toString());
        field(R.id.et_pageurl).setText("http://labels.test/p");
        field(R.id.et_sn_start).setText("150");

        // With only a start serial, Make and Save writes exactly one image. Its code is the page
        // URL followed by RM=0 and the model name, type and serial as query fields.
        screen.findViewById(R.id.bt_makensave).performClick();
        List<File> single = images();
        assertEquals(1, single.size());
        assertEquals("http://labels.test/p?RM=0&MN=Lamp-B&MT=LB2&SN=150", decode(single.get(0), 0, 0));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("qrmaker1@mail.test", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri uri = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("content", uri.getScheme());
        assertEquals("com.pelrevo.bfam_v12.fileprovider", uri.getAuthority());

        // Deleting the single image leaves only the new sheets for images() to find.
        single.get(0).delete();
        // Serials 150..163 are 14 labels. At three per row and four rows per sheet, 12 fit on a
        // sheet, so two sheets are written.
        field(R.id.et_sn_end).setText("163");
        screen.findViewById(R.id.bt_makensend).performClick();
        List<File> sheets = images();
        assertEquals(2, sheets.size());
        assertTrue(sheets.get(0).getName().contains("(1)"));
        assertTrue(sheets.get(1).getName().contains("(2)"));
        // Three labels a row, 220 px apart, rows 250 px apart, from (10, 10).
        assertTrue(decode(sheets.get(0), 10, 10).endsWith("&SN=150"));
        // Worked positions: (450, 760) is column (450-10)/220 = 2 and row (760-10)/250 = 3, so
        // index 3*3+2 = 11 and SN 150+11 = 161. On sheet 2, (230, 10) is index 1 after the 12 on
        // sheet 1, so SN 163.
        assertTrue(decode(sheets.get(0), 450, 760).endsWith("&SN=161"));
        assertTrue(decode(sheets.get(1), 230, 10).endsWith("&SN=163"));
        // Make and Send also offers the images through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void placeholdersAndRangeErrors() throws Exception {
        // The stored ID is not registered, so the server refuses it, and the screen falls back to
        // three placeholder models and default field values.
        Backend.setting("UserID_BFAM", "nobody");
        open();
        Backend.waitForDialog("Unknown User-ID");
        Spinner spinner = screen.findViewById(R.id.sp_modellist);
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("BFAM.MN-1", field(R.id.et_modelname).getText().toString());
        assertEquals("100", field(R.id.et_sn_start).getText().toString());
        assertEquals("-", field(R.id.et_pageurl).getText().toString());

        // A start serial that is not a number is refused with the dialog asserted below.
        field(R.id.et_sn_start).setText("1x0");
        screen.findViewById(R.id.bt_makensave).performClick();
        assertEquals("It must be a number preferrly over 100", Backend.dialog());

        // 100..220 is 121 serials. The range is refused with the message asserted, and no image is
        // written.
        field(R.id.et_sn_start).setText("100");
        field(R.id.et_sn_end).setText("220");
        screen.findViewById(R.id.bt_makensend).performClick();
        assertEquals("Need to be below 100", Backend.dialog());
        assertEquals(0, images().size());
    }
}
