/*
 * Routes JavaScript actions to a set of scanners and sends their results back through Cordova
 * callbacks. The constructor builds scanners from the class names in the scanners string array,
 * keeps those that report support, falls back to a Camera scanner, makes the last one current and
 * registers itself as listener on each. scan, pause and resume run on the UI thread; listen stores
 * callbacks that stay open; scanner, scanners and options query or change the current scanner.
 * Results come back through scanned to sendResult, which answers either the pending scan callback
 * in jsContext or every listener.
 */
package com.bradebex.app;

import android.content.res.Resources;
import android.view.View;

import com.bradebex.app.scanner.AbstractScanner;
import com.bradebex.app.scanner.Camera;
import com.bradebex.app.scanner.ScanListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerPlugin extends CordovaPlugin implements ScanListener {

    private MainActivity activity;
    private CallbackContext jsContext;
    private ArrayList<CallbackContext> scanListeners;
    private ArrayList<AbstractScanner> scanners;
    private AbstractScanner currentScanner;

    public ScannerPlugin(MainActivity activity)
    {
        this.activity = activity;
        this.scanners = new ArrayList<>();
        this.initScanners();
        // The list is never empty here thanks to the Camera fallback; with two supported scanners
        // listed, the second becomes current.
        this.currentScanner = this.scanners.get(this.scanners.size() - 1);

        for (AbstractScanner scanner : this.scanners) {
            scanner.addListener(this);
        }
    }

    private void initScanners() {
        Resources resources = activity.getResources();
        String[] arrayScanners = resources.getStringArray(R.array.scanners);

        for(String scannerClassName : arrayScanners) {
            try {
                // Each entry must name a class with a public constructor taking a MainActivity; a
                // reflection failure prints a stack trace and skips that entry.
                Class<?> cls = Class.forName(scannerClassName);
                Constructor<?> c = cls.getConstructor(MainActivity.class);
                AbstractScanner scanner = (AbstractScanner) c.newInstance(this.activity);
                // Unsupported scanners are dropped, so they never appear in the scanners action or
                // to setScanner.
                if (scanner.isSupported()) {
                    this.scanners.add(scanner);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Fall back to the camera when no configured scanner is available
        if (this.scanners.size() == 0)
            this.scanners.add(new Camera(this.activity));
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        activity.getAppView();
        // Any action other than scan clears the pending scan callback: a scanners call made
        // between scan and its result sends that result to listeners instead.
        this.jsContext = "scan".equals(action) ? callbackContext : null;

        if (this.jsContext == null) System.out.println("set to null");

        if ("scan".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // No reply is sent here; the callback is answered later by sendResult or by
                    // stop.
                    ScannerPlugin.this.getScanner().scan();
                }
            });
            return true;
        } else if ("pause".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ScannerPlugin.this.getScanner().stop();
                    callbackContext.success();
                }
            });
            return true;
        } else if ("resume".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ScannerPlugin.this.getScanner().scan();
                    callbackContext.success();
                }
            });
            return true;
        } else if ("listen".equals(action)) {
            // Each listen call adds another callback, so a page that listens twice receives each
            // result twice.
            if (this.scanListeners == null)
                this.scanListeners = new ArrayList<>();
            this.scanListeners.add(callbackContext);
            return true;
        } else if ("scanner".equals(action)) {
            // With no argument this reports the current scanner's name; otherwise it switches by
            // name and reports an error for an unknown one.
            if (args.length() == 0) {
                callbackContext.success(this.currentScanner.getName());
            } else {
                String scannerName = args.getString(0);
                if (!this.setScanner(scannerName)) {
                    callbackContext.error("Invalid scanner \"" + scannerName + "\"");
                } else {
                    callbackContext.success();
                }
            }
            return true;
        } else if ("scanners".equals(action)) {
            JSONArray jsArr = new JSONArray();
            for (AbstractScanner scanner : this.scanners)
                jsArr.put(scanner.getName());
            callbackContext.success(jsArr);
            return true;
        } else if ("options".equals(action)) {
            // Options reach only the current scanner; a missing first argument makes getJSONObject
            // throw, and the JSONException leaves execute.
            currentScanner.setOptions(args.getJSONObject(0));
            callbackContext.success();
            return true;
        }
        // Returning false tells Cordova the action is not handled.
        return false;
    }

    public CallbackContext getCallbackContext() {
        return this.jsContext;
    }

    public void sendResult(AbstractScanner.ScanResult result) {
        activity.getAppView().getView().setVisibility(View.VISIBLE);

        JSONObject json = new JSONObject();

        // Any exception while reading the result, such as a null data field, becomes an error
        // reply carrying the message "Invalid Barcode".
        try {
            json.put("text", result.data.text);
            json.put("bytes", JSONObject.wrap(result.data.bytes));
            json.put("hex", result.data.hex);
            json.put("base64", result.data.base64);
            json.put("format", result.format);
        } catch (Exception jse) {
            try {
                json.put("message", "Invalid Barcode");
            } catch (JSONException e) {}

            if (this.jsContext != null) {
                this.jsContext.error(json);
            } else if (this.scanListeners != null) {
                for (CallbackContext ctx: this.scanListeners) {
                    // Keeping the callback open lets each listener receive later results as well.
                    PluginResult r = new PluginResult(PluginResult.Status.ERROR, json);
                    r.setKeepCallback(true);
                    ctx.sendPluginResult(r);
                }
            }
            return;
        }

        // A pending scan request gets the result, otherwise all listeners do
        if (this.jsContext != null) {
            this.jsContext.success(json);
        } else if (this.scanListeners != null) {
            for (CallbackContext ctx: this.scanListeners) {
                PluginResult r = new PluginResult(PluginResult.Status.OK, json);
                r.setKeepCallback(true);
                ctx.sendPluginResult(r);
            }
        }

        // Cleared so a scan callback is answered only once; later results go to listeners until
        // the next scan action.
        this.jsContext = null;
    }

    public boolean setScanner(String scannerName) {

        AbstractScanner scanner = this.getScannerByName(scannerName);

        // An unknown name leaves the current scanner unchanged.
        if (scanner == null) return false;

        this.currentScanner = scanner;

        return true;
    }

    public AbstractScanner getScanner() {
        return this.currentScanner;
    }

    public AbstractScanner getScannerByName(String scannerName) {
        for (AbstractScanner scanner: this.scanners) {
            // The first scanner whose name matches exactly, case included, is returned; null means
            // no match.
            if (scanner.getName().equals(scannerName)) {
                return scanner;
            }
        }

        return null;
    }

    public ArrayList<AbstractScanner> getScanners() {
        // The list itself is returned, so changes by a caller affect this plugin.
        return this.scanners;
    }

    public void stop() {
        ArrayList<AbstractScanner> scanners = this.getScanners();
        // Every scanner is stopped, not just the current one.
        for (AbstractScanner scanner : scanners) {
            scanner.stop();
        }

        JSONObject json = new JSONObject();
        try {
            json.put("cancelled", true);
        }catch(JSONException e) {}

        // Only a pending scan request hears of the stop, as an error holding {"cancelled": true};
        // listeners are not told.
        if(this.jsContext != null) {
            this.jsContext.error(json);
        }
    }

    @Override
    public void scanned(AbstractScanner.ScanResult result) {
        this.sendResult(result);
    }

    /**
     * Cancellations reported by a scanner are ignored; JavaScript learns of a cancel only through
     * stop.
     */
    @Override
    public void cancelled(String scannerName) {
    }
}
