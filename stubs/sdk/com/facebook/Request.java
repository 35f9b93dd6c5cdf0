// Stand-in for the Facebook SDK 3.x Request (com.facebook), not the SDK itself. There is no Graph API
// here: the "me" request of an open session answers, on the main thread, with the stand-in's user:
// the JSON object in the system property "facebook.me" when set, else DEFAULT_ME. Without an open
// session it answers with no user.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    public static final String ME_PROPERTY = "facebook.me";

    public static final String DEFAULT_ME = "{\"id\":\"100000000000001\",\"name\":\"Hanako Sato\","
            + "\"email\":\"hanako.sato@example.com\",\"birthday\":\"04/01/1990\",\"gender\":\"female\","
            + "\"locale\":\"ja_JP\",\"location\":{\"id\":\"1\",\"name\":\"Tokyo, Japan\"}}";

    public interface GraphUserCallback {

        void onCompleted(GraphUser user, Response response);
    }

    public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
        GraphUser user = null;
        if (session != null && session.isOpened()) {
            try {
                user = new MeUser(new JSONObject(System.getProperty(ME_PROPERTY, DEFAULT_ME)));
            } catch (JSONException e) {
                user = null;
            }
        }
        final GraphUser me = user;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new Response(me));
            }
        });
    }

    private static class MeUser implements GraphUser {

        private final JSONObject json;

        MeUser(JSONObject json) {
            this.json = json;
        }

        @Override
        public JSONObject getInnerJSONObject() {
            return json;
        }

        @Override
        public String getId() {
            return json.optString("id", null);
        }

        @Override
        public String getName() {
            return json.optString("name", null);
        }

        @Override
        public String getBirthday() {
            return json.optString("birthday", null);
        }
    }
}
