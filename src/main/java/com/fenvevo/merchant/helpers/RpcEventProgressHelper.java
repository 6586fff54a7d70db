/*
 * Lets a response handler route a reply to onSuccess or onError and then end the caller's
 * progress, either by notifying an RpcEventHandler or by dismissing a Dialog, whichever one it was
 * built with.
 */
package com.fenvevo.merchant.helpers;

import android.app.Dialog;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

/** Ends the progress that a caller shows while an rpc action runs. */
public final class RpcEventProgressHelper {

    /** Told when an rpc action is over; the event is null when no request was sent. */
    public interface RpcEventHandler {
        void onFinished(rpcEvent event);
    }

    /** Gets an action's reply: a result goes to onSuccess, an error to onError, then the progress ends. */
    public static abstract class ResponseProgressHandler<T extends rpcEvent> {
        /**
         * Only one of these is set, by whichever constructor was used; the other stays null, and
         * finish skips it.
         */
        private RpcEventHandler mHandler;
        private Dialog mDialog;

        public ResponseProgressHandler(RpcEventHandler handler) {
            mHandler = handler;
        }

        public ResponseProgressHandler(Dialog dialog) {
            mDialog = dialog;
        }

        public abstract void onSuccess(T response);

        public abstract void onError(rpcEvent response);

        @SuppressWarnings("unchecked")
        public final void onResponse(rpcEvent response) {
            if (response.isError()) {
                onError(response);
            } else {
                // Unchecked cast: T must match the event type that the action's toEvent returns,
                // or the subclass's onSuccess throws ClassCastException.
                onSuccess((T) response);
            }
            // Runs after either callback returns, so progress ends for errors as well as results.
            finish(mHandler, response);
            finish(mDialog, response);
        }
    }

    public static void finish(RpcEventHandler handler, rpcEvent event) {
        if (handler != null) {
            handler.onFinished(event);
        }
    }

    public static void finish(Dialog dialog, rpcEvent event) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
