/*
 * Checks the vendor scanners that are chosen from the device maker, under Robolectric. For SUNMI,
 * a recording stub of the vendor scan service is registered for binding, its scan and stop calls
 * are logged, and results arrive as broadcasts. For Unitech, the test reads the broadcasts the
 * scanner sends to the scan service and feeds data and type broadcasts back to a listening
 * callback.
 */
package com.bradebex.app.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.bradebex.app.Callback;
import com.bradebex.app.MainActivity;
import com.sunmi.scanner.IScanInterface;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceScannersTest {
    private MainActivity activity;

    private MainActivity launchOn(String manufacturer) {
        // Set before the activity is built, so that Utils.isSunmi and Utils.isUnitech see it.
        ShadowBuild.setManufacturer(manufacturer);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the start-up work posted to the main looper before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Callback run(String action) throws Exception {
        Callback callback = new Callback();
        activity.getScannerPlugin().execute(action, new JSONArray(), callback);
        shadowOf(Looper.getMainLooper()).idle();
        return callback;
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject lastResult(Callback callback) throws Exception {
        return new JSONObject(callback.last().getMessage());
    }

    @Test
    public void sunmiScannerUsesVendorServiceAndReceivesResults() throws Exception {
        List<String> calls = new ArrayList<>();
        IScanInterface.Stub service = new IScanInterface.Stub() {
            public void scan() { calls.add("scan"); }
            public void stop() { calls.add("stop"); }
        };
        Intent bind = new Intent("com.sunmi.scanner.IScanInterface").setPackage("com.sunmi.scanner");
        // Makes bindService with this intent connect to the recording stub.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.sunmi.scanner", "ScanService"), service);
        launchOn("SUNMI");
        // On a SUNMI device, both the camera and the vendor scanner are offered.
        assertEquals("[\"camera\",\"sunmi\"]", run("scanners").last().getMessage());

        Callback scan = run("scan");
        assertTrue(calls.contains("scan"));
        broadcast(new Intent(com.bradebex.app.scanner.sunmi.Scanner.ACTION_DATA_CODE_RECEIVED)
                .putExtra("data", "]ZD12345").putExtra("source_byte", "12345".getBytes()));
        assertEquals("12345", lastResult(scan).getString("text"));
        assertEquals("Code128", lastResult(scan).getString("format"));

        scan = run("scan");
        broadcast(new Intent(com.bradebex.app.scanner.sunmi.Scanner.ACTION_DATA_CODE_RECEIVED)
                .putExtra("data", "]Z?42").putExtra("source_byte", "42".getBytes()));
        // With "]Z?" in place of "]ZD", the format is expected to be "Unknown".
        assertEquals("Unknown", lastResult(scan).getString("format"));

        run("pause");
        // Pausing the plugin stops the vendor scan.
        assertEquals("stop", calls.get(calls.size() - 1));
    }

    @Test
    public void unitechScannerBroadcastsAndListenersGetResults() throws Exception {
        launchOn("Unitech");
        // On a Unitech device, the Unitech scanner is the one selected at start.
        assertEquals("\"unitech\"", run("scanner").last().getMessage());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Start-up sends the scan2key setting broadcast first and the start broadcast second.
        assertEquals("unitech.scanservice.scan2key_setting", sent.get(0).getAction());
        assertEquals("unitech.scanservice.start", sent.get(1).getAction());

        run("scan");
        assertEquals("unitech.scanservice.software_scankey", sent.get(sent.size() - 1).getAction());
        // A scan presses the software scan key with scan=true; pausing releases it with
        // scan=false.
        assertTrue(sent.get(sent.size() - 1).getBooleanExtra("scan", false));
        run("pause");
        assertFalse(sent.get(sent.size() - 1).getBooleanExtra("scan", true));

        Callback listener = run("listen");
        // The newline in the data text is expected to be dropped, giving "12345".
        broadcast(new Intent("unitech.scanservice.data").putExtra("text", "123\n45"));
        broadcast(new Intent("unitech.scanservice.datatype").putExtra("text", 28));
        assertEquals("12345", lastResult(listener).getString("text"));
        assertEquals("QRCode", lastResult(listener).getString("format"));
        // Keep-callback lets the same listener callback receive later results.
        assertTrue(listener.last().getKeepCallback());

        broadcast(new Intent("unitech.scanservice.datatype").putExtra("text", 4));
        // The second type broadcast yields a second result, and type 4 maps to no known format.
        assertEquals(2, listener.results.size());
        assertEquals("Unknown", lastResult(listener).getString("format"));

        AbstractScanner.ScanResult noData = new AbstractScanner.ScanResult();
        noData.data = null;
        // A result with null data reaches the listener as an error whose message is "Invalid
        // Barcode".
        activity.getScannerPlugin().scanned(noData);
        assertEquals(PluginResult.Status.ERROR.ordinal(), listener.last().getStatus());
        assertEquals("Invalid Barcode", lastResult(listener).getString("message"));
    }
}
