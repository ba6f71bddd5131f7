/*
 * Manages the app's local push notifications and the polling alarm, keeping their state in
 * SimpleStorage. Each notification is stored under "PUSH_MGR_ID_<module>_<id>" with the value
 * "<notificationId>:<millis>". That record blocks duplicates, lets a dismissal or cleanup cancel
 * the notification by its id, and ages out after 14 days. PUSH_MGR_MAX_ID holds the last
 * notification id handed out, and cleanup resets it to the highest id still stored. startCronJob
 * saves the URL, interval and finish time and arms an alarm for BackgroundPoolService, which calls
 * onAlarmCheckIssueNext after each run to re-arm until the finish time passes.
 */
package vn.lanlevia.network;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.util.Iterator;
import java.util.Map;

import vn.lanlevia.android.R;
import vn.lanlevia.android.SimpleStorage;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.utils.Logger;

public class UniversalPushManager {
	private static final String TAG           = UniversalPushManager.class.getSimpleName();
	public static final String  PUSH_MGR_ID_PREF = "PUSH_MGR_ID_";
	public static final String  PUSH_MGR_MAX_ID  = "PUSH_MGR_MAX_ID";
	public static final String  PUSH_MGR_INTENT_KEY = "PUSH_MGR_KEY";
	public static final String  PUSH_MGR_ALARM_ID       = "PUSH_MGR_ALARM_ID";
	public static final String  ALARM_MGR_URL           = "ALARM_MGR_URL";
	public static final String  ALARM_MGR_INTERVAL      = "ALARM_MGR_INTERVAL";
	public static final String  ALARM_MGR_FINISH        = "ALARM_MGR_FINISH";
	
	public UniversalPushManager() {
	}
	
