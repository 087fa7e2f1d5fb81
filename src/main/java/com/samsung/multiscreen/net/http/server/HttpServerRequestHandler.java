/*
 * Sits at the end of each server pipeline and hands every decoded request, or any pipeline
 * exception, to the listener along with the client channel. Under HttpServer, that listener is the
 * server itself. Any reply must be written by the listener on the channel it is given.
 */
package com.samsung.multiscreen.net.http.server;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Handles messages coming into the server and passes requests and errors on to the listener.
 */
public class HttpServerRequestHandler extends SimpleChannelUpstreamHandler {
    private HttpServerRequestListener listener;

    public HttpServerRequestHandler(HttpServerRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Assumes earlier handlers decode each message into an HttpRequest. Any other type makes
        // the cast throw, and Netty routes that throw to exceptionCaught.
        HttpRequest request = (HttpRequest) e.getMessage();
        Channel channel = ctx.getChannel();

        listener.onHttpServerRequest(request, channel);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // Wraps the cause in a new Exception, so the listener reads the original failure through
        // getCause.
        listener.onHttpServerRequestError(new Exception(e.getCause()), ctx.getChannel());
    }
}
