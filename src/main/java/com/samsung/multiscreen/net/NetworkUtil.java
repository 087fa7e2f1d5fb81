package com.samsung.multiscreen.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network facts of this machine.
 */
public class NetworkUtil {
    /**
     * This machine's first IPv4 address on an interface that is up, loopback where it has no other.
     */
    public static InetAddress getLocalAddress() {
        try {
            // Goes in the platform's interface order, so "first" depends on that order; IPv6
            // addresses are skipped.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces falls back to loopback rather than failing the
            // caller.
            e.printStackTrace();
        }
        return InetAddress.getLoopbackAddress();
    }
}
