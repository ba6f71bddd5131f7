// Stand-in for Firebase Cloud Messaging's RemoteMessage (Google's push service, not reachable
// here): a plain value that a host (a test) builds and hands to the messaging service.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String mFrom;
    private final String mMessageId;
    private final Map<String, String> mData;
    private final Notification mNotification;

    public RemoteMessage(String from, String messageId, Map<String, String> data, Notification notification) {
        mFrom = from;
        mMessageId = messageId;
        mData = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
        mNotification = notification;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getMessageId() {
        return mMessageId;
    }

    /** Never null: empty when the message carries no data. */
    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mBody;

        public Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
