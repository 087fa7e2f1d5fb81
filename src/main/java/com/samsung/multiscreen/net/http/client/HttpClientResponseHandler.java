/*
 * Delivers a channel's completed HTTP responses and errors to an AsyncResult callback. It uses the
 * executor when one is set and otherwise calls back on the Netty I/O thread. shutdown clears both
 * fields, after which events are dropped.
 */
package com.samsung.multiscreen.net.http.client;

import com.samsung.multiscreen.net.AsyncResult;

import java.util.concurrent.ExecutorService;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpResponse;

/**
 * Provides a default HttpClient response handler.
 */
public class HttpClientResponseHandler extends SimpleChannelUpstreamHandler {
    private AsyncResult<HttpResponse> callback;
    private ExecutorService executor;

    public HttpClientResponseHandler(AsyncResult<HttpResponse> callback) {
        this(callback, null);
    }

    public HttpClientResponseHandler(AsyncResult<HttpResponse> callback, ExecutorService executor) {
        this.callback = callback;
        this.executor = executor;
    }

    /**
     * After this, messageReceived and exceptionCaught neither queue tasks nor call back.
     */
    public void shutdown() {
        callback = null;
        executor = null;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        Object msg = e.getMessage();

        // Any other message type is ignored without notifying the callback.
        if (msg instanceof HttpResponse) {
            final HttpResponse response = (HttpResponse) msg;

            if (executor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Checked inside the task because shutdown may clear the callback between
                        // queuing and running. A task queued before shutdown then delivers
                        // nothing.
                        if (callback != null) {
                            callback.onResult(response);
                        }
                    }
                });
            } else if (callback != null) {
                callback.onResult(response);
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // Wraps the cause, so a timeout reaches the callback as an Exception whose getCause is the
        // ReadTimeoutException.
        final Exception exception = new Exception(e.getCause());

        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onException(exception);
                    }
                }
            });
        } else if (callback != null) {
            callback.onException(exception);
        }
    }
}
