/*
 * Makes one pipeline per accepted connection, each with its own decoder, aggregator, encoder and
 * HttpServerRequestHandler, all sharing the one listener.
 */
package com.samsung.multiscreen.net.http.server;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;

/**
 * Builds the server pipeline: whole decoded requests go to the listener, responses are encoded.
 */
public class HttpServerPipelineFactory implements ChannelPipelineFactory {
    private final HttpServerRequestListener listener;

    public HttpServerPipelineFactory(HttpServerRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();

        pipeline.addLast("decoder", new HttpRequestDecoder());
        // Joins a chunked request into one, holding at most 65536 bytes of content.
        pipeline.addLast("aggregator", new HttpChunkAggregator(65536));
        // The encoder sits before the handler so that the handler's writes pass back through it on
        // their way out.
        pipeline.addLast("encoder", new HttpResponseEncoder());
        pipeline.addLast("handler", new HttpServerRequestHandler(listener));

        return pipeline;
    }
}
