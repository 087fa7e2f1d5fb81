/*
 * A Netty upstream handler for a websocket client: it finishes the handshake with the first
 * inbound HTTP response, then hands each text, pong or close frame to a WebSocketEventListener.
 * Listener calls run on the supplied executor, never on the Netty thread that received the frame.
 * A close frame is queued and then the channel is closed. channelClosed queues onConnectionClose
 * and shuts the executor down, after which every later event is dropped. Exceptions close the
 * channel, which leads to the same close path.
 */
package com.samsung.multiscreen.net.websocket.client;

import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.util.CharsetUtil;

public class WebSocketClientHandler extends SimpleChannelUpstreamHandler {
    private static final Logger LOG = Logger.getLogger(WebSocketClientHandler.class.getName());

    static {
        // The logger is static, so this level applies to every handler and hides the info messages
        // below.
        LOG.setLevel(Level.WARNING);
    }

    private final WebSocketClientHandshaker handshaker;
    private final WebSocketEventListener listener;

    /**
     * Shut down in channelClosed, so each handler, with its executor, serves a single connection.
     */
    private ExecutorService responseExecutor;

    public WebSocketClientHandler(WebSocketClientHandshaker handshaker,
            WebSocketEventListener listener, ExecutorService executor) {
        this.handshaker = handshaker;
        this.listener = listener;
        this.responseExecutor = executor;
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        LOG.info("WebSocket Client disconnected!");
        notifyConnectionClose();
        responseExecutor.shutdown();
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        LOG.info("Got a message");
        Channel ch = ctx.getChannel();
        // Before the handshake completes, the message must be the HTTP upgrade response; a bad
        // response makes finishHandshake throw, which Netty routes to exceptionCaught.
        if (!handshaker.isHandshakeComplete()) {
            LOG.info("Attemepting to finish handshake...");
            handshaker.finishHandshake(ch, (HttpResponse) e.getMessage());
            LOG.info("WebSocket Client connected!");
        } else if (e.getMessage() instanceof HttpResponse) {
            HttpResponse response = (HttpResponse) e.getMessage();
            throw new Exception("Unexpected HttpResponse (status=" + response.getStatus()
                    + ", content=" + response.getContent().toString(CharsetUtil.UTF_8) + ")");
        } else {
            // Frames other than text, pong and close, such as ping or binary frames, fall through
            // with no event.
            WebSocketFrame frame = (WebSocketFrame) e.getMessage();
            if (frame instanceof TextWebSocketFrame) {
                final TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
                LOG.info("WebSocket Client received message: " + textFrame.getText());
                notifyTextFrame(textFrame);
            } else if (frame instanceof PongWebSocketFrame) {
                LOG.info("WebSocket Client received pong");
                notifyPongFrame((PongWebSocketFrame) frame);
            } else if (frame instanceof CloseWebSocketFrame) {
                LOG.info("WebSocket Client received closing");
                // The close frame is queued before the channel is closed, because channelClosed
                // queues onConnectionClose and then shuts the executor down, so listeners see
                // both events in that order.
                notifyCloseWebSocketFrame((CloseWebSocketFrame) frame);
                ch.close();
            }
        }
    }

    /**
     * The isShutdown check keeps execute from throwing RejectedExecutionException once the
     * connection has closed; the frame is then dropped, and a null listener makes the task do
     * nothing.
     */
    private void notifyTextFrame(final TextWebSocketFrame frame) {
        if (responseExecutor != null && !responseExecutor.isShutdown()) {
            responseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onTextFrame(frame);
                    }
                }
            });
        }
    }

    private void notifyPongFrame(final PongWebSocketFrame frame) {
        if (responseExecutor != null && !responseExecutor.isShutdown()) {
            responseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPongFrame(frame);
                    }
                }
            });
        }
    }

    private void notifyCloseWebSocketFrame(final CloseWebSocketFrame frame) {
        if (responseExecutor != null && !responseExecutor.isShutdown()) {
            responseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onCloseFrame(frame);
                    }
                }
            });
        }
    }

    /**
     * Queued last by channelClosed, just before the executor is shut down, so it runs after any
     * frame events already queued.
     */
    private void notifyConnectionClose() {
        if (responseExecutor != null && !responseExecutor.isShutdown()) {
            responseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onConnectionClose();
                    }
                }
            });
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        Throwable t = e.getCause();
        t.printStackTrace();
        e.getChannel().close();
    }
}
