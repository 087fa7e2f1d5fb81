/*
 * Builds the Netty pipeline for each client channel: read timeout, HTTP codec, chunk aggregation,
 * content decompression, then the response handler. The timeout and response handlers are created
 * once per factory and shared by every pipeline it builds. As a result, all channels opened
 * through one factory report to the same callback.
 */
package com.samsung.multiscreen.net.http.client;

import com.samsung.multiscreen.net.AsyncResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpClientCodec;
import org.jboss.netty.handler.codec.http.HttpContentDecompressor;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.util.Timer;

/**
 * Provides a default HttpClientPipelineFactory.
 */
public class HttpClientPipelineFactory implements ChannelPipelineFactory {
    private HttpClientResponseHandler responseHandler;
    private final ChannelHandler timeoutHandler;

    public HttpClientPipelineFactory(Timer timer, int timeOut, AsyncResult<HttpResponse> callback, ExecutorService executor) {
        responseHandler = new HttpClientResponseHandler(callback, executor);
        // The timeout is in milliseconds. With 5000, a channel that reads nothing for 5 seconds
        // raises a ReadTimeoutException, which reaches the response handler's exceptionCaught and
        // then the callback's onException.
        timeoutHandler = new ReadTimeoutHandler(timer, timeOut, TimeUnit.MILLISECONDS);
    }

    /**
     * Nulling the field makes a second call a no-op. Pipelines already built keep the handler, but
     * it has stopped reporting.
     */
    public void shutdown() {
        if (responseHandler != null) {
            responseHandler.shutdown();
            responseHandler = null;
        }
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        // Create a default pipeline implementation.
        ChannelPipeline pipeline = Channels.pipeline();

        // Placed first so it times raw socket reads before any decoding.
        pipeline.addLast("timeout", timeoutHandler);
        pipeline.addLast("codec", new HttpClientCodec());
        // Joins chunked bodies into one response. A body larger than 65536 bytes raises an error
        // to the handler instead.
        pipeline.addLast("aggregator", new HttpChunkAggregator(65536));
        pipeline.addLast("inflater", new HttpContentDecompressor());
        // Receives whole, decompressed HttpResponse objects.
        pipeline.addLast("handler", responseHandler);

        return pipeline;
    }
}
