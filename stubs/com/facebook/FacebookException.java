// Stand-in for the Facebook SDK's FacebookException (a sign-in service, not rebuilt here): the
// error that the stand-in login, share and invite calls report.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
