/*
 * Starts the activity under Robolectric and checks its start-up wiring. The barcode view sits
 * under the web view, the vibrate permission is requested, and the web view has an opaque black
 * background and loads the local page. The scanner plugin is registered as "QRCode" and reports
 * only the camera.
 */
package com.bradebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startPutsWebViewOverBarcodeViewAndRegistersQRCode() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup layout = activity.findViewById(R.id.layout);
        // Child 0 is drawn first, so the barcode view lies beneath everything else in the layout.
        assertSame(activity.getBarcodeView(), layout.getChildAt(0));
        assertSame(activity.getAppView().getView(), layout.getChildAt(layout.getChildCount() - 1));
        assertEquals("android.permission.VIBRATE", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        WebView webView = (WebView) activity.getAppView().getView();
        // 0xFF000000 is opaque black in ARGB.
        assertEquals(0xFF000000, shadowOf(webView).getBackgroundColor());
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());

        Callback callback = new Callback();
        assertSame(activity.getScannerPlugin(), activity.getAppView().getPluginManager().getPlugin("QRCode"));
        activity.getScannerPlugin().execute("scanners", new JSONArray(), callback);
        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
        // The message is JSON, so the list prints as ["camera"].
        assertEquals("[\"camera\"]", callback.last().getMessage());
    }
}
