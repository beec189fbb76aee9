/*
 * Keeps one process-wide Volley request queue, created on the first get call and started at once,
 * so every API request added through addRequest shares the same ComposedCache and network stack.
 */
package com.evsanex.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;

/**
 * Holds the one request queue of the API requests; its responses are cached per base url by
 * ComposedCache.
 */
public class NetworkManager {

    /**
     * Created once under the class lock in get; every later call returns this same instance.
     */
    private static NetworkManager instance;

    private final RequestQueue requestQueue;

    private NetworkManager() {
        requestQueue = new RequestQueue(new ComposedCache(), new BasicNetwork(new HurlStack()));
        // Started here, so requests added at any time afterward are dispatched with no further
        // setup.
        requestQueue.start();
    }

    public static synchronized NetworkManager get(Context context) {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    public void addRequest(Request<?> request) {
        requestQueue.add(request);
    }
}
