/*
 * Stand-in for the Facebook SDK's AccessToken (a sign-in service that is not rebuilt here). Nobody
 * is signed in unless a test's own call to setCurrentAccessToken sets a token.
 */
package com.facebook;

import java.util.Date;

public class AccessToken {

    private static AccessToken current;

    private final String userId;
    private final Date expires;

    public AccessToken(String userId, Date expires) {
        this.userId = userId;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
