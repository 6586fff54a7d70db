/*
 * Builds the "updateShelf" call from a shelf's current id, name and order, so a rename must be
 * applied to the shelf before the action is made; the reply is wrapped in rpcEventUpdateShelf.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.kcShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateShelf;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class rpcActionUpdateShelf extends rpcAction {
    public rpcActionUpdateShelf(kcShelf shelf) {
        super("updateShelf", new JSONObject(fields(shelf)));
    }

    /**
     * Read once at construction, so later edits to the shelf are not sent.
     */
    private static Map<String, Object> fields(kcShelf shelf) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("id", shelf.getId());
        fields.put("name", shelf.getName());
        fields.put("order", shelf.getOrder());
        return fields;
    }

    @Override
    public rpcEvent toEvent(JSONObject reply) {
        return new rpcEventUpdateShelf(reply);
    }
}
