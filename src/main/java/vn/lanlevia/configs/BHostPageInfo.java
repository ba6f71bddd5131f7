package vn.lanlevia.configs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;

import vn.lanlevia.android.ui.view.ButtonInfo;

/**
 * One page of the site as a home tab or a sub-header tab: its URL, title, icons, colours and
 * header.
 */
public class BHostPageInfo {
    public int mIconId;
    public String mDefaultIconResourceName;
    public String mIconNormalUrl;
    public String mIconSelectedUrl;
    public Bitmap mIconNormalBitmap;
    public Bitmap mIconSelectedBitmap;
    public StateListDrawable mIconDrawable;

    public int mTitleTextId;
    public String mTitleText;
    public String mUrl;

    public String mBackgroundColor = "#FAFAFA";
    public String mTextColorSelected = "#1ba1e2";
    public String mTextColorNomal = "#b1b1b1";
    public String mIndicator;
    public boolean mNativeHeader = true;

    public ButtonInfo mRightButtonInfo;
    public ButtonInfo mLeftButtonInfo;
    public ButtonInfo mSearchBox;
    public BHostPageInfo[] mSubHeaderTab;

    public BHostPageInfo(int iconId, int titleTextId, String url) {
        mIconId = iconId;
        mTitleTextId = titleTextId;
        mUrl = url;
    }

    /**
     * The title text when there is one, else the title resource, else "".
     */
    public String getTitleText(Resources resources) {
        if (mTitleText != null && mTitleText.length() > 0) {
            return mTitleText;
        }
        return mTitleTextId > 0 ? resources.getString(mTitleTextId) : "";
    }
}
