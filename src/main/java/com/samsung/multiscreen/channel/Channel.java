/*
 * Opens a Netty 3 WebSocket client connection for one channel and turns its text frames into
 * callbacks. connect builds the Channel, connects the socket, stores it and starts the handshake.
 * The TV's connect event then sets connected and hands the Channel to the connect callback, and
 * later message events go to whatever listener is set. When the socket closes, onConnectionClose
 * reports a connect error if no connect event came, or a disconnect otherwise. socket and listener
 * are volatile because Netty's threads and the caller's thread both use them.
 */
package com.samsung.multiscreen.channel;

import com.samsung.multiscreen.device.DeviceAsyncResult;
import com.samsung.multiscreen.device.DeviceError;
import com.samsung.multiscreen.net.websocket.client.WebSocketClientHandler;
import com.samsung.multiscreen.net.websocket.client.WebSocketEventListener;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A WebSocket connection to an application's channel on the TV. Text frames are JSON objects: the
 * TV sends {"event":"connect"} once the channel is joined and {"event":"message","from":ID,
 * "message":TEXT} for a message; sendToHost sends {"to":"host","message":TEXT}.
 */
public class Channel implements WebSocketEventListener {
    /**
     * One factory for every channel in the process; its cached pools supply the boss and worker
     * threads.
     */
    private static final ChannelFactory socketFactory = new NioClientSocketChannelFactory(
            Executors.newCachedThreadPool(), Executors.newCachedThreadPool());

    /**
     * Receives the Channel on the connect event, or the error when the socket closes before one.
     */
    private final DeviceAsyncResult<Channel> connectCallback;
    /**
     * Null until the TCP connect succeeds, so sendToHost needs the connect callback to have fired
     * first.
     */
    private volatile org.jboss.netty.channel.Channel socket;
    private volatile IChannelListener listener;
    /**
     * Set only by the connect event; onConnectionClose reads it to choose between an error and a
     * disconnect.
     */
    private boolean connected = false;

    private Channel(DeviceAsyncResult<Channel> connectCallback) {
        this.connectCallback = connectCallback;
    }

    /**
     * Joins the channel at the ws:// uri; the callback hears of the channel once the TV has
     * accepted it, or of the error when the connection closes before that.
     */
    public static void connect(URI uri, DeviceAsyncResult<Channel> callback) {
        final Channel channel = new Channel(callback);
        // Version 13, with no subprotocol, no extensions and no extra headers.
        final WebSocketClientHandshaker handshaker = new WebSocketClientHandshakerFactory()
                .newHandshaker(uri, WebSocketVersion.V13, null, false, null);

        ClientBootstrap bootstrap = new ClientBootstrap(socketFactory);
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                // Each new pipeline gets its own handler and single-thread executor; the decoder
                // reads the handshake answer and the encoder writes the handshake request.
                return Channels.pipeline(new HttpResponseDecoder(), new HttpRequestEncoder(),
                        new WebSocketClientHandler(handshaker, channel, Executors.newSingleThreadExecutor()));
            }
        });
        bootstrap.connect(new InetSocketAddress(uri.getHost(), uri.getPort()))
                .addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        // A failed connect closes the socket, which onConnectionClose reports.
                        if (future.isSuccess()) {
                            // Stored before the handshake so that disconnect can close the socket
                            // even if the TV never sends connect.
                            channel.socket = future.getChannel();
                            handshaker.handshake(channel.socket);
                        }
                    }
                });
    }

    public void setListener(IChannelListener listener) {
        this.listener = listener;
    }

    public void sendToHost(String message) {
        // JSONObject.quote escapes the text, so a"b goes out as {"to":"host","message":"a\"b"}.
        socket.write(new TextWebSocketFrame("{\"to\":\"host\",\"message\":" + JSONObject.quote(message) + "}"));
    }

    public void disconnect() {
        // Before the socket is set, disconnect does nothing.
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void onTextFrame(TextWebSocketFrame frame) {
        try {
            // A frame that is not JSON, or that has no event field, is printed and dropped.
            JSONObject json = new JSONObject(frame.getText());
            String event = json.getString("event");
            // The volatile field is read once so that the null check and the call use the same
            // listener.
            IChannelListener current = listener;
            if (event.equals("connect")) {
                connected = true;
                connectCallback.onResult(this);
            } else if (event.equals("message") && current != null) {
                // Messages that arrive before setListener are dropped; the sender's from id
                // becomes the ChannelClient.
                current.onClientMessage(new ChannelClient(json.getString("from")), json.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pongs and close frames are ignored; the end of the connection is handled in
     * onConnectionClose.
     */
    @Override
    public void onPongFrame(PongWebSocketFrame frame) {
    }

    @Override
    public void onCloseFrame(CloseWebSocketFrame frame) {
    }

    @Override
    public void onConnectionClose() {
        IChannelListener current = listener;
        if (!connected) {
            connectCallback.onError(new DeviceError("Connection closed"));
        } else if (current != null) {
            current.onDisconnect();
        }
    }
}
