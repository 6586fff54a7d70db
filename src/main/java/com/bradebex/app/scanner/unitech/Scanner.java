/*
 * Drives the Unitech scan service through broadcast intents and receives its results through
 * Receiver. Construction configures and starts the service, then publishes the object as the
 * static instance that Receiver writes into. Scan requests and stops are sent as software scan-key
 * broadcasts.
 */
package com.bradebex.app.scanner.unitech;

import android.content.Intent;
import android.os.Bundle;

import com.bradebex.app.MainActivity;
import com.bradebex.app.Utils;
import com.bradebex.app.scanner.AbstractScanner;

import org.json.JSONObject;

public class Scanner extends AbstractScanner {

    /**
     * Set only by the constructor; Receiver drops scan broadcasts while this is null.
     */
    static Scanner instance;

    public static final String START_SCANSERVICE = "unitech.scanservice.start";
    public static final String RECEIVE_DATA = "unitech.scanservice.data";
    public static final String SOFTWARE_SCANKEY = "unitech.scanservice.software_scankey";
    public static final String SAVE_SETTING = "unitech.scanservice.save_setting";
    public static final String LOAD_SETTING = "unitech.scanservice.load_setting";
    public static final String RECEIVET_DATATYPE = "unitech.scanservice.datatype";
    public static final String CLOSE_SCANSERVICE = "unitech.scanservice.close";
    public static final String SCAN2KEY_SETTING = "unitech.scanservice.scan2key_setting";

    /**
     * One result object is reused for every scan, so each scan overwrites the previous scan's text
     * and format.
     */
    AbstractScanner.ScanResult result;

    public Scanner(MainActivity activity) {
        super(activity);
        // Setup broadcasts go out before instance is assigned, so a scan broadcast arriving during
        // setup is dropped.
        setup();
        result = new AbstractScanner.ScanResult();
        instance = this;
    }

    /**
     * Each broadcast carries exactly one boolean extra under the given key.
     */
    private void sendBroadCast(String action, String key, boolean relhold) {
        Bundle bdl = new Bundle();
        bdl.putBoolean(key, relhold);
        Intent i = new Intent().setAction(action)
                .putExtras(bdl);
        activity.sendBroadcast(i);
    }

    /**
     * Sends the scan2key setting as false first, then the start broadcast with "close" set to
     * true.
     */
    public void setup() {
        sendBroadCast(SCAN2KEY_SETTING, "scan2key", false);
        sendBroadCast(START_SCANSERVICE, "close", true);
    }

    @Override
    public void setOptions(JSONObject options) {
    }

    @Override
    public void resume() {
    }

    @Override
    public void scan() {
        // Pressing the software scan key is requested by sending "scan" as true; stop() releases
        // it with false.
        sendBroadCast(SOFTWARE_SCANKEY, "scan", true);
    }

    @Override
    public void stop() {
        sendBroadCast(SOFTWARE_SCANKEY, "scan", false);
        // Cancellation is reported with an empty string after the release broadcast is sent.
        sendCancelled("");
    }

    @Override
    public boolean isSupported() {
        return Utils.isUnitech(activity);
    }

    @Override
    public String getName() {
        return "unitech";
    }
}
