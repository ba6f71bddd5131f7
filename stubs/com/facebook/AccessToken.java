// Stand-in for the Facebook SDK's AccessToken (a sign-in service, not rebuilt here): without a
// Facebook app nobody signs in, so the current token stays null unless a host (a test) sets one.
package com.facebook;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    private static volatile AccessToken sCurrent = null;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final Date mExpires;

    public AccessToken(String token, String userId, Set<String> permissions, Date expires) {
        mToken = token;
        mUserId = userId;
        mPermissions = permissions == null
                ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<>(permissions));
        mExpires = expires == null ? null : new Date(expires.getTime());
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }

    /** A token with no expiry date never expires. */
    public boolean isExpired() {
        return mExpires != null && mExpires.before(new Date());
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getToken() {
        return mToken;
    }
}
