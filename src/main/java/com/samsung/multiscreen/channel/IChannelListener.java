package com.samsung.multiscreen.channel;

/**
 * Receives the events of a connected channel, off the UI thread.
 */
public interface IChannelListener {
    void onConnect();

    void onDisconnect();

    void onClientConnected(ChannelClient client);

    void onClientDisconnected(ChannelClient client);

    /**
     * Channel calls this for every message event, with the sender's id.
     */
    void onClientMessage(ChannelClient client, String message);
}
