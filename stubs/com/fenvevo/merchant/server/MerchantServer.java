package com.fenvevo.merchant.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Stand-in for the merchant JSON-RPC server (which can't be had): a JSON-RPC 2.0 server over HTTP
 * on 127.0.0.1 that keeps shelves and products in memory and answers createShelf, deleteShelf,
 * updateShelf and deleteProduct. Start it with main([port]); it prints its URL.
 */
public class MerchantServer {
    private final HttpServer mServer;
    private final Map<Integer, JSONObject> mShelves = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> mProducts = new LinkedHashMap<>();
    private int mNextId = 1;

    public MerchantServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        MerchantServer server = new MerchantServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Merchant server stand-in at " + server.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Adds a shelf with products of those names; @return the shelf as createShelf answers it. */
    public synchronized JSONObject addShelf(String name, int order, String... productNames) throws JSONException {
        int id = mNextId++;
        mShelves.put(id, new JSONObject().put("id", id).put("name", name).put("order", order));
        for (String productName : productNames) {
            int productId = mNextId++;
            mProducts.put(productId, new JSONObject().put("id", productId).put("name", productName).put("shelfId", id));
        }
        return withProducts(id);
    }

    private JSONObject withProducts(int shelfId) throws JSONException {
        JSONArray products = new JSONArray();
        for (JSONObject product : mProducts.values()) {
            if (product.getInt("shelfId") == shelfId) products.put(product);
        }
        return new JSONObject(mShelves.get(shelfId).toString()).put("products", products);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try (Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8")) {
            JSONObject request = new JSONObject(in.useDelimiter("\\A").next());
            reply.put("jsonrpc", "2.0").put("id", request.opt("id"));
            try {
                reply.put("result", call(request.getString("method"), request.getJSONObject("params")));
            } catch (IllegalArgumentException e) {
                reply.put("error", new JSONObject().put("code", -32602).put("message", e.getMessage()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Object call(String method, JSONObject params) throws JSONException {
        int id = params.optInt("id");
        switch (method) {
            case "createShelf":
                return addShelf(params.getString("name"), mShelves.size());
            case "updateShelf":
                JSONObject shelf = known(mShelves, id, "shelf");
                shelf.put("name", params.getString("name")).put("order", params.getInt("order"));
                return withProducts(id);
            case "deleteShelf":
                known(mShelves, id, "shelf");
                mShelves.remove(id);
                Iterator<JSONObject> products = mProducts.values().iterator();
                while (products.hasNext()) {
                    if (products.next().getInt("shelfId") == id) products.remove();
                }
                return true;
            case "deleteProduct":
                known(mProducts, id, "product");
                mProducts.remove(id);
                return true;
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
    }

    private static JSONObject known(Map<Integer, JSONObject> entities, int id, String kind) {
        JSONObject entity = entities.get(id);
        if (entity == null) throw new IllegalArgumentException("Unknown " + kind + " " + id);
        return entity;
    }
}
