/*
 * Holds a product's id and name read from server JSON, together with the shelf that owns it, and
 * writes them back out with that shelf's id.
 */
package com.fenvevo.merchant.Models;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** A product of the catalogue, on its shelf. */
public class kcProduct {
    protected final int mId;
    protected final String mName;
    protected final kcShelf mShelf;

    public kcProduct(kcShelf shelf, JSONObject json) {
        mShelf = shelf;
        // optInt and optString give defaults instead of throwing when a key is absent.
        mId = json.optInt("id");
        mName = json.optString("name");
    }

    public kcShelf getShelf() {
        return mShelf;
    }

    public JSONObject toJson() {
        Map<String, Object> fields = new HashMap<>();
        fields.put("id", mId);
        fields.put("name", mName);
        fields.put("shelfId", mShelf.getId());
        return new JSONObject(fields);
    }
}
