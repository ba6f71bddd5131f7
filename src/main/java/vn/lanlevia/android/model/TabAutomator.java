/*
 * Builds the home screen's tab descriptions from a JSON configuration kept in SimpleStorage, then
 * attaches icon bitmaps and state-based icon drawables to them. getCachedTabData reads the stored
 * JSON, and parseTabData turns its "tabs" array into BHostPageInfo objects through parseFullInfo.
 * doLoadTabMaterialsFromCache then fills icons from the image cache alone, while
 * doLoadTabMaterials may download missing icons. Both loaders call prepareResource after filling
 * bitmaps, because it builds the drawable from whatever bitmaps are set at that moment. The static
 * mApp, assigned by the constructor, is used only to report icons missing from the cache, so
 * before any instance exists those misses go unreported.
 */
package vn.lanlevia.android.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import androidx.core.util.Pair;

import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.lanlevia.android.BApplication;
import vn.lanlevia.android.R;
import vn.lanlevia.android.SimpleStorage;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.BaseActivity;
import vn.lanlevia.android.ui.view.ButtonInfo;
import vn.lanlevia.configs.BHomeTabInfo;
import vn.lanlevia.configs.BHostPageInfo;
import vn.lanlevia.network.ResourceHelper;
import vn.lanlevia.utils.Logger;

