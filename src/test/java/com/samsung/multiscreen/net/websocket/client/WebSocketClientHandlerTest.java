/*
 * Starts a local server `tv` that answers WebSocket joins on one channel, connects a Netty client
 * whose pipeline ends in WebSocketClientHandler, and checks which listener callbacks the handler
 * fires, and in what order. Each callback only appends a label to a shared queue, so polling the
 * queue checks the order of events. The server writes a connect text frame once its side of the
 * handshake completes. Later, closeRemotes writes a close frame and then closes the socket, and
 * the test expects "close frame" before "connection close".
 */
package com.samsung.multiscreen.net.websocket.client;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketVersion;
import org.junit.Test;

import standin.TvStandIn;

public class WebSocketClientHandlerTest {
    @Test
    public void serverClosingTheChannelReportsTheCloseFrameAndThenTheClose() throws Exception {
        TvStandIn tv = new TvStandIn("MiracleBand");
        tv.start();
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        final WebSocketEventListener listener = new WebSocketEventListener() {
            @Override
            public void onTextFrame(TextWebSocketFrame frame) {
                events.add("text");
            }

            @Override
            public void onPongFrame(PongWebSocketFrame frame) {
                events.add("pong");
            }

            @Override
            public void onCloseFrame(CloseWebSocketFrame frame) {
                events.add("close frame");
            }

            @Override
            public void onConnectionClose() {
                events.add("connection close");
            }
        };
        URI uri = URI.create(tv.getAddress().replace("http:", "ws:") + "/channel/" + TvStandIn.CHANNEL_ID);
        // Uses protocol version 13, no subprotocol, no extensions allowed and no extra headers.
        final WebSocketClientHandshaker handshaker = new WebSocketClientHandshakerFactory()
                .newHandshaker(uri, WebSocketVersion.V13, null, false, null);
        ClientBootstrap bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                // The HTTP decoder and encoder are needed because the handshake is an HTTP upgrade
                // request and response.
                return Channels.pipeline(new HttpResponseDecoder(), new HttpRequestEncoder(),
                        new WebSocketClientHandler(handshaker, listener, Executors.newSingleThreadExecutor()));
            }
        });
        try {
            // Blocks until the connect attempt finishes.
            Channel channel = bootstrap.connect(new InetSocketAddress(uri.getHost(), uri.getPort()))
                    .awaitUninterruptibly().getChannel();
            handshaker.handshake(channel);
            // poll returns null after 5 seconds, so a missing event fails the assertion instead of
            // hanging the test.
            assertEquals("text", events.poll(5, TimeUnit.SECONDS));

            // The server writes a close frame to each connected remote and closes that channel
            // once the write completes.
            tv.closeRemotes();
            assertEquals("close frame", events.poll(5, TimeUnit.SECONDS));
            assertEquals("connection close", events.poll(5, TimeUnit.SECONDS));
        } finally {
            // Runs even when an assertion fails, so the server port and the bootstrap's thread
            // pools are released.
            tv.shutdown();
            bootstrap.releaseExternalResources();
        }
    }
}
