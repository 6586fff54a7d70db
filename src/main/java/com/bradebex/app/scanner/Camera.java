/*
 * Camera back end built on the ZXing embedded barcode view. The constructor registers it for
 * continuous decoding and wires the flashlight button to the torch toggle. scan() checks the
 * camera permission, then resumes the barcode view and hides the Cordova web view; stop() undoes
 * both. setOptions() builds the list of allowed format and length pairs, which feeds the decoder
 * factory and also filters each decoded result in barcodeResult() before it is packed into a
 * ScanResult and sent to listeners.
 */
package com.bradebex.app.scanner;

import android.Manifest;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.bradebex.app.MainActivity;
import com.bradebex.app.NexteventDecoderFacory;
import com.bradebex.app.R;
import com.bradebex.app.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Camera extends AbstractScanner implements BarcodeCallback {

    private static final int PERMISSION_CALLBACK_CAMERA = 33;

    private boolean requestingPermission = false;
    /**
     * Tracks the torch state the button shows; flipped on each toggle.
     */
    private boolean torched;
    private ImageButton flashLightButton;
    private ArrayList<NexteventDecoderFacory.AllowedCombination> allowedCombinations;
    private CompoundBarcodeView barcodeView;
    private CordovaWebView appView;

    public Camera(MainActivity activity) {
        super(activity);
        this.appView = activity.getAppView();
        this.allowedCombinations = new ArrayList<NexteventDecoderFacory.AllowedCombination>();
        this.barcodeView = activity.getBarcodeView();
        // Results arrive in barcodeResult() for every decode, not just the first; only pausing the
        // view stops further results.
        this.barcodeView.decodeContinuous(this);
        this.flashLightButton = activity.findViewById(R.id.flashlight);
        this.torched = false;
        flashLightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTorch();
            }
        });
    }

    /**
     * On shows the lit icon at full opacity; off shows the dark icon dimmed to 0.7 alpha.
     */
    public void toggleTorch(){
        torched = !torched;
        if (torched) {
            barcodeView.setTorchOn();
            flashLightButton.setImageResource(R.drawable.lighton);
            flashLightButton.setAlpha(1f);
            flashLightButton.setBackgroundColor(Color.WHITE);
        }
        else {
            barcodeView.setTorchOff();
            flashLightButton.setImageResource(R.drawable.lightoff);
            flashLightButton.setAlpha(0.7f);
            flashLightButton.setBackgroundColor((0x99FFFFFF));
        }
    }

    @Override
    public void scan() {
        // From API 23 the camera permission is granted at run time. When requestPerms returns
        // true, scanning is deferred: the runnable given to runRequestPermissionResult calls
        // scan() again if the permission is now held, otherwise it stops the plugin and reports
        // cancellation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String[] permissions = { Manifest.permission.CAMERA };
            if (activity.requestPerms(permissions)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.runRequestPermissionResult(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.hasPermissions(permissions)) {
                                    scan();
                                } else {
                                    activity.getScannerPlugin().stop();
                                    sendCancelled("No permissions");
                                }
                            }
                        });
                    }
                });
                return;
            }
        }

        // The web view stays hidden while the barcode view runs; stop() shows it again.
        barcodeView.resume();
        appView.getView().setVisibility(View.GONE);
    }


    public void stop() {
        appView.getView().setVisibility(View.VISIBLE);
        barcodeView.pause();
    }

    public void resume() {
        barcodeView.resume();
    }

    @Override
    public void barcodeResult(final BarcodeResult barcodeResult) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Results are ignored while the plugin has no callback context to answer.
                if (activity.getScannerPlugin().getCallbackContext() != null) {
                    BarcodeFormat format = barcodeResult.getBarcodeFormat();
                    String text = barcodeResult.getText();

                    // An empty list accepts everything. Otherwise a result passes if some
                    // combination has its format and, when that combination lists lengths, one of
                    // them equals the text length. For example, with QR_CODE and lengths [8, 13],
                    // a 13-character QR text passes, while a 10-character one fails that entry and
                    // is tried against the next; a combination with a null format never matches.
                    if (allowedCombinations.size() > 0) {
                        boolean match = false;

                        int len = allowedCombinations.size();
                        for (int i = 0; i < len && !match; i++) {
                            NexteventDecoderFacory.AllowedCombination comb = allowedCombinations.get(i);
                            if (comb.format != null) {
                                match = comb.format.equals(format);

                                // We have to check for allowed lengths too
                                if (match && comb.lengths != null && comb.lengths.length > 0) {
                                    int len2 = comb.lengths.length;
                                    match = false; // force the flag to false and see how it goes...
                                    for (int j = 0; j < len2 && !match; j++) {
                                        match = (comb.lengths[j] == text.length());
                                    }
                                }
                            }
                        }

                        // A rejected result is dropped without pausing, so decoding carries on.
                        if (!match)
                            return;
                    }

                    ScanResult sr = new ScanResult();
                    sr.format = Utils.barcodeFormatToString(format);
                    sr.data.text = text;

                    // Only the first byte segment is kept; any failure reading the metadata leaves
                    // bytes and hex null.
                    try {
                        ArrayList<byte[]> byteSegments = (ArrayList<byte[]>)barcodeResult.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS);
                        if (byteSegments.size() > 0) {
                            sr.data.bytes = byteSegments.get(0);
                            sr.data.hex = Utils.bytesToHex(sr.data.bytes);
                        }
                    } catch (Exception exception) {

                    }                    

                    // Pausing before notifying keeps the continuous decoder from delivering
                    // further results; resume() or scan() restarts it.
                    barcodeView.pause();
                    sendScanned(sr);
                }
            }
        });
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) { }

    @Override
    public void setOptions(JSONObject options) {
        try {
            // If possibleFormats is missing, the method returns before clearing, so the previous
            // combinations stay in force.
            JSONArray formats = options.getJSONArray("possibleFormats");
            this.allowedCombinations.clear();
            int len = formats.length();
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject o = formats.getJSONObject(i);
                    String fstr = o.getString("format");
                    int[] lengths = null;

                    // A missing lengths array leaves lengths null, which the filter treats as any
                    // length.
                    try {
                        JSONArray ls = o.getJSONArray("lengths");
                        int len2 = ls.length();
                        lengths = new int[len2];
                        for (int j = 0; j < len2; j++)
                            lengths[j] = ls.getInt(j);
                    } catch (JSONException exception) {

                    }

                    // Entries whose format is absent or not recognised are skipped.
                    BarcodeFormat format = Utils.stringToBarcodeFormat(fstr);
                    if (format != null) {
                        this.allowedCombinations.add( new NexteventDecoderFacory.AllowedCombination(format, lengths));
                    }
                } catch (JSONException exception) {

                }
            }

            // toArray gives the factory its own array, so each setOptions call installs a new
            // factory built from the list as it stands then.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    BarcodeView view = barcodeView.getBarcodeView();
                    view.setDecoderFactory(new NexteventDecoderFacory(allowedCombinations.toArray(new NexteventDecoderFacory.AllowedCombination[0])));
                }
            });
        } catch (JSONException exception) {

        }
    }

    @Override
    public String getName()
    {
        return "camera";
    }

    @Override
    public boolean isSupported() {
        return true;
    }

}
