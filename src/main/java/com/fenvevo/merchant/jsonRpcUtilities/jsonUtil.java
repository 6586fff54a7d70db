/*
 * Reads a named JSON array, returning null when the object is null, the key is absent, or the
 * value is not an array.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

public final class jsonUtil {

    /** @return the array under name, else null (also for a null object) */
    public static JSONArray getArrayObject(JSONObject object, String name) {
        return object == null ? null : object.optJSONArray(name);
    }
}
