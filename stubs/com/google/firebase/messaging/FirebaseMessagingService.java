// Stand-in for Firebase Cloud Messaging's service base class (Google's push service, not
// reachable here): nothing delivers pushes, so a host (a test) creates the service and calls it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
