/*
 * Runs each rpc action as one HTTP POST and delivers the outcome on the main thread. postAction
 * shows the optional dialog. send builds the request with a fresh id and reads the whole reply.
 * The action then turns the reply into its event, and the handler receives it before the dialog is
 * dismissed. Any failure while sending or reading becomes an error reply, so send returns instead
 * of throwing.
 */
package com.fenvevo.merchant.Network;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends rpc actions as JSON-RPC 2.0 calls, POSTed to the URL in the system property
 * "merchant.rpc.url", and hands each reply, as the action's event, to its handler on the main thread.
 */
public final class rpcManager {
    /**
     * Read on every call, so changing the property redirects later calls.
     */
    public static final String URL_PROPERTY = "merchant.rpc.url";

    private static rpcManager sInstance;

    /**
     * One worker thread: background calls run one at a time, in the order they were posted.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Request ids start at 1 and stay unique within the process until the counter wraps.
     */
    private final AtomicInteger mNextId = new AtomicInteger(1);

    public static synchronized rpcManager Instance() {
        if (sInstance == null) {
            sInstance = new rpcManager();
        }
        return sInstance;
    }

    /**
     * @param background true sends the call from a worker thread, false from the calling one
     * @param progress shown while the call runs, when not null
     */
    public void postAction(final rpcAction action, boolean background, final Dialog progress,
                           final RpcEventProgressHelper.ResponseProgressHandler<?> handler) {
        if (progress != null) {
            progress.show();
        }
        Runnable call = new Runnable() {
            @Override
            public void run() {
                final rpcEvent event = action.toEvent(send(action));
                // Posting to the main looper lets the handler and the dialog touch the UI,
                // whichever thread sent the call.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onResponse(event);
                        // Runs after onResponse, which also dismisses the handler's own dialog if
                        // it was built with one.
                        RpcEventProgressHelper.finish(progress, event);
                    }
                });
            }
        };
        if (background) {
            mExecutor.execute(call);
        } else {
            // The network round trip then blocks the caller; only the handler call is still posted
            // to the main thread.
            call.run();
        }
    }

    /** @return the server's reply, or an error reply when the call failed */
    private JSONObject send(rpcAction action) {
        try {
            JSONObject request = new JSONObject().put("jsonrpc", "2.0").put("id", mNextId.getAndIncrement())
                    .put("method", action.method).put("params", action.params);
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(URL_PROPERTY)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The \A delimiter makes the whole body one token; an empty body throws, which
                // gives the error reply below.
                return new JSONObject(in.useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            // Network, HTTP error status, URL and JSON failures all land here and come back as an
            // error object with code -32000 and the exception text, so isError() is true.
            Map<String, Object> error = new HashMap<>();
            error.put("code", -32000);
            error.put("message", e.toString());
            return new JSONObject(Collections.singletonMap("error", new JSONObject(error)));
        }
    }
}
