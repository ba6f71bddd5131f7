// Stand-in for the Facebook SDK's FacebookCallback (a sign-in service, not rebuilt here): the
// listener that login, share and invite results are reported to.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
