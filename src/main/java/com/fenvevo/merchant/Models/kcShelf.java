/*
 * Holds a shelf's id, name and display order from server JSON and the products loaded onto it;
 * loading also registers each product in the ProductsModel cache, so the shelf and the cache share
 * the same objects.
 */
package com.fenvevo.merchant.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** A shelf of the catalogue: its id, name, order and products. */
public class kcShelf {
    protected int mId;
    protected String mName = "";
    protected int mOrder;
    protected ArrayList<kcProduct> mProducts = new ArrayList<kcProduct>();

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getOrder() {
        return mOrder;
    }

    /** Sets id, name and order from the server's JSON. */
    public void fromJson(JSONObject json) {
        // Absent keys become defaults, and products are left untouched; call loadProducts
        // separately.
        mId = json.optInt("id");
        mName = json.optString("name");
        mOrder = json.optInt("order");
    }

    /** Replaces the products with those in the array (none for null), also caching them in ProductsModel. */
    public void loadProducts(JSONArray products) {
        // Clearing first makes a reload replace the list; products dropped here stay in the
        // ProductsModel cache.
        mProducts.clear();
        for (int i = 0; products != null && i < products.length(); i++) {
            kcProduct product = new kcProduct(this, products.optJSONObject(i));
            mProducts.add(product);
            ProductsModel.Instance().addToCache(product);
        }
    }

    /** @return whether the shelf held the product */
    public boolean removeProduct(kcProduct product) {
        return mProducts.remove(product);
    }
}
