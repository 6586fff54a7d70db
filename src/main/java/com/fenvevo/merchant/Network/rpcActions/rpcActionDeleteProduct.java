/*
 * Builds the "deleteProduct" call, whose params are the product's full JSON (id, name and
 * shelfId), and wraps the reply in rpcEventDeleteProduct.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteProduct;

import org.json.JSONObject;

public class rpcActionDeleteProduct extends rpcAction {
    public rpcActionDeleteProduct(kcProduct product) {
        super("deleteProduct", product.toJson());
    }

    @Override
    public rpcEvent toEvent(JSONObject reply) {
        return new rpcEventDeleteProduct(reply);
    }
}
