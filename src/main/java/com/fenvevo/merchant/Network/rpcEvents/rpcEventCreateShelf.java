/*
 * Reply to a createShelf call; each getShelf call builds a new kcShelf, without products, from the
 * result object.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.kcShelf;

import org.json.JSONObject;

public class rpcEventCreateShelf extends rpcEvent {
    public rpcEventCreateShelf(JSONObject reply) {
        super(reply);
    }

    /** @return the created shelf, built from the result */
    public kcShelf getShelf() {
        kcShelf shelf = new kcShelf();
        shelf.fromJson(getResultObject());
        return shelf;
    }
}
