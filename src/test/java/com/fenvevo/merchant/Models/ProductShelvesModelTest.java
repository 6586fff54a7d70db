/*
 * Exercises the shelf model's create, delete, rename and product-removal actions end to end
 * against a local MerchantServer, with rpcManager pointed at it through the system property.
 * Outcomes are observed through the progress handler, which collects finished events, and through
 * bus events this test subscribes to. Replies arrive on the main looper, so await polls and idles
 * it. The bus and the ProductsModel cache are static and outlive each test.
 */
package com.fenvevo.merchant.Models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.events.CatalogOperationErrorEvent;
import com.fenvevo.merchant.events.RemoveProductEvent;
import com.fenvevo.merchant.events.ShelvesEditedEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.server.MerchantServer;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductShelvesModelTest {
    private MerchantServer server;
    /**
     * JUnit builds a new test instance for each test, so each test starts with an empty model.
     */
    private final ProductShelvesModel model = new ProductShelvesModel();
    private final List<Object> events = new ArrayList<>();
    private final List<rpcEvent> finished = new ArrayList<>();
    /**
     * Collects the event passed to onFinished, which is null when a request was refused before
     * sending.
     */
    private final RpcEventProgressHelper.RpcEventHandler progress = finished::add;

    @Subscribe public void on(ShelvesEditedEvent event) { events.add(event); }
    @Subscribe public void on(RemoveProductEvent event) { events.add(event); }
    @Subscribe public void on(CatalogOperationErrorEvent event) { events.add(event); }

    @Before
    public void startServer() throws Exception {
        server = new MerchantServer(0);
        // Publishes the server's URL as the property that rpcManager reads on every call.
        System.setProperty(rpcManager.URL_PROPERTY, server.getUrl());
        CoreState.getBus().register(this);
    }

    @After
    public void stopServer() {
        // Unregistering stops this instance from receiving events raised by later tests on the
        // static bus.
        CoreState.getBus().unregister(this);
        server.stop();
    }

    private kcShelf shelf(JSONObject json) {
        kcShelf shelf = new kcShelf();
        shelf.fromJson(json);
        // Also puts the products into the shared ProductsModel cache.
        shelf.loadProducts(json.optJSONArray("products"));
        return shelf;
    }

    private void setShelves(kcShelf... shelves) {
        // A resizable copy is needed, since Arrays.asList is fixed-size and the model drops
        // shelves on delete.
        model.setShelves(new ArrayList<>(Arrays.asList(shelves)));
    }

    private void await(int count, List<?> list) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so posted
        // replies are delivered; the count must then match exactly.
        for (int i = 0; i < 500 && list.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.size());
    }

    @Test
    public void createShelfAddsItSortedAndPostsEvent() throws Exception {
        setShelves(shelf(server.addShelf("Zeta", 5)));
        assertTrue(model.action_createShelf("Alpha", progress));
        await(1, finished);
        // The created shelf comes back sorted before Zeta rather than appended after it.
        assertArrayEquals(new String[]{"Alpha", "Zeta"}, model.getTitles());
        assertTrue(events.get(0) instanceof ShelvesEditedEvent);
    }

    @Test
    public void deleteShelfDropsItAndTellsProductsModel() throws Exception {
        kcShelf shelf = shelf(server.addShelf("Fruit", 1, "Apple"));
        setShelves(shelf);
        // The cache is shared across tests, so products are counted by their shelf object rather
        // than in total.
        assertEquals(1, ProductsModel.Instance().mProducts.values().stream().filter(p -> p.getShelf() == shelf).count());
        assertTrue(model.action_deleteShelf(shelf.getId(), progress));
        await(1, finished);
        assertEquals(0, model.getShelfCount());
        // Deleting the shelf also removes its products from the cache.
        assertEquals(0, ProductsModel.Instance().mProducts.values().stream().filter(p -> p.getShelf() == shelf).count());
        assertTrue(events.get(0) instanceof ShelvesEditedEvent);
    }

    @Test
    public void renameKeepsServerReplyAndRevertsWhenRefused() throws Exception {
        kcShelf known = shelf(server.addShelf("Old", 1));
        kcShelf unknown = shelf(new JSONObject().put("id", 999).put("name", "Local"));
        setShelves(known, unknown);
        assertTrue(model.action_renameShelf(known.getId(), "New", progress));
        // Id 999 exists only locally, so the server refuses this rename.
        assertTrue(model.action_renameShelf(999, "Renamed", progress));
        await(2, finished);
        assertEquals("New", known.getName());
        // The refused rename puts the old name back.
        assertEquals("Local", unknown.getName());
        assertTrue(finished.get(1).isError());

        assertTrue(model.action_renameShelf(known.getId(), "Newer", progress));
        // Clearing the shelves before the reply arrives must not turn that reply into an error or
        // throw.
        setShelves();
        await(3, finished);
        assertFalse(finished.get(2).isError());
    }

    @Test
    public void removeProductDropsItOrPostsError() throws Exception {
        kcShelf shelf = shelf(server.addShelf("Fruit", 1, "Apple"));
        setShelves(shelf);
        kcProduct apple = shelf.mProducts.get(0);
        // With no progress handler here, completion is awaited through bus events.
        assertTrue(model.action_removeProduct(apple, null));
        await(1, events);
        assertTrue(events.get(0) instanceof RemoveProductEvent);
        assertTrue(shelf.mProducts.isEmpty());
        assertFalse(ProductsModel.Instance().mProducts.containsValue(apple));

        // The server no longer has the product, so the second removal posts
        // CatalogOperationErrorEvent carrying the error reply.
        assertTrue(model.action_removeProduct(apple, null));
        await(2, events);
        assertTrue(((CatalogOperationErrorEvent) events.get(1)).response.isError());
    }

    @Test
    public void cacheTitlesPositionsAndSortOrder() throws Exception {
        kcShelf b = shelf(new JSONObject().put("id", 3).put("name", "b").put("order", 1));
        kcShelf a2 = shelf(new JSONObject().put("id", 2).put("name", "A").put("order", 1));
        kcShelf a1 = shelf(new JSONObject().put("id", 1).put("name", "a").put("order", 1));
        kcShelf first = shelf(new JSONObject().put("id", 4).put("name", "z").put("order", 0));
        setShelves(b, a2, a1, first);
        model.sortShelves();
        // Order 0 comes first; among order 1, the expected sequence is a, A, b.
        assertArrayEquals(new String[]{"z", "a", "A", "b"}, model.getTitles());
        // The given title is prepended at index 0.
        assertArrayEquals(new String[]{"All", "z", "a", "A", "b"}, model.getTitles("All"));
        // Positions count from 0 in sorted order, so id 3 ("b") is at position 3, and an unknown
        // id gives -1.
        assertEquals(3, model.getPosFromId(3));
        assertEquals(-1, model.getPosFromId(5));
        assertSame(a2, model.getShelf(2));
        assertNull(model.getShelf(5));
        // getEntity looks up by position and gives null past the end, while getShelf looks up by
        // id.
        assertSame(first, model.getEntity(0));
        assertNull(model.getEntity(4));
    }

    @Test
    public void invalidRequestsAreNotSentAndFinishProgress() throws Exception {
        setShelves(shelf(server.addShelf("Fruit", 1)));
        assertFalse(model.action_createShelf("", progress));
        assertFalse(model.action_deleteShelf(0, progress));
        assertFalse(model.action_renameShelf(42, "Name", progress));
        assertFalse(model.action_removeProduct(null, null));
        // Each refused call that had a handler reports null to it; the product call had none.
        assertEquals(Arrays.asList(null, null, null), finished);
        assertEquals(1, model.getShelfCount());
        assertTrue(events.isEmpty());
    }
}
