/*
 * Keeps every PluginResult a plugin sends, in order, instead of delivering it to JavaScript.
 */
package com.bradebex.app;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

import java.util.ArrayList;
import java.util.List;

/** Records what a plugin sends to one JavaScript callback. */
public class Callback extends CallbackContext {
    public final List<PluginResult> results = new ArrayList<>();

    public Callback() {
        // Passes a null web view; sendPluginResult below never reaches it.
        super("test", null);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        results.add(result);
    }

    public PluginResult last() {
        // Throws when nothing has been sent yet.
        return results.get(results.size() - 1);
    }
}
