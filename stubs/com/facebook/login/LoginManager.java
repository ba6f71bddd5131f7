// Stand-in for the Facebook SDK's LoginManager (a sign-in service, not rebuilt here): no
// Facebook app is present, so every login reports onError to each registered callback.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();

    // Weak, so that an activity that registered itself can still be collected.
    private final List<WeakReference<FacebookCallback<LoginResult>>> mCallbacks = new ArrayList<>();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        if (callback == null) {
            return;
        }
        synchronized (mCallbacks) {
            for (WeakReference<FacebookCallback<LoginResult>> ref : mCallbacks) {
                if (ref.get() == callback) {
                    return;
                }
            }
            mCallbacks.add(new WeakReference<>(callback));
        }
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        reportNoFacebookApp();
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        reportNoFacebookApp();
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    // Every live callback hears the error; one that did not ask for a login ignores it.
    private void reportNoFacebookApp() {
        List<FacebookCallback<LoginResult>> live = new ArrayList<>();
        synchronized (mCallbacks) {
            Iterator<WeakReference<FacebookCallback<LoginResult>>> it = mCallbacks.iterator();
            while (it.hasNext()) {
                FacebookCallback<LoginResult> callback = it.next().get();
                if (callback == null) {
                    it.remove();
                } else {
                    live.add(callback);
                }
            }
        }
        for (FacebookCallback<LoginResult> callback : live) {
            callback.onError(new FacebookException("Login failed: no Facebook app is present"));
        }
    }
}
