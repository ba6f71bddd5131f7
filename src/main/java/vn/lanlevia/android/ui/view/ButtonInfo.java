/*
 * Builds the descriptions of toolbar buttons and search boxes from JSON or from fixed presets,
 * holding an icon (a drawable resource id, a remote URL with a cached bitmap, or a text label) and
 * an action that is either a URL or a JavaScript snippet. Each parsing factory classifies its
 * strings with BHost.isHttpOrHttpsUrl and returns null when the result would have nothing to show
 * or nothing to run.
 */
package vn.lanlevia.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;

import org.json.JSONObject;

import vn.lanlevia.android.R;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.utils.Utils;

public class ButtonInfo {
    public String mText;
    public String mIconUrl;
    /**
     * A value of zero or below means no drawable was found, which is why every check uses <= 0
     * rather than == 0.
     */
    public int mIconId;
    public Bitmap mIconBitmap;
    public String mOnClickUrl;
    public String mOnClickJS;
    public String mOnSearchInputJS;
    public String mOnSearchCancelJS;
    public String mPlaceHolder;
    public boolean mSearchClearOnSubmit;
    public String mIndicator;
    public String mIndicatorValue;

    public static ButtonInfo getDefaultBackButton() {
        ButtonInfo buttonInfo = new ButtonInfo();
        buttonInfo.mIconId = R.drawable.ic_back;
        return buttonInfo;
    }

    public static ButtonInfo getQuestionCreate() {
        ButtonInfo buttonInfo = new ButtonInfo();
        buttonInfo.mIconId = R.drawable.ic_create;
        buttonInfo.mOnClickUrl = BHost.getUrlQuestionCreate();
        return buttonInfo;
    }

    /**
     * Both iconImage and icon may supply the icon; a URL in icon overrides one from iconImage,
     * while a resource name in icon only becomes the icon if iconImage resolved none.
     */
    public static ButtonInfo createButton(ImageCacheManager imageCacheManager, Context context, String iconImage, String icon, String cmd, String indicator) {
        ButtonInfo buttonInfo = new ButtonInfo();
        if (iconImage != null) {
            if (BHost.isHttpOrHttpsUrl(iconImage)) {
                buttonInfo.mIconUrl = iconImage;
                buttonInfo.mIconBitmap = imageCacheManager.getBitmap(iconImage);
            } else {
                buttonInfo.mIconId = Utils.getResourceIdByName(context, iconImage);
            }
        }
        if (icon != null) {
            if (BHost.isHttpOrHttpsUrl(icon)) {
                buttonInfo.mIconUrl = icon;
                buttonInfo.mIconBitmap = imageCacheManager.getBitmap(icon);
            } else {
                // With an icon already resolved, a non-URL icon string becomes the label:
                // iconImage "ic_star" resolving to a positive id plus icon "Save" gives an icon
                // with the text "Save".
                if (buttonInfo.mIconId <= 0) {
                    buttonInfo.mIconId = Utils.getResourceIdByName(context, icon);
                    // A name that matches no resource is kept as plain text, so the button still
                    // has something to display.
                    if (buttonInfo.mIconId <= 0) {
                        buttonInfo.mText = icon;
                    }
                } else {
                    buttonInfo.mText = icon;
                }
            }
        }
        if (cmd != null) {
            if (BHost.isHttpOrHttpsUrl(cmd)) {
                buttonInfo.mOnClickUrl = cmd;
            } else {
                buttonInfo.mOnClickJS = cmd;
            }
        }
        // The indicator is copied without checks and does not affect whether a button is returned.
        buttonInfo.mIndicator = indicator;
        // Null is returned when there is no resource id, no URL and no text, or when no command
        // was given, so callers must expect null from every parsed button.
        if ((buttonInfo.mIconId <= 0 && buttonInfo.mIconUrl == null && buttonInfo.mText == null) || cmd == null) {
            return null;
        }
        return buttonInfo;
    }

    public static ButtonInfo getNormalButton(ImageCacheManager imageCacheManager, Context context, JSONObject data) {
        // Maps the JSON keys "icon", "label", "on_click_url" and "indicator" onto iconImage, icon,
        // cmd and indicator; a missing key arrives as null.
        return createButton(imageCacheManager, context, data.optString("icon", null), data.optString("label", null), data.optString("on_click_url", null), data.optString("indicator", null));
    }

    public static ButtonInfo getSearchBox(Context context, JSONObject data) {
        ButtonInfo buttonInfo = new ButtonInfo();
        buttonInfo.mText = data.optString("preset", null);
        buttonInfo.mOnSearchInputJS = data.optString("on_input_js", null);
        buttonInfo.mOnSearchCancelJS = data.optString("on_cancel_js", null);
        buttonInfo.mPlaceHolder = data.optString("placeholder", null);
        buttonInfo.mSearchClearOnSubmit = data.optBoolean("clear_on_submit", false);
        // search_url plays the part of cmd in createButton: an http(s) value is navigated to and
        // anything else is run as JavaScript.
        String search_url = data.optString("search_url", null);
        if (search_url != null) {
            if (BHost.isHttpOrHttpsUrl(search_url)) {
                buttonInfo.mOnClickUrl = search_url;
            } else {
                buttonInfo.mOnClickJS = search_url;
            }
        }
        // A search box without search_url is dropped even if its other fields were filled.
        if (search_url == null) {
            return null;
        }
        return buttonInfo;
    }
}
