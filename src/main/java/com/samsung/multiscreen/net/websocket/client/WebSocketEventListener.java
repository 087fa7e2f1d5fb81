package com.samsung.multiscreen.net.websocket.client;

import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;

/**
 * WebSocket event listeners
 * 
 */
public interface WebSocketEventListener {
    /**
     * Occurs when a {@link TextWebSocketFrame} is received
     * 
     * @param frame the received frame
     */
    public void onTextFrame(TextWebSocketFrame frame);

    /**
     * Occurs when a {@link PongWebSocketFrame} is received
     * 
     * @param frame the received frame
     */
    public void onPongFrame(PongWebSocketFrame frame);

    /**
     * Occurs when a {@link CloseWebSocketFrame} is received
     * 
     * @param frame the received frame
     */
    public void onCloseFrame(CloseWebSocketFrame frame);

    /**
     * Occurs when the connection has been closed
     */
    public void onConnectionClose();
}
