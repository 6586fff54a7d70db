/*
 * Drives the camera scanner through the plugin's actions under Robolectric, with no camera.
 * Barcodes are encoded here with ZXing, decoded with the barcode view's own decoder, and handed
 * straight to the camera. Each test builds a fresh activity, grants or refuses the camera
 * permission, and checks both the JSON the plugin sends and whether the web view is hidden while a
 * scan runs. Results are posted to the main looper, so the helpers idle it before a callback is
 * read.
 */
package com.bradebex.app.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import com.bradebex.app.Callback;
import com.bradebex.app.MainActivity;
import com.bradebex.app.R;
import com.bradebex.app.ScannerPlugin;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ScannerPlugin plugin;
    private Camera camera;
    private View webView;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        plugin = activity.getScannerPlugin();
        // The cast holds because the camera is the scanner selected at start-up on this device.
        camera = (Camera) plugin.getScanner();
        webView = activity.getAppView().getView();
    }

    private Callback run(String action, Object... args) throws Exception {
        Callback callback = new Callback();
        plugin.execute(action, new JSONArray(args), callback);
        // Plugin results are posted to the main looper; idling runs them, so the callback already
        // holds them on return.
        shadowOf(Looper.getMainLooper()).idle();
        return callback;
    }

    private Callback scanWithPermission() throws Exception {
        // Granting first lets scan start at once instead of asking for the permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return run("scan");
    }

    /** Decodes a QR code image, encoded here, with the decoder that the barcode view uses now. */
    private BarcodeResult decode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
        int[] pixels = new int[120 * 120];
        // Row-major: pixel i is module (i % 120, i / 120), so i = 121 is column 1 of row 1; set
        // modules become opaque black, the others white.
        for (int i = 0; i < pixels.length; i++) pixels[i] = matrix.get(i % 120, i / 120) ? 0xFF000000 : 0xFFFFFFFF;
        // Using the view's current decoder factory applies the options set on the camera, so a
        // format those options exclude decodes to null.
        Result result = activity.getBarcodeView().getBarcodeView().getDecoderFactory()
                .createDecoder(new HashMap<>()).decode(new RGBLuminanceSource(120, 120, pixels));
        return result == null ? null : new BarcodeResult(result, null);
    }

    private void deliver(BarcodeResult result) {
        // Calls the camera's result callback directly, as the barcode view would after a decode.
        camera.barcodeResult(result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannerNamesAndSwitching() throws Exception {
        // Messages are JSON, so a string arrives quoted, and the inner quotes of Invalid scanner
        // "x" arrive escaped.
        assertEquals("\"camera\"", run("scanner").last().getMessage());
        assertEquals(PluginResult.Status.OK.ordinal(), run("scanner", "camera").last().getStatus());
        PluginResult invalid = run("scanner", "x").last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), invalid.getStatus());
        assertEquals("\"Invalid scanner \\\"x\\\"\"", invalid.getMessage());
    }

    @Test
    public void scanAsksCameraPermissionThenDeliversDecodedBarcode() throws Exception {
        Callback scan = run("scan");
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Grant result 0 is PERMISSION_GRANTED; the web view is then expected to hide so the
        // camera view shows through.
        activity.onRequestPermissionsResult(33, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals(View.GONE, webView.getVisibility());

        deliver(decode("hello"));
        JSONObject result = new JSONObject(scan.last().getMessage());
        assertEquals("hello", result.getString("text"));
        assertEquals("QRCode", result.getString("format"));
        // The hex of the five bytes of "hello"; the first byte, "h", is 104.
        assertEquals("68656C6C6F", result.getString("hex"));
        assertEquals(104, result.getJSONArray("bytes").getInt(0));
        // Delivering a result ends the scan and shows the web view again.
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void refusedPermissionStopsPluginAndCancels() throws Exception {
        List<String> cancelled = new ArrayList<>();
        camera.addListener(new ScanListener() {
            public void scanned(AbstractScanner.ScanResult result) { }
            public void cancelled(String message) { cancelled.add(message); }
        });
        Callback scan = run("scan");
        // -1 is PERMISSION_DENIED: the pending scan fails with {"cancelled":true}, and listeners
        // hear "No permissions".
        activity.onRequestPermissionsResult(33, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals(PluginResult.Status.ERROR.ordinal(), scan.last().getStatus());
        assertEquals("{\"cancelled\":true}", scan.last().getMessage());
        assertEquals("No permissions", cancelled.get(0));
    }

    @Test
    public void optionsLimitFormatsAndLengths() throws Exception {
        String qrOfLength3 = "{\"possibleFormats\": [{\"format\": \"QRCode\", \"lengths\": [3]}]}";
        run("options", new JSONObject(qrOfLength3));
        Callback scan = scanWithPermission();
        // Decoded now, while QRCode is still allowed, so it can be delivered after the decoder
        // stops reading QR codes.
        BarcodeResult abc = decode("abc");
        deliver(decode("hello"));
        // "hello" has length 5, which is not in the allowed lengths [3], so nothing is sent.
        assertTrue(scan.results.isEmpty());

        camera.setOptions(new JSONObject("{\"possibleFormats\": [{\"format\": \"EAN13\"}]}"));
        // With only EAN13 allowed, the decoder cannot read the QR image.
        assertNull(decode("hello"));
        deliver(abc);
        // A QR result is dropped even though it was already decoded, because QRCode is no longer
        // allowed.
        assertTrue(scan.results.isEmpty());

        camera.setOptions(new JSONObject(qrOfLength3));
        deliver(abc);
        // Length 3 matches, so the same result is now sent.
        assertEquals("abc", new JSONObject(scan.last().getMessage()).getString("text"));
    }

    @Test
    public void pauseAndResume() throws Exception {
        scanWithPermission();
        assertEquals(PluginResult.Status.OK.ordinal(), run("pause").last().getStatus());
        // Pausing shows the web view, and resuming hides it again.
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(PluginResult.Status.OK.ordinal(), run("resume").last().getStatus());
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void closeButtonCancelsPendingScan() throws Exception {
        Callback scan = scanWithPermission();
        // The close button cancels the scan the same way a refused permission does, with
        // {"cancelled":true}.
        activity.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"cancelled\":true}", scan.last().getMessage());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void flashlightButtonTogglesTorchImage() {
        ImageButton flashlight = activity.findViewById(R.id.flashlight);
        flashlight.performClick();
        // Each click flips the torch state, so a second click returns to the off image.
        assertEquals(R.drawable.lighton, shadowOf(flashlight.getDrawable()).getCreatedFromResId());
        flashlight.performClick();
        assertEquals(R.drawable.lightoff, shadowOf(flashlight.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pauseStopsScanners() throws Exception {
        // A permission result with empty arrays comes first and must not disturb the scan that
        // follows.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        Callback scan = scanWithPermission();
        // Pausing the activity, not only the plugin, also cancels the pending scan.
        controller.pause();
        assertEquals("{\"cancelled\":true}", scan.last().getMessage());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
