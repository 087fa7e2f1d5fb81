/*
 * Stand-in for the Facebook SDK, a sign-in service that cannot be had here: only the members that
 * the app calls. It signs nobody in.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

/**
 * There is no active session until openActiveSession, and the session that it makes never opens.
 */
public class Session {
    private static Session activeSession;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        // The callback is never called here, unlike the SDK, which reports session state changes
        // to it.
        activeSession = new Session();
        return activeSession;
    }

    public boolean isOpened() {
        return false;
    }

    public List<String> getPermissions() {
        return Collections.emptyList();
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
    }

    public void closeAndClearTokenInformation() {
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
