/*
 * Keeps one process-wide map from product id to product, filled as shelves load their products and
 * pruned one product at a time or a whole shelf at once.
 */
package com.fenvevo.merchant.Models;

import java.util.HashMap;
import java.util.Iterator;

/** Cache of the products, by id. */
public final class ProductsModel {
    private static ProductsModel sInstance;

    protected final HashMap<Integer, kcProduct> mProducts = new HashMap<Integer, kcProduct>();

    public static synchronized ProductsModel Instance() {
        if (sInstance == null) {
            sInstance = new ProductsModel();
        }
        return sInstance;
    }

    final void addToCache(kcProduct product) {
        // A product whose id is already present replaces the earlier entry.
        mProducts.put(product.mId, product);
    }

    public final void removeFromCache(kcProduct product) {
        mProducts.remove(product.mId);
    }

    /** Drops the cached products of that shelf. */
    public final void shelfRemoved(int shelfId) {
        Iterator<kcProduct> products = mProducts.values().iterator();
        while (products.hasNext()) {
            if (products.next().getShelf().getId() == shelfId) {
                // Removal goes through the iterator, since removing from the map inside this loop
                // would throw ConcurrentModificationException.
                products.remove();
            }
        }
    }
}
