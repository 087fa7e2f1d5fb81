package com.samsung.multiscreen.device;

/**
 * Callback for the result of an asynchronous device call.
 */
public interface DeviceAsyncResult<T> {
    void onResult(T result);

    /**
     * Called instead of onResult when the call fails.
     */
    void onError(DeviceError error);
}