public class TabAutomator {
	public static final String TAG = TabAutomator.class.getSimpleName();
	/**
	 * Storage key whose value is the whole tab configuration JSON, read by getCachedTabData and
	 * both version getters.
	 */
	public static final String KEY_JSON_CACHE = "tab_configs3_69";
	public static final String KEY_JSON_CACHE_AT = "tab_configs3_at_69";
	/**
	 * Static, so each new TabAutomator replaces it for every caller, and the last home activity
	 * constructed wins.
	 */
	public static BApplication mApp;
	public TabAutomator(ActivityHome home) {
		mApp = (BApplication)home.getApplication();
	}
	/**
	 * Returns null when nothing is stored, the text is blank, the JSON fails to parse, or "tabs"
	 * is missing or empty, since parseTabData yields null in those cases. The version is read by
	 * parsing the same stored string a second time.
	 */
	public static BHomeTabInfo getCachedTabData(BaseActivity context) {
		SimpleStorage ss = new SimpleStorage(context);
		String rs = ss.getStringVal(KEY_JSON_CACHE);
		if (rs != null && rs.trim().length() > 0) {
			BHostPageInfo[] tabs = null;
			try {
				JSONObject objs = new JSONObject(rs);
				tabs = parseTabData(context, objs.optJSONArray("tabs"));
			} catch (Throwable t) {
				t.printStackTrace();
			}
			if (tabs != null) {
				doLoadTabMaterialsFromCache(context, tabs);
				BHomeTabInfo data = new BHomeTabInfo(tabs);
				data.mTabsVer = getCachedTabDataVersion(context);
				return data;
			}
		}
		return null;
	}
	/**
	 * Returns the stored "tab_ver", or "0" when the cache is empty, blank or unparseable; a
	 * BaseActivity argument selects this overload over the Context one because it is more
	 * specific.
	 */
	public static String getCachedTabDataVersion(BaseActivity context) {
		SimpleStorage ss = new SimpleStorage(context);
		String rs = ss.getStringVal(KEY_JSON_CACHE);
		if (rs != null && rs.trim().length() > 0) {
			try {
				JSONObject objs = new JSONObject(rs);
				return objs.optString("tab_ver", "0");
			} catch (Throwable t) {
			}
		}
		return "0";
	}
	public static String getCachedTabDataVersion(Context context) {
		SimpleStorage ss = new SimpleStorage(context);
		String rs = ss.getStringVal(KEY_JSON_CACHE);
		if (rs != null && rs.trim().length() > 0) {
			try {
				JSONObject objs = new JSONObject(rs);
				return objs.optString("tab_ver", "0");
			} catch (Throwable t) {
			}
		}
		return "0";
	}
	/**
	 * Touches only the image cache and never the network, so icons not yet cached stay null and
	 * prepareResource may build no drawable for that tab.
	 */
	public static void doLoadTabMaterialsFromCache(Context context, BHostPageInfo[] tabs) {
		ImageCacheManager cacheMan = ResourceHelper.getImageCacheManager(context);
		for(BHostPageInfo info : tabs) {
			loadPageInfoFromCache(context, cacheMan, info);
			prepareResource(context, info);
		}
	}
	private static void loadPageInfoFromCache(Context context,
			ImageCacheManager cacheMan,
			BHostPageInfo info) {
		Pair<Integer, Integer> size = ResourceHelper.getDrawableSize(context, R.drawable.tab_home_icon_normal);
		// Fills a bitmap only while it is still null, so repeated calls keep icons already loaded;
		// a cache miss is reported as a "LoadFailed" event carrying the URL.
		if (info.mIconNormalUrl != null && info.mIconNormalBitmap == null) {
			info.mIconNormalBitmap = loadImageFromCache(size, cacheMan, info.mIconNormalUrl);
			if (info.mIconNormalBitmap == null) {
				if (mApp != null) {
					mApp.trackCustomEvent("LoadFailed", info.mIconNormalUrl);
				}
			}
		}
		if (info.mIconSelectedUrl != null && info.mIconSelectedBitmap == null) {
			info.mIconSelectedBitmap = loadImageFromCache(size, cacheMan, info.mIconSelectedUrl);
			if (info.mIconSelectedBitmap == null) {
				if (mApp != null) {
					mApp.trackCustomEvent("LoadFailed", info.mIconSelectedUrl);
				}
			}
		}
	}
	/**
	 * Yields null for a null URL or a cache miss; unlike loadImage it never downloads.
	 */
	private static Bitmap loadImageFromCache(Pair<Integer, Integer> size, ImageCacheManager cacheMan,String url) {
		Bitmap bm = null;
		if (url != null) {
			if (cacheMan.hasBitmap(url)) {
				bm = cacheMan.getBitmap(url);
			}
		}
		return bm;
	}
	/**
	 * A failure on any element discards the whole result and returns null rather than a partial
	 * array; a null or empty array also gives null.
	 */
	public static BHostPageInfo[] parseTabData(Context context, JSONArray tabs) {
		ImageCacheManager cacheMan = ResourceHelper.getImageCacheManager(context);
		if (tabs != null && tabs.length() > 0) {
			try {
				BHostPageInfo[] arr = new BHostPageInfo[tabs.length()];
				for(int i = 0; i < arr.length; i++) {
					JSONObject tab = tabs.getJSONObject(i);
					arr[i] = parsePageInfo(cacheMan, context, tab);
				}
				return arr;
			} catch (Throwable t) {
			}
		}
		return null;
	}
	private static void parseFullInfo(ImageCacheManager cacheMan, Context context, BHostPageInfo barInfo, JSONObject tab) {
		// Missing keys fall back to the given defaults; title and icon URLs default to null so
		// prepareResource can tell an absent title from one that was set and fall back to text_id.
		barInfo.mDefaultIconResourceName = tab.optString("icon_res_name", "");
		barInfo.mIconId = tab.optInt("icon_id", 0);
		barInfo.mTitleTextId = tab.optInt("text_id", 0);
		barInfo.mUrl = tab.optString("url", "");
		barInfo.mTitleText = tab.optString("title", null);
		barInfo.mIconSelectedUrl = tab.optString("selected_icon_url", null);
		barInfo.mIconNormalUrl = tab.optString("normal_icon_url", null);
		barInfo.mBackgroundColor = tab.optString("background_color", "#FAFAFA");
		barInfo.mTextColorSelected = tab.optString("text_color_selected", "#1ba1e2");
		barInfo.mTextColorNomal = tab.optString("text_color_normal", "#b1b1b1");
		barInfo.mIndicator = tab.optString("indicator", null);
		barInfo.mNativeHeader = tab.optBoolean("native_header", true);
		// The plain "right_button" string builds a right button, but a "header_right_button"
		// object, if present, replaces it because it is assigned later.
		String rightBtn = tab.optString("right_button", null);
		if (rightBtn != null && rightBtn.trim().length() > 0) {
			String rightBtnCmd = tab.optString("right_button_cmd", "");
			barInfo.mRightButtonInfo = ButtonInfo.createButton(cacheMan, context, null, rightBtn, rightBtnCmd, null);
		}
		JSONObject searchBoxObj = tab.optJSONObject("search_box");
		if (searchBoxObj != null) {
			barInfo.mSearchBox = ButtonInfo.getSearchBox(context, searchBoxObj);
		}
		JSONObject rightButton = tab.optJSONObject("header_right_button");
		if (rightButton != null) {
			barInfo.mRightButtonInfo = ButtonInfo.getNormalButton(cacheMan, context, rightButton);
		}
		JSONObject leftButton = tab.optJSONObject("header_left_button");
		if (leftButton != null) {
			barInfo.mLeftButtonInfo = ButtonInfo.getNormalButton(cacheMan, context, leftButton);
		}
		if (tab.has("header_tabs")) {
			JSONArray subTabs = tab.optJSONArray("header_tabs");
			if (subTabs != null) {
				List<BHostPageInfo> subTabList = new ArrayList<BHostPageInfo>();
				// Each sub tab is parsed on its own, so a malformed entry is skipped without
				// losing the others.
				for(int i = 0; i < subTabs.length(); i++){
					try {
						JSONObject subTab = subTabs.getJSONObject(i);
						BHostPageInfo pageInfo = new BHostPageInfo(0, 0, null);
						pageInfo.mTitleTextId = subTab.optInt("text_id", 0);
						pageInfo.mUrl = subTab.optString("url", "");
						pageInfo.mTitleText = subTab.optString("title", "");
						// A sub tab needs a title or a positive text id, plus a non-empty URL; for
						// example [{title:"A",url:"u"},{title:"",url:"v"}] keeps only the first.
						if ((pageInfo.mTitleTextId > 0 || pageInfo.mTitleText.length() > 0) && pageInfo.mUrl.length() > 0) {
							subTabList.add(pageInfo);
						}
					} catch (Throwable t) {
					}
				}
				// When no sub tab qualifies, mSubHeaderTab keeps whatever value it already had.
				if (subTabList.size() > 0) {
					BHostPageInfo[] subHeaderTabs = new BHostPageInfo[subTabList.size()];
					for(int i = 0; i < subHeaderTabs.length; i++) {
						subHeaderTabs[i] = subTabList.get(i);
					}
					barInfo.mSubHeaderTab = subHeaderTabs;
				}
			}
		}
	}
	private static BHostPageInfo parsePageInfo(ImageCacheManager cacheMan, Context context, JSONObject tab) {
		BHostPageInfo barInfo = new BHostPageInfo(0, 0, null);
		parseFullInfo(cacheMan, context, barInfo, tab);
		return barInfo;
	}
	private static void prepareResource(Context context, BHostPageInfo info) {
		// The string resource is used only when the JSON gave no explicit title.
		if (info.mTitleText == null && info.mTitleTextId > 0) {
			info.mTitleText = context.getResources().getString(info.mTitleTextId);
		}
		if (info.mIconDrawable == null) {
			if (info.mIconNormalBitmap != null || info.mIconSelectedBitmap != null) {
				info.mIconDrawable = new StateListDrawable();
				// StateListDrawable picks the first entry whose states match, so the selected and
				// pressed entries must be added before the wildcard normal entry, which matches
				// every state and would otherwise hide them.
				if (info.mIconSelectedBitmap != null) {
					info.mIconDrawable.addState(
							new int[]{android.R.attr.state_selected},
							new BitmapDrawable(
									context.getResources(),
									info.mIconSelectedBitmap));
					info.mIconDrawable.addState(
							new int[]{android.R.attr.state_pressed},
							new BitmapDrawable(
									context.getResources(),
									info.mIconSelectedBitmap));
				}
				// With only a selected bitmap there is no wildcard entry, so the icon has no image
				// in the unselected, unpressed state.
				if (info.mIconNormalBitmap != null) {
					info.mIconDrawable.addState(
							StateSet.WILD_CARD,
							new BitmapDrawable(
								context.getResources(),
								info.mIconNormalBitmap));
				}
			}
		}
	}
	
