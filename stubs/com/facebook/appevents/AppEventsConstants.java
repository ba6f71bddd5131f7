// Stand-in for the Facebook SDK's AppEventsConstants (an analytics service, not rebuilt here):
// the one event name the app compares against.
package com.facebook.appevents;

public class AppEventsConstants {
    public static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";
}
