/*
 * Handles the broadcast fired when a push notification is dismissed: it reads the push key that
 * UniversalPushManager put into the delete intent and asks the manager to cancel that notification
 * and zero its stored id.
 */
package vn.lanlevia.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import vn.lanlevia.utils.Logger;

public class BackgroundPoolReceiver extends BroadcastReceiver {
    public static final String POOL_DELETE = "vn.lanlevia.network.Pool.DELETE";
    public static final String TAG         = BackgroundPoolReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.e(TAG, "onReceive");
        Bundle bundle = intent.getExtras();

        if(bundle != null) {
            // A broadcast without this key is ignored.
            String pushKey = bundle.getString(UniversalPushManager.PUSH_MGR_INTENT_KEY, null);
            if(pushKey != null){
                UniversalPushManager.cancelNotification(context, pushKey);
            }
        }
    }

}
