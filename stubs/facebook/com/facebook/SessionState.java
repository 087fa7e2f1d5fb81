/*
 * Stand-in for the Facebook SDK, a sign-in service that cannot be had here: only the members that
 * the app calls. It signs nobody in.
 */
package com.facebook;

public enum SessionState {
    OPENED_TOKEN_UPDATED
}
