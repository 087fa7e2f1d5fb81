package com.samsung.multiscreen.net;

/**
 * Callback for the result of an asynchronous network call.
 */
public interface AsyncResult<T> {
    void onResult(T result);

    /**
     * Called instead of onResult, for example with the status of a non-200 answer.
     */
    void onException(Exception e);
}
