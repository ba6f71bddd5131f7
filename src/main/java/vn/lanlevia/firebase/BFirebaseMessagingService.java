/*
 * Receives Firebase Cloud Messaging events. A new token is forwarded to the application, but only
 * when the application is a BApplication. An incoming message whose data "type" is "push" becomes
 * a local notification through UniversalPushManager, and any other type is logged and dropped. The
 * notification's fields start from the message's own id, sender and notification body, and data
 * entries of the same meaning replace them when present.
 */
package vn.lanlevia.firebase;

import android.app.Application;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import vn.lanlevia.android.BApplication;
import vn.lanlevia.network.UniversalPushManager;
import vn.lanlevia.utils.Logger;

public class BFirebaseMessagingService extends FirebaseMessagingService {
    private static final String        TAG                   = BFirebaseMessagingService.class.getSimpleName();
    /**
     * Data-payload keys and "type" values read from incoming messages; the same names appear as
     * JSON fields in the items that BackgroundPoolService polls.
     */
    public static final String         KEY_DATA_TYPE         = "type";
    public static final String         KEY_DATA_MODULE       = "module";
    public static final String         KEY_DATA_ITEM_ID      = "item_id";
    public static final String         KEY_DATA_TITLE        = "title";
    public static final String         KEY_DATA_ALERT        = "alert";
    public static final String         KEY_DATA_TEXT         = "text";
    public static final String         KEY_DATA_URL          = "url";
    public static final String         VALUE_DATA_TYPE_PUSH    = "push";
    public static final String         VALUE_DATA_TYPE_MESSAGE = "message";
    public BFirebaseMessagingService() {}

    @Override
    public void onNewToken(String token) {
        // When the application is not a BApplication, the new token is not passed anywhere.
        Application app = getApplication();
        if(app instanceof BApplication) {
            ((BApplication)app).onInstallationToken(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.d(TAG, "FCM Message Id: " + remoteMessage.getMessageId());
        Logger.d(TAG, "FCM Notification Message: " + remoteMessage.getNotification());
        Logger.d(TAG, "FCM Data Message: " + remoteMessage.getData());
        Map<String, String> data = remoteMessage.getData();
        // Starting from an empty string means a payload with no "type" key matches neither branch
        // below instead of reaching equals on null.
        String type = "";
        if(data != null && data.containsKey(KEY_DATA_TYPE)){
            type = data.get(KEY_DATA_TYPE);
        }
        if(type.equals(VALUE_DATA_TYPE_PUSH)){ // Handle push message
            sendNotification(remoteMessage);
        }else if(type.equals(VALUE_DATA_TYPE_MESSAGE)){
            // Messages of this type are not handled
        }
    }
    
    private void sendNotification(RemoteMessage message){
        Context ctx = getApplicationContext();
        // Defaults are module "0", the FCM message id as item id, the sender as title, and the
        // notification body as text; the data entries below replace them one by one.
        String module = "0";
        String itemId = message.getMessageId();
        String title = message.getFrom();
        RemoteMessage.Notification firebaseMsg = message.getNotification();
        String text = "";
        if(firebaseMsg != null) {
            text = firebaseMsg.getBody();
        }
        String url = "";
    	Map<String, String> data = message.getData();
    	if(data != null){
    	    if(data.containsKey(KEY_DATA_ITEM_ID)){
    	    	itemId = data.get(KEY_DATA_ITEM_ID);
    	    }
    	    if(data.containsKey(KEY_DATA_MODULE)){
    	    	module = data.get(KEY_DATA_MODULE);
    	    }
            if(data.containsKey(KEY_DATA_TITLE)){
                title = data.get(KEY_DATA_TITLE);
            }
            if(data.containsKey(KEY_DATA_ALERT)){
                text = data.get(KEY_DATA_ALERT);
            }
            // "text" is checked after "alert", so a payload with both shows "text"; with only
            // "alert", that value is shown.
            if(data.containsKey(KEY_DATA_TEXT)){
                text = data.get(KEY_DATA_TEXT);
            }
    	    if(data.containsKey(KEY_DATA_URL)){
    	        url = data.get(KEY_DATA_URL);
    	    }
    	}
        // The manager skips a module and item id pair it has already stored, so a message
        // delivered again with the same item_id and module shows only once.
        UniversalPushManager.createAndSendNotification(ctx, module, itemId, url, title, text);
    }
}
