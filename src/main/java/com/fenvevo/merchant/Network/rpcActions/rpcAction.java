/*
 * Pairs a JSON-RPC method name and its params with a factory that wraps the raw reply in the event
 * type matching the action.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

import org.json.JSONObject;

/** A JSON-RPC call: its method, its params and the event that its reply becomes. */
public abstract class rpcAction {
    public final String method;
    public final JSONObject params;

    protected rpcAction(String method, JSONObject params) {
        this.method = method;
        this.params = params;
    }

    public abstract rpcEvent toEvent(JSONObject reply);
}
