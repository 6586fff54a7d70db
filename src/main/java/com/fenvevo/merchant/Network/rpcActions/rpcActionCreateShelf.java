/*
 * Builds the "createShelf" call, which carries only the new name, and turns its reply into an
 * rpcEventCreateShelf that can rebuild the shelf.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateShelf;

import org.json.JSONObject;

import java.util.Collections;

public class rpcActionCreateShelf extends rpcAction {
    public rpcActionCreateShelf(String name) {
        super("createShelf", new JSONObject(Collections.singletonMap("name", name)));
    }

    @Override
    public rpcEvent toEvent(JSONObject reply) {
        return new rpcEventCreateShelf(reply);
    }
}
