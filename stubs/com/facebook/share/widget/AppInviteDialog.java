// Stand-in for the Facebook SDK's AppInviteDialog (an invite service, not rebuilt here): no
// Facebook app is present, so it can never show and show() reports onError.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    private final Activity mActivity;
    private FacebookCallback<Result> mCallback;

    public AppInviteDialog(Activity activity) {
        mActivity = activity;
    }

    public static boolean canShow() {
        return false;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        mCallback = callback;
    }

    public void show(AppInviteContent content) {
        if (mCallback != null) {
            mCallback.onError(new FacebookException("Invite failed: no Facebook app is present"));
        }
    }

    public static final class Result {
    }
}
