/*
 * Keeps the app's in-memory list of shelves and sends shelf and product changes to the server.
 * Each action method first validates its input. If the input is invalid, it finishes the progress
 * handler at once and returns false. Otherwise it posts an RPC action with a handler that updates
 * the cached list on success and then posts a bus event, so listeners see the cache already
 * changed. Renames are applied locally before the request and reverted if it fails. Lookups by id
 * search the cached list, and creation keeps it sorted by order, name and id.
 */
package com.fenvevo.merchant.Models;

import android.app.Dialog;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCreateShelf;
import com.fenvevo.merchant.Network.rpcActions.rpcActionDeleteProduct;
import com.fenvevo.merchant.Network.rpcActions.rpcActionDeleteShelf;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateShelf;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.events.CatalogOperationErrorEvent;
import com.fenvevo.merchant.events.RemoveProductEvent;
import com.fenvevo.merchant.events.ShelvesEditedEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class ProductShelvesModel {

    /** all the shelves */
    protected ArrayList<kcShelf> mShelves = new ArrayList<kcShelf>();

    /**
     * Stores the caller's list itself, so later changes the caller makes to it also change this
     * cache.
     */
    public final void setShelves(ArrayList<kcShelf> shelves) {
        mShelves = shelves;
    }

    public final int getShelfCount() {
        return mShelves.size();
    }

    /**
     * Returns whether the request was posted: a null or empty name returns false without
     * contacting the server.
     */
    public final boolean action_createShelf(String name, RpcEventProgressHelper.RpcEventHandler progressHandler) {
        boolean actionResult = name != null && !name.isEmpty();

        if(actionResult) {
            rpcManager.Instance().postAction(new rpcActionCreateShelf(name), true, null, new CreateShelfHandler(progressHandler));
        }
        else {
            RpcEventProgressHelper.finish(progressHandler, null);
        }
        return actionResult;
    }

    /**
     * Runs on a successful create or a failed one; only success touches the cache.
     */
    private class CreateShelfHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCreateShelf> {

        public CreateShelfHandler(RpcEventProgressHelper.RpcEventHandler progressHandler) {
            super(progressHandler);
        }

        @Override
        public void onSuccess(rpcEventCreateShelf response) {
            kcShelf theShelf = response.getShelf();

            //add products
            mShelves.add(theShelf);
            // The new shelf's products come from the "products" array of the response, and the
            // shelves are re-sorted afterwards, so the new shelf may not stay at the end of the
            // list.
            theShelf.loadProducts(jsonUtil.getArrayObject(response.getResultObject(), "products"));

            //re-sort the shelves
            sortShelves();

            //post event
            CoreState.getBus().post(new ShelvesEditedEvent());
        }

        @Override
        public void onError(rpcEvent response) {
            // A failed create only logs, so the cache and bus are left unchanged.
            Log.w("CreateShelfHandler.onError: " + response.getPrintableErrorMessage());
        }

    }

    public final boolean action_deleteShelf(int shelfId, RpcEventProgressHelper.RpcEventHandler progressHandler) {
        // An id of 0 is rejected before any request is made.
        boolean result = shelfId != 0;
        if(result) {
            rpcManager.Instance().postAction(new rpcActionDeleteShelf(shelfId), true, null, new DeleteShelfHandler(shelfId, progressHandler));
        }
        else {
            RpcEventProgressHelper.finish(progressHandler, null);
        }
        return result;
    }

    /**
     * Keeps the id because the delete response is not read; the id alone locates the cached shelf.
     */
    private class DeleteShelfHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventDeleteShelf> {
        protected final int mShelfId;

        public DeleteShelfHandler(int shelfId, RpcEventProgressHelper.RpcEventHandler progressHandler) {
            super(progressHandler);
            mShelfId = shelfId;
        }

        @Override
        public void onSuccess(rpcEventDeleteShelf response) {
            //remove the cached copy
            int cachePos = getPosFromId(mShelfId);
            // A shelf that is no longer cached is skipped, but ProductsModel is still told and the
            // event still fires.
            if (cachePos >= 0) {
                mShelves.remove(cachePos);
            }

            ProductsModel.Instance().shelfRemoved(mShelfId);

            //fire event
            CoreState.getBus().post(new ShelvesEditedEvent());
        }

        @Override
        public void onError(rpcEvent response) {
            Log.w("DeleteShelfHandler.onError: " + response.getPrintableErrorMessage());
        }

    }

    /**
     * Returns true only when the id is non-zero, the name is non-empty and the shelf is cached,
     * and only then is a request posted.
     */
    public final boolean action_renameShelf(int shelfId, String newShelfName, RpcEventProgressHelper.RpcEventHandler progressHandler) {
        //basic info validation
        boolean result = shelfId != 0 && newShelfName != null && !newShelfName.isEmpty();

        if(result) {
            //make sure local entity knows about the rename
            String oldName = "";
            kcShelf shelf = getShelf(shelfId);
            result = shelf != null;
            if (result) {
                // The new name is applied before the request, so a rename of shelf 5 from "Drinks"
                // to "Snacks" shows "Snacks" at once, and the handler keeps "Drinks" in case it
                // has to be restored.
                oldName = shelf.getName();
                shelf.setName(newShelfName);

                //make rpc request
                rpcManager.Instance().postAction(new rpcActionUpdateShelf(shelf), true, null, new RenameShelfHandler(shelfId, oldName, progressHandler));
            }
        }
        // This covers both failed validation and a shelf missing from the cache.
        if(!result) { //on error conditions force manual dismissal of progress
            RpcEventProgressHelper.finish(progressHandler, null);
        }
        return result;
    }

    private class RenameShelfHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventUpdateShelf> {
        protected final int mShelfId;
        protected final String mOldName;

        public RenameShelfHandler(int shelfId, String oldName, RpcEventProgressHelper.RpcEventHandler progressHandler) {
            super(progressHandler);
            mShelfId = shelfId;
            mOldName = oldName;
        }

        @Override
        public void onSuccess(rpcEventUpdateShelf response) {
            //update local entity from the returned JSON
            kcShelf shelf = getShelf(mShelfId);
            if(shelf != null) {
                // On success the shelf is refreshed from the server's returned JSON, which may
                // replace more fields than the name.
                shelf.fromJson(response.getResultObject());
            }
            CoreState.getBus().post(new ShelvesEditedEvent());
        }

        @Override
        public void onError(rpcEvent response) {
            //failed remote rename, revert to old name
            kcShelf shelf = getShelf(mShelfId);
            // The old name is restored without posting ShelvesEditedEvent.
            if(shelf != null) {
                shelf.setName(mOldName);
            }
        }

    }

    /**
     * Takes a Dialog instead of an RpcEventHandler for its progress.
     */
    private class RemoveProductHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventDeleteProduct> {
        protected final kcProduct mProduct;

        public RemoveProductHandler(kcProduct product, Dialog progress) {
            super(progress);
            mProduct = product;
        }

        @Override
        public void onSuccess(rpcEventDeleteProduct response) {
            // The product cache is cleared and RemoveProductEvent is posted only when the shelf
            // reports that it actually removed the product.
            if(mProduct.getShelf().removeProduct(mProduct)) {
                ProductsModel.Instance().removeFromCache(mProduct);
                CoreState.getBus().post(new RemoveProductEvent());
            }
        }

        @Override
        public void onError(rpcEvent response) {
            Log.e("RemoveProductHandler.onEvent - Product remove failed " + mProduct.toJson().toString());
            // Unlike the shelf handlers, a failed removal is posted to the bus as
            // CatalogOperationErrorEvent.
            CoreState.getBus().post(new CatalogOperationErrorEvent(response));
        }

    }

    public final boolean action_removeProduct(kcProduct product, Dialog progress) {
        // A product without a shelf is rejected because the success handler removes it through
        // that shelf.
        boolean result = product != null && product.getShelf() != null;
        if(result) {
            rpcManager.Instance().postAction(new rpcActionDeleteProduct(product), true, null, new RemoveProductHandler(product, progress));
        }
        else {
            RpcEventProgressHelper.finish(progress, null);
        }
        return result;
    }

    /** @return the shelf cache */
    public final ArrayList<kcShelf> getEntities() {
        // Returns the live list, so callers who change it change the cache.
        return mShelves;
    }

    /** @return the specified shelf from the cache */
    public final kcShelf getEntity(int pos) {
        // Positions outside 0 to size minus 1 give null instead of throwing.
        return pos >= 0 && pos < mShelves.size() ? mShelves.get(pos) : null;
    }

    /** @return a copy of the titles from all the stored shelves */
    public final String[] getTitles() {
        return getTitles(null);
    }

    /**
     * A non-empty firstEntry is placed at index 0 ahead of the shelf names; with shelves "A" and
     * "B" and firstEntry "All", the result is ["All", "A", "B"].
     */
    public final String[] getTitles(String firstEntry) {
        //check for the first entry and get its size
        boolean hasFirstEntry = firstEntry != null && !firstEntry.isEmpty();
        //create array
        String[] result = new String[mShelves.size() + (hasFirstEntry? 1:0)];
        //append first title index
        int pos = 0;
        if(hasFirstEntry) {
            result[pos++] = firstEntry;
        }
        //get the other titles
        for(kcShelf shelf : mShelves) {
            // Null shelves are skipped but still counted in the array size, leaving the last slots
            // null.
            if(shelf != null) {
                result[pos++] = shelf.getName();
            }
        }

        return result;
    }

    /** @return the list position of the given id, else -1 */
    public final int getPosFromId(int id) {
        int pos = mShelves.size();
        int resultPos = -1;
        // The search runs from the end, so it returns the last match: with ids [4, 7, 4],
        // searching for 4 returns 2.
        while(resultPos < 0 && --pos >= 0) {
            kcShelf shelf = mShelves.get(pos);
            if(shelf != null && shelf.getId() == id) {
                resultPos = pos;
            }
        }
        return resultPos;
    }

    /** @return the shelf with the given id, else null */
    public final kcShelf getShelf(int id) {
        // Lookup goes through getPosFromId, so duplicate ids resolve to the last match.
        int pos = getPosFromId(id);
        return pos >= 0 ? mShelves.get(pos) : null;
    }

    /** reorders the shelves by order, then name, then id */
    public final void sortShelves() {
        //create a shelf comparator for the shelf order and re-sort the whole array
        final Comparator<kcShelf> comparator = new Comparator<kcShelf>() {
            @Override
            public int compare(kcShelf lhs, kcShelf rhs) {
                // Lower order values sort first; the name comparison ignores case, and the id is
                // used only when order and name are both equal.
                int result = lhs.getOrder() - rhs.getOrder();
                if(result == 0) {
                    //in case of the same position we look at the name
                    result = lhs.getName().compareToIgnoreCase(rhs.getName());
                    if(result == 0) {
                        //in case of same name fall back to the id
                        result = lhs.getId() - rhs.getId();
                    }
                }
                return result;
            }
        };

        // Sorts the cached list in place, so any list previously returned by getEntities is
        // reordered too.
        Collections.sort(mShelves, comparator);

    }

}
