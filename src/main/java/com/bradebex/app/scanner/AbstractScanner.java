/*
 * Base for scanner back ends: it holds the activity and a listener list, and sends each result or
 * cancellation to every registered listener in the order they were added. Subclasses supply scan
 * control, options, a support check and a name.
 */
package com.bradebex.app.scanner;

import com.bradebex.app.MainActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class AbstractScanner {

    /**
     * Result handed to listeners; each back end fills only the fields it has, so the rest stay
     * null.
     */
    public static class ScanResult {
        public String format;
        public Data data = new Data();
        public static class Data {
            public String text;
            public byte[] bytes;
            public String hex;
            public String base64;
        }
    }

    protected MainActivity activity;
    protected ArrayList<ScanListener> listeners;

    public AbstractScanner(MainActivity activity) {
        this.activity = activity;
        this.listeners = new ArrayList<ScanListener>();
    }

    public void addListener(ScanListener listener) {
        listeners.add(listener);
    }

    public void sendScanned(ScanResult result) {
        for(ScanListener listener : listeners) {
            listener.scanned(result);
        }
    }

    public void sendCancelled(String message) {
        for(ScanListener listener : listeners) {
            listener.cancelled(message);
        }
    }

    public abstract void scan();
    public abstract void stop();
    public abstract void resume();
    public abstract void setOptions(JSONObject options);
    public abstract boolean isSupported();
    public abstract String getName();
}
