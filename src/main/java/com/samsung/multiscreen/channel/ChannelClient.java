package com.samsung.multiscreen.channel;

/**
 * A member of a channel, such as the host, that sent a message.
 */
public class ChannelClient {
    private final String id;

    ChannelClient(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
