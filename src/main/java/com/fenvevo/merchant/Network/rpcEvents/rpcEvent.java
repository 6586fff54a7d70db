/*
 * Wraps a decoded JSON-RPC reply, tells error replies from results, and formats the error for
 * display.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/** A JSON-RPC 2.0 reply: its "result", or its "error" object. */
public class rpcEvent {
    protected final JSONObject mReply;

    public rpcEvent(JSONObject reply) {
        mReply = reply;
    }

    public boolean isError() {
        // The key's presence decides, even when its value is JSON null.
        return mReply.has("error");
    }

    /** @return the reply's result object, else null */
    public JSONObject getResultObject() {
        return mReply.optJSONObject("result");
    }

    /** @return the error's code and message */
    public String getPrintableErrorMessage() {
        JSONObject error = mReply.optJSONObject("error");
        // Example: {"code":-32000,"message":"boom"} gives "-32000: boom"; missing fields fall back
        // to 0 and empty text.
        return error == null ? "" : error.optInt("code") + ": " + error.optString("message");
    }
}
