/*
 * Holds a failure text as given, null included; getMessage and toString both return it unchanged.
 */
package com.samsung.multiscreen.device;

/**
 * Describes why a device call failed.
 */
public class DeviceError {
    private final String message;

    public DeviceError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