	/**
	 * Same flow as the cache-only loader, but icons absent from the cache are downloaded, so it
	 * performs network I/O.
	 */
	public static void doLoadTabMaterials(Context context, BHostPageInfo[] tabs) {
		ImageCacheManager cacheMan = ResourceHelper.getImageCacheManager(context);
		for(BHostPageInfo info : tabs) {
			loadPageInfo(context, cacheMan, info);
			prepareResource(context, info);
		}
	}
	private static void loadPageInfo(Context context,
			ImageCacheManager cacheMan,
			BHostPageInfo info) {
		// Downloaded icons are scaled to the dimensions of the built-in home tab icon drawable so
		// every tab icon matches it.
		Pair<Integer, Integer> size = ResourceHelper.getDrawableSize(context, R.drawable.tab_home_icon_normal);
		if (info.mIconNormalUrl != null && info.mIconNormalBitmap == null) {
			info.mIconNormalBitmap = loadImage(size, cacheMan, info.mIconNormalUrl);
		}
		if (info.mIconSelectedUrl != null && info.mIconSelectedBitmap == null) {
			info.mIconSelectedBitmap = loadImage(size, cacheMan, info.mIconSelectedUrl);
		}
	}
	// Returns the cached bitmap, or downloads it, scales it to the given size and caches it.
	public static Bitmap loadImage(Pair<Integer, Integer> size, ImageCacheManager cacheMan,String url) {
		InputStream is = null;
		Bitmap bm = null;
		if (url != null) {
			if (cacheMan.hasBitmap(url)) {
				bm = cacheMan.getBitmap(url);
			} else {
				try {
					Logger.e(TAG, "Downloading from server: " + url);
					URL ur = new URL(url);
					// The connection is wrapped by Firebase Performance so the request is
					// measured; the body is then read and decoded into a bitmap.
					URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(ur.openConnection());
					is = urlConnection.getInputStream();
					bm = BitmapFactory.decodeStream(is);

					// Rescales only when either dimension differs; for example a 96x96 download
					// with a target of 72x72 is scaled, while a 72x72 one is kept as is.
					if (bm != null && (bm.getWidth() != size.first || bm.getHeight() != size.second)) {
						bm = ResourceHelper.getScaledImage(bm, size.first, size.second);
					}

					// Only successful bitmaps are cached, so a failed download leaves no entry and
					// the next call tries the network again.
					if (bm != null) {
						cacheMan.putBitmap(url, bm);
					} else {
						Logger.e(TAG, "loadImage failed, download failed");
					}
				} catch (Throwable t) {
					t.printStackTrace();
					Logger.e(TAG, "loadImage failed: " + t.getMessage());
				} finally {
					// Runs on both success and failure so the connection's stream is released even
					// when decoding throws.
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
        if(bm != null)
        {
            Logger.e(TAG, "loadImage ok");
        }
        else
        {
            Logger.e(TAG, "loadImage failed, no bitmap image");
        }
		return bm;
	}
}
