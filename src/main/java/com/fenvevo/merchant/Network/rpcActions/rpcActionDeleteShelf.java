/*
 * Builds the "deleteShelf" call naming only the shelf id, for example params {"id":7}, and wraps
 * its reply in rpcEventDeleteShelf.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteShelf;

import org.json.JSONObject;

import java.util.Collections;

public class rpcActionDeleteShelf extends rpcAction {
    public rpcActionDeleteShelf(int shelfId) {
        super("deleteShelf", new JSONObject(Collections.singletonMap("id", shelfId)));
    }

    @Override
    public rpcEvent toEvent(JSONObject reply) {
        return new rpcEventDeleteShelf(reply);
    }
}
