// Stand-in for the Facebook SDK 3.x Session (com.facebook), not the SDK itself. openForPublish moves
// the session to OPENING and starts the stand-in's LoginActivity for a result; the activity hands
// that result to onActivityResult, which opens the session with the token it carries (or closes it
// when sign-in was cancelled). Each change of state is reported to the request's callback.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {

    /** The request code of the sign-in activity. */
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static Session activeSession;

    private final String applicationId;
    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private boolean loginPending;
    private StatusCallback callback;

    private Session(String applicationId) {
        this.applicationId = applicationId;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void openForPublish(OpenRequest request) {
        loginPending = true;
        callback = request.callback;
        setState(SessionState.OPENING, null);
        request.activity.startActivityForResult(new Intent(request.activity, LoginActivity.class),
                DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    /** True when the result was the sign-in activity's. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || !loginPending) {
            return false;
        }
        loginPending = false;
        String token = data != null ? data.getStringExtra(LoginActivity.EXTRA_ACCESS_TOKEN) : null;
        if (resultCode == Activity.RESULT_OK && token != null) {
            accessToken = token;
            setState(SessionState.OPENED, null);
        } else {
            setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt aborted."));
        }
        return true;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        setState(SessionState.CLOSED, null);
    }

    private void setState(SessionState newState, Exception exception) {
        state = newState;
        if (callback != null) {
            callback.call(this, newState, exception);
        }
    }

    public interface StatusCallback {

        void call(Session session, SessionState state, Exception exception);
    }

    public static final class Builder {

        private final Context context;
        private String applicationId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(applicationId);
        }
    }

    public static final class OpenRequest {

        private final Activity activity;
        private StatusCallback callback;
        private List<String> permissions = new ArrayList<String>();
        private SessionLoginBehavior loginBehavior;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            this.loginBehavior = loginBehavior;
            return this;
        }
    }
}
