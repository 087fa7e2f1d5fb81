/*
 * Stand-in for the Facebook SDK, a sign-in service that cannot be had here: only the members that
 * the app calls. It signs nobody in.
 */
package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Every request fails here: a response carries no graph object.
 */
public class Response {
    public GraphObject getGraphObject() {
        // Always null here. The SDK returns the result on success.
        return null;
    }

    public FacebookException getError() {
        return new FacebookException();
    }
}
