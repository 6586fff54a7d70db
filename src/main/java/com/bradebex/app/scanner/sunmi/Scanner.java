/*
 * Back end that drives the scanner service through a bound AIDL interface. Construction binds the
 * service and records this object as the instance that Receiver delivers to. scan() and stop()
 * forward to the service and do nothing until the connection has set scanInterface; results come
 * back as broadcasts handled by Receiver, not through this class.
 */
package com.bradebex.app.scanner.sunmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.bradebex.app.MainActivity;
import com.bradebex.app.Utils;
import com.bradebex.app.scanner.AbstractScanner;
import com.sunmi.scanner.IScanInterface;

import org.json.JSONObject;

public class Scanner extends AbstractScanner {

    /**
     * Shared by all instances; set when the service connects and cleared when it disconnects.
     */
    static IScanInterface scanInterface;
    public static final String ACTION_DATA_CODE_RECEIVED = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
    /**
     * The most recently constructed Scanner; Receiver reads it to reach the listeners and the
     * reused result.
     */
    static Scanner instance;

    private static ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            scanInterface = IScanInterface.Stub.asInterface(service);
            System.out.println("Scanner Service Connected!");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            System.out.println("Scanner Service Disconnected!");
            scanInterface = null;
        }
    };

    ScanResult result;

    public Scanner(MainActivity activity) {
        super(activity);
        this.setup();
        result = new ScanResult();
        instance = this;
    }

    public void setup() {
        Intent intent = new Intent();
        intent.setPackage("com.sunmi.scanner");
        intent.setAction("com.sunmi.scanner.IScanInterface");
        // BIND_AUTO_CREATE starts the service if needed; binding is asynchronous, so scanInterface
        // stays null until onServiceConnected runs.
        activity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void scan() {
        try {
            if (scanInterface != null) {
                scanInterface.scan();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        try {
            if (scanInterface != null) {
                scanInterface.stop();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resume() {

    }

    @Override
    public void setOptions(JSONObject options) {

    }

    @Override
    public boolean isSupported() {
        return Utils.isSunmi(activity);
    }

    @Override
    public String getName() {
        return "sunmi";
    }
}
