/*
 * Stand-in for the Facebook SDK, a sign-in service that cannot be had here: only the members that
 * the app calls. It signs nobody in.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

/**
 * A request is never sent, as no session opens.
 */
public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
    }

    public static RequestAsyncTask executeMeRequestAsync(Session session, GraphUserCallback callback) {
        // The callback is never called here, unlike the SDK.
        return new RequestAsyncTask();
    }
}
