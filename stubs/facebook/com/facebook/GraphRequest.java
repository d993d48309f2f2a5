/*
 * Stand-in for the Facebook SDK's GraphRequest. No Graph server exists here: the "me" request
 * answers with the only profile data there is, the token's own user id as "id", on the main
 * thread as the SDK does. An expired or missing token gets no object.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /** The fields asked for make no difference: the user id is all the profile there is. */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                if (token != null && !token.isExpired()) {
                    try {
                        me = new JSONObject().put("id", token.getUserId());
                    } catch (JSONException e) {
                        throw new FacebookException(e.getMessage());
                    }
                }
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
