package com.samsung.multiscreen.net.http.server;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Provides callbacks for server request specific events.
 */
public interface HttpServerRequestListener {
    /**
     * Server has received a message from a client.
     *
     * @param request request from client
     * @param channel client channel
     */
    void onHttpServerRequest(HttpRequest request, Channel channel);

    /**
     * Server message from a client has caused an error.
     *
     * @param exception error handling server request
     * @param channel   client channel
     */
    void onHttpServerRequestError(Exception exception, Channel channel);
}
