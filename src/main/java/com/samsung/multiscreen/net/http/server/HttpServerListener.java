package com.samsung.multiscreen.net.http.server;

/**
 * Provides callbacks for server specific events.
 */
public interface HttpServerListener {
    /**
     * Server has started.
     */
    void onHttpServerStart();

    /**
     * Server has stopped.
     */
    void onHttpServerStop();
}