	public static void createAndSendNotification(Context ctx, String module, String id, String url, String title, String text){
    	// For example, module "news" and id "42" give the key "PUSH_MGR_ID_news_42".
    	String keyId = PUSH_MGR_ID_PREF + module + "_" +id;
    	boolean shouldSendNotification = false;
    	SimpleStorage storage = new SimpleStorage(ctx);
		
		// Any stored value blocks sending, including the "0:<time>" left after a dismissal, until
		// cleanup removes the key once it is older than 14 days.
		if(storage.getStringVal(keyId) != null){
			shouldSendNotification = false;
		} else {
			shouldSendNotification = true;
		}
    	
    	if(shouldSendNotification){
    		// The id is the stored counter plus one: with PUSH_MGR_MAX_ID at 3, this notification
    		// gets 4 and the counter becomes 4.
    		int notificationId = storage.getIntVal(PUSH_MGR_MAX_ID, 0) + 1;
    		storage.setIntVal(PUSH_MGR_MAX_ID, notificationId);
    		storage.setStringVal(keyId, notificationId + ":" + System.currentTimeMillis());
    		Logger.e("CreateNotification", "key = " + keyId + " module = " + module + " id = " + id + " url = " + url + " title = " + title + " text = " + text);
        	Intent intent = new Intent(ctx, ActivityHome.class);
			// Extras are ignored when Android compares intents, so the per-key action and category
			// keep each notification's PendingIntent distinct despite the shared request code 0;
			// otherwise FLAG_UPDATE_CURRENT would rewrite the extras of earlier notifications.
			intent.setAction(keyId);
      	    intent.addCategory(keyId);
            intent.putExtra("url", url);
            intent.putExtra("module", module);
            intent.putExtra("item_id", id);
			intent.putExtra("push_notif", true);
			intent.putExtra(PUSH_MGR_INTENT_KEY, keyId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentPendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // This delete intent carries PUSH_MGR_INTENT_KEY, which BackgroundPoolReceiver reads
            // on dismissal; its per-key category keeps it distinct for the same reason as above.
            Intent intentDeleted = new Intent(BackgroundPoolReceiver.POOL_DELETE);
            intentDeleted.addCategory(keyId);
            intentDeleted.setAction(BackgroundPoolReceiver.POOL_DELETE);
            intentDeleted.putExtra("url", url);
            intentDeleted.putExtra("module", module);
            intentDeleted.putExtra("item_id", id);
			intentDeleted.putExtra("push_notif", true);
			intentDeleted.putExtra(PUSH_MGR_INTENT_KEY, keyId);
            PendingIntent deletedPendingIntent = PendingIntent.getBroadcast(ctx, 0, intentDeleted, PendingIntent.FLAG_UPDATE_CURRENT);

			// The sound is the raw resource "notify" in this app's package.
			String path = "android.resource://" + ctx.getApplicationContext().getPackageName() + "/raw/notify";
			Logger.e(TAG, path);
			Uri notifyUri = Uri.parse(path);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
				    .setSmallIcon(R.drawable.ic_launcher)
				    .setContentTitle(title)
				    .setContentText(text)
					.setContentIntent(contentPendingIntent)
					.setDeleteIntent(deletedPendingIntent)
					.setSound(notifyUri)
					.setDefaults(Notification.DEFAULT_VIBRATE |
							Notification.DEFAULT_LIGHTS);

			NotificationManager notificationManager =
		    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

			// notificationId identifies the notification so it can be cancelled later
			Notification notification = builder.build();
			// Posting with an id already in use replaces that notification rather than adding a
			// second one.
			notificationManager.notify(notificationId, notification);
    	}
    }
	
	/**
	 * Cancels the shown notification and rewrites the record as "0:<time>", keeping the key so the
	 * item is not shown again, keeping the time for cleanup, and making later cancels skip it.
	 */
	public static void cancelNotification(Context ctx, String pushKey){
		NotificationManager notificationManager =
			    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		SimpleStorage storage = new SimpleStorage(ctx);
		String idInfo = storage.getStringVal(pushKey);
		
		if(idInfo != null){
			String[] parts = idInfo.split(":");
			
			// A record that does not split into exactly two parts, or whose id is not positive, is
			// left unchanged.
			if(parts.length == 2){
				int id = 0;
				try {id = Integer.parseInt(parts[0]);}catch(Throwable e){}
				
				if(id > 0){
					notificationManager.cancel(id);
					storage.setStringVal(pushKey, "0:" + parts[1]);
				}
			}
		}
	}
	
	public static void cleanupNotificationCache(Context ctx){
		NotificationManager notificationManager =
			    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		SimpleStorage storage = new SimpleStorage(ctx);
		Map<String, ?> all = storage.listAll();
		Iterator<String> keys = all.keySet().iterator();
		int max = 0;
		
		while(keys.hasNext()){
			String key = keys.next();
			
			// Only notification records are examined; the alarm settings share the same storage
			// under other keys.
			if(key.startsWith(PUSH_MGR_ID_PREF)){
    			String idInfo = storage.getStringVal(key);
    			
    			if(idInfo != null){
    				String[] parts = idInfo.split(":");
    				
    				if(parts.length == 2){
    					long time = 0;
    					// An unparseable time stays 0, which makes the record look older than 14
    					// days, so it is removed.
    					try {time = Long.parseLong(parts[1]);}catch(Throwable e){}
    					int id = 0;
    					try {id = Integer.parseInt(parts[0]);}catch(Throwable e){}
    					
    					// 14 days is 1,209,600,000 ms; older records are cancelled when their id
    					// is still positive and are always removed.
    					if(System.currentTimeMillis() - time > 14L * 24L * 60L * 60L * 1000L){ // 14 days
    						if(id > 0){
    							notificationManager.cancel(id);
    						}
    						
    						storage.removeKey(key);
    					}else{
    						// Dismissed records have id 0 and so never raise max.
    						if(id > max){
    							max = id;
    						}
    					}
    				}
    			}
    		}
		}
		
		// With no surviving records the counter becomes 0 and the next notification gets id 1.
		storage.setIntVal(PUSH_MGR_MAX_ID, max);
	}
	
	/**
	 * The finish value is compared with System.currentTimeMillis, so it is an absolute epoch time
	 * in milliseconds; the first alarm fires after 5 seconds whatever the interval, and the stored
	 * interval applies only from the second alarm on.
	 */
	public static void startCronJob(Context ctx, String url, long interval, long finish){
		Logger.e(TAG, "startCronJob: " + url + " interval: " + interval + " finish: " + finish);
		SimpleStorage storage = new SimpleStorage(ctx);
		storage.setLongVal(ALARM_MGR_INTERVAL, interval);
		storage.setStringVal(ALARM_MGR_URL, url);
		storage.setLongVal(ALARM_MGR_FINISH, finish);
		
		issueNextAlarm(ctx, url, 5000L);
	}
	
	private static void issueNextAlarm(Context ctx, String url, long interval){
		Logger.e(TAG, "issueNextAlarm: " + url + " interval: " + interval);
		AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ctx, BackgroundPoolService.class);
		intent.putExtra(BackgroundPoolService.INTENT_KEY_URL, url);
		// Request code 0 with the same target yields the same PendingIntent, so the new alarm
		// replaces any pending one instead of adding another; its extras take the new URL.
		PendingIntent alarmIntent = PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC with set is a one-shot alarm that does not wake a sleeping device; each delivery
		// must re-arm through onAlarmCheckIssueNext.
		alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + interval, alarmIntent);
	}
	
	public static void onAlarmCheckIssueNext(Context ctx){
		SimpleStorage storage = new SimpleStorage(ctx);
		String url = storage.getStringVal(ALARM_MGR_URL);
		long interval = storage.getLongVal(ALARM_MGR_INTERVAL, 0);
		long finish = storage.getLongVal(ALARM_MGR_FINISH, 0);
		Logger.e(TAG, "onAlarmCheck: " + url + " interval: " + interval + " finish: " + finish);
		
		// The chain stops once the URL is missing, the interval is not positive, or the finish
		// time has passed; the default finish of 0 therefore stops it.
		if(url != null && interval > 0 && finish > System.currentTimeMillis()){
			issueNextAlarm(ctx, url, interval);
		}
	}
}
