/*
 * Runs a page header: its title, left and right buttons with badges, a search control and, in
 * layouts that have one, a strip of up to three sub-tabs, all tied to a ViewPageContainer's web
 * view and script bridge. Button and search settings are kept in ButtonInfo fields. The show and
 * hide methods store that state first, then post view changes through runOnUiThread, and
 * updateTitleVisibility works out which title shows from the stored state. Clicks on buttons and
 * tabs, and search input, become either a URL load or a script run through the container's bridge.
 * Icons given by URL are fetched by an ImageLoader task, which fills the ButtonInfo bitmap and
 * then reconfigures the button.
 */
package vn.lanlevia.android.ui.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;

import java.net.URLEncoder;

import vn.lanlevia.android.R;
import vn.lanlevia.android.model.TabAutomator;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.BaseActivity;
import vn.lanlevia.configs.BHostPageInfo;
import vn.lanlevia.network.ResourceHelper;
import vn.lanlevia.utils.Logger;
import vn.lanlevia.utils.Utils;

/**
 * This one object handles the click, search-close and query callbacks for every header control. A
 * non-null mThirdLayer marks a layout that has the layered sub-tab header.
 */
public class ViewHeaderContainer implements View.OnClickListener,
        SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    public BaseActivity mHostActivity;
    public ViewPageContainer mViewPageContainer;
    /**
     * Current right button settings; null means no right button. updateTitleVisibility,
     * ajustButtonLayout, onClick and onClose all branch on whether this is null.
     */
    public ButtonInfo mRightButtonInfo;
    public ButtonInfo mLeftButtonInfo;
    /**
     * Non-null after overrideSearchBox sets a search box. It then hides both titles and selects
     * the search button's inset background in ajustButtonLayout.
     */
    public ButtonInfo mSearchBoxInfo;
    public boolean mHasPresetTitle = false;

    public View mHeader;
    public TextView mTitle;
    public TextView mTitleAlternative;
    public Button mRightButton;
    public ImageButton mRightButtonImage;
    public Button mLeftButton;
    public ImageButton mLeftButtonImage;
    public TextView mNotiLeft;
    public TextView mNotiRight;
    public Button mSearchButton;
    public SearchView mSearchView;

    /**
     * These layer and sub-tab views are looked up only when the layout contains first_layer;
     * otherwise they stay null.
     */
    public View mFirstLayer;
    public View mSecondLayer;

    public View mThirdLayer;
    public TextView mHeaderItem1;
    public TextView mHeaderItem2;
    public ImageView mHeaderItem2Left;
    public TextView mHeaderItem3;
    public ImageView mHeaderItem3Left;
    public ImageView mHeaderIcon;
    public ImageButton mHeaderSearchTrigger;
    /**
     * Pages for the sub-tab strip. Only indices 0 to 2 have views, so later entries are kept but
     * never shown.
     */
    public BHostPageInfo[] mHeaderSubTabs;

    /**
     * Every id used outside the two null-checked blocks below must exist in rootView, because
     * those results are used straight away. All buttons, the search button and the SearchView
     * start GONE and wait for the show methods.
     */
    public ViewHeaderContainer(BaseActivity context,
                               ViewPageContainer viewPageContainer, View rootView) {
        this.mHostActivity = context;
        this.mViewPageContainer = viewPageContainer;
        mHeader = rootView.findViewById(R.id.headers);
        mTitle = rootView.findViewById(R.id.header_title);
        mTitleAlternative = rootView.findViewById(R.id.header_title_alternative);
        // Starts hidden; updateTitleVisibility decides later whether this title or mTitle shows.
        mTitleAlternative.setVisibility(View.GONE);
        mRightButton = rootView.findViewById(R.id.btn_right_text);
        mRightButtonImage = rootView.findViewById(R.id.btn_right_img);
        mLeftButton = rootView.findViewById(R.id.btn_left_text);
        mLeftButtonImage = rootView.findViewById(R.id.btn_left_img);
        mNotiLeft = rootView.findViewById(R.id.text_noti_left);
        mNotiRight = rootView.findViewById(R.id.text_noti_right);

        mLeftButton.setOnClickListener(this);
        mLeftButton.setVisibility(View.GONE);
        mLeftButtonImage.setOnClickListener(this);
        mLeftButtonImage.setVisibility(View.GONE);
        mRightButton.setOnClickListener(this);
        mRightButton.setVisibility(View.GONE);
        mRightButtonImage.setOnClickListener(this);
        mRightButtonImage.setVisibility(View.GONE);

        mSearchButton = rootView.findViewById(R.id.btn_search_img);
        mSearchButton.setOnClickListener(this);
        mSearchButton.setVisibility(View.GONE);

        mSearchView = rootView.findViewById(R.id.header_search);
        mSearchView.setVisibility(View.GONE);

        // The platform SearchView's inner plate and text field have no public ids, so they are
        // found by name through getIdentifier. The null checks skip the styling when either lookup
        // finds nothing.
        int searchPlateId = mSearchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = mSearchView.findViewById(searchPlateId);
        if (searchPlate != null) {
            searchPlate.setBackgroundResource(R.drawable.bg_white_rounded);
            int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView searchText = searchPlate.findViewById(searchTextId);
            if (searchText != null) {
                // ARGB ints: opaque dark grey text and light grey hint. The 16 is in scaled
                // pixels, so the user's font scale applies.
                searchText.setTextColor(0xFF444444);
                searchText.setHintTextColor(0xFFCCCCCC);
                searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
        }

        // Only layouts with first_layer have the sub-tab header, and this check gates all of those
        // lookups.
        if (rootView.findViewById(R.id.first_layer) != null) {
            mFirstLayer = rootView.findViewById(R.id.first_layer);
            mSecondLayer = rootView.findViewById(R.id.second_layer);
            mThirdLayer = rootView.findViewById(R.id.third_layer);
            // The sub-tab layer stays hidden until showSubHeaderTab is given at least one tab.
            mThirdLayer.setVisibility(View.GONE);

            mHeaderItem1 = rootView.findViewById(R.id.header_item1);
            mHeaderItem1.setOnClickListener(this);

            mHeaderItem2 = rootView.findViewById(R.id.header_item2);
            mHeaderItem2.setOnClickListener(this);
            mHeaderItem2Left = rootView.findViewById(R.id.header_item2_left);
            mHeaderItem3 = rootView.findViewById(R.id.header_item3);
            mHeaderItem3.setOnClickListener(this);
            mHeaderItem3Left = rootView.findViewById(R.id.header_item3_left);
            mHeaderIcon = rootView.findViewById(R.id.header_icon);

            mHeaderSearchTrigger = rootView.findViewById(R.id.btn_search_open);
            mHeaderSearchTrigger.setOnClickListener(this);
        }
        // Registered for every layout, so close, search-icon and query events all come back to
        // this object.
        mSearchView.setOnCloseListener(this);
        mSearchView.setOnSearchClickListener(this);
        mSearchView.setOnQueryTextListener(this);
    }

    /**
     * A null or empty array changes nothing, and the previous mHeaderSubTabs is kept. Otherwise
     * the layer views are dereferenced, so call this only on a layout with first_layer. Example:
     * two tabs show items 1 and 2, while item 3 and its left image go GONE.
     */
    public void showSubHeaderTab(BHostPageInfo[] newHeaderSubTabs) {
        if (newHeaderSubTabs != null && newHeaderSubTabs.length > 0) {
            mHeaderSubTabs = newHeaderSubTabs;
            // INVISIBLE, unlike GONE, keeps these layers taking part in layout while the tab layer
            // is shown.
            mFirstLayer.setVisibility(View.INVISIBLE);
            mSecondLayer.setVisibility(View.INVISIBLE);
            mThirdLayer.setVisibility(View.VISIBLE);
            mHeaderItem1.setText(newHeaderSubTabs[0].getTitleText(mHostActivity.getResources()));
            if (newHeaderSubTabs.length > 1) {
                mHeaderItem2.setText(newHeaderSubTabs[1].getTitleText(mHostActivity.getResources()));
                mHeaderItem2.setVisibility(View.VISIBLE);
                mHeaderItem2Left.setVisibility(View.VISIBLE);
                if (newHeaderSubTabs.length > 2) {
                    mHeaderItem3.setText(newHeaderSubTabs[2].getTitleText(mHostActivity.getResources()));
                    mHeaderItem3.setVisibility(View.VISIBLE);
                    mHeaderItem3Left.setVisibility(View.VISIBLE);
                } else {
                    mHeaderItem3.setVisibility(View.GONE);
                    mHeaderItem3Left.setVisibility(View.GONE);
                }
            } else {
                mHeaderItem2.setVisibility(View.GONE);
                mHeaderItem2Left.setVisibility(View.GONE);
                mHeaderItem3.setVisibility(View.GONE);
                mHeaderItem3Left.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gives the selected tab the bg_bottom_white_nine background and clears the other two with
     * resource 0. An index not below the tab count does nothing; with two tabs, index 2 fails the
     * length check. Indices above 2 match no branch either.
     */
    public void setSelectTabUI(int index) {
        if (mHeaderSubTabs != null && mHeaderSubTabs.length > index) {
            if (index == 0) {
                mHeaderItem1.setBackgroundResource(R.drawable.bg_bottom_white_nine);
                mHeaderItem2.setBackgroundResource(0);
                mHeaderItem3.setBackgroundResource(0);
            } else if (index == 1) {
                mHeaderItem1.setBackgroundResource(0);
                mHeaderItem2.setBackgroundResource(R.drawable.bg_bottom_white_nine);
                mHeaderItem3.setBackgroundResource(0);
            } else if (index == 2) {
                mHeaderItem1.setBackgroundResource(0);
                mHeaderItem2.setBackgroundResource(0);
                mHeaderItem3.setBackgroundResource(R.drawable.bg_bottom_white_nine);
            }
        }
    }

    /**
     * The info is stored before posting, so the Runnable reads whatever mRightButtonInfo holds
     * when it runs. A hideRightButton in between leaves it null and skips configuring. Pass a
     * non-null value; hideRightButton removes the button.
     */
    public void showRightButton(ButtonInfo newButtonInfo) {
        mRightButtonInfo = newButtonInfo;
        mHostActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mRightButtonInfo != null) {
                    configButton(mRightButtonInfo, mRightButtonImage, mRightButton, mNotiRight);
                }
                // Re-run after each show, so the square image width and the search inset follow
                // the new button.
                ajustButtonLayout();
            }
        });

        // Until the bitmap arrives, configButton falls back to mIconId or mText. The loader
        // reconfigures the button once the bitmap is fetched.
        if (newButtonInfo.mIconUrl != null && newButtonInfo.mIconBitmap == null) {
            new ImageLoader(mHostActivity, mRightButtonInfo, mRightButtonImage, mRightButton, mNotiRight).execute();
        }
    }

    public void hideRightButton() {
        // Cleared before posting so that updateTitleVisibility and ajustButtonLayout inside the
        // Runnable see no right button.
        mRightButtonInfo = null;
        mHostActivity.runOnUiThread(new Runnable() {
            public void run() {
                mRightButton.setVisibility(View.GONE);
                mRightButtonImage.setVisibility(View.GONE);
                if (mNotiRight != null) {
                    mNotiRight.setVisibility(View.GONE);
                }
                updateTitleVisibility();
                ajustButtonLayout();
            }
        });
    }

    /**
     * Uses the first of bitmap, icon resource id or text that is set, so a bitmap wins over
     * mIconId. If none is set, the two views keep their earlier visibility. The badge is touched
     * only when both the view and an indicator type exist, and a null value hides it. It must run
     * on the UI thread; callers post it or call it from onPostExecute.
     */
    private void configButton(ButtonInfo buttonInfo, ImageButton imageButton, Button button, TextView indicator) {
        if (buttonInfo.mIconBitmap != null) {
            imageButton.setImageBitmap(buttonInfo.mIconBitmap);
            imageButton.setVisibility(View.VISIBLE);
            button.setVisibility(View.GONE);
            updateTitleVisibility();
        } else if (buttonInfo.mIconId > 0) {
            imageButton.setImageResource(buttonInfo.mIconId);
            imageButton.setVisibility(View.VISIBLE);
            button.setVisibility(View.GONE);
            updateTitleVisibility();
        } else if (buttonInfo.mText != null) {
            button.setText(buttonInfo.mText);
            button.setVisibility(View.VISIBLE);
            imageButton.setVisibility(View.GONE);
            updateTitleVisibility();
        }
        if (indicator != null && buttonInfo.mIndicator != null) {
            if (buttonInfo.mIndicatorValue == null) {
                indicator.setVisibility(View.GONE);
            } else {
                indicator.setVisibility(View.VISIBLE);
                indicator.setText(buttonInfo.mIndicatorValue);
                updateTitleVisibility();
            }
        }
    }

    /**
     * Mirrors showRightButton but does not call ajustButtonLayout itself. The left image's square
     * width is set on the next call made from showRightButton or hideRightButton.
     */
    public void showLeftButton(ButtonInfo newButtonInfo) {
        mLeftButtonInfo = newButtonInfo;
        mHostActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mLeftButtonInfo != null) {
                    configButton(mLeftButtonInfo, mLeftButtonImage, mLeftButton, mNotiLeft);
                }
            }
        });
        if (newButtonInfo.mIconUrl != null && newButtonInfo.mIconBitmap == null) {
            new ImageLoader(mHostActivity, mLeftButtonInfo, mLeftButtonImage, mLeftButton, mNotiLeft).execute();
        }
    }

    /**
     * Shows the value on the side buttons whose indicator names this type; null hides the badge.
     */
    public void onIndicatorChanged(String type, String msg) {
        // The type must be non-null, since equals is called on it. Re-showing the button reposts
        // configButton so the badge text updates. If the icon bitmap is still missing, this also
        // starts another ImageLoader.
        if (mLeftButtonInfo != null && type.equals(mLeftButtonInfo.mIndicator)) {
            mLeftButtonInfo.mIndicatorValue = msg;
            showLeftButton(mLeftButtonInfo);
        }
        if (mRightButtonInfo != null && type.equals(mRightButtonInfo.mIndicator)) {
            mRightButtonInfo.mIndicatorValue = msg;
            showRightButton(mRightButtonInfo);
        }
    }

    public void hideLeftButton() {
        // Cleared before posting so the posted updateTitleVisibility can fall back to the main
        // title.
        mLeftButtonInfo = null;
        mHostActivity.runOnUiThread(new Runnable() {
            public void run() {
                mLeftButton.setVisibility(View.GONE);
                mLeftButtonImage.setVisibility(View.GONE);
                if (mNotiLeft != null) {
                    mNotiLeft.setVisibility(View.GONE);
                }
                updateTitleVisibility();
            }
        });
    }

    /**
     * Each call starts its own thread, which sleeps about a second so views have been measured
     * (getHeight above 0) before any size is read. All changes are then posted to the UI thread. A
     * visible image button gets a width equal to its height: a 48 px high button becomes 48 px
     * wide.
     */
    public void ajustButtonLayout() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000); // For measure view later.
                } catch (Throwable e) {

                }
                mHostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (mLeftButtonImage.getVisibility() == View.VISIBLE && mLeftButtonImage.getHeight() > 0) {
                            ViewGroup.LayoutParams params = mLeftButtonImage.getLayoutParams();
                            params.width = mLeftButtonImage.getHeight();
                            mLeftButtonImage.setLayoutParams(params);
                        }
                        if (mRightButtonImage.getVisibility() == View.VISIBLE && mRightButtonImage.getHeight() > 0) {
                            ViewGroup.LayoutParams params = mRightButtonImage.getLayoutParams();
                            params.width = mRightButtonImage.getHeight();
                            mRightButtonImage.setLayoutParams(params);
                        }
                        if (mHeaderSearchTrigger != null && mHeaderSearchTrigger.getVisibility() == View.VISIBLE && mHeaderSearchTrigger.getHeight() > 0) {
                            ViewGroup.LayoutParams params = mHeaderSearchTrigger.getLayoutParams();
                            params.width = mHeaderSearchTrigger.getHeight();
                            mHeaderSearchTrigger.setLayoutParams(params);
                        }
                        // Inset and left padding depend on which side buttons exist. Both give
                        // inset_none with 20 px; right only gives inset_left with 40; left only
                        // gives inset_right with 20; neither gives inset_all with 40. Padding
                        // values are raw pixels.
                        if (mSearchBoxInfo != null) {
                            if (mRightButtonInfo != null && mLeftButtonInfo != null) {
                                mSearchButton.setBackgroundResource(R.drawable.inset_none);
                                mSearchButton.setPadding(20, 0, 0, 0);
                            } else if (mRightButtonInfo != null) {
                                mSearchButton.setBackgroundResource(R.drawable.inset_left);
                                mSearchButton.setPadding(40, 0, 0, 0);
                            } else if (mLeftButtonInfo != null) {
                                mSearchButton.setBackgroundResource(R.drawable.inset_right);
                                mSearchButton.setPadding(20, 0, 0, 0);
                            } else {
                                mSearchButton.setBackgroundResource(R.drawable.inset_all);
                                mSearchButton.setPadding(40, 0, 0, 0);
                            }
                        }
                        // The strip height is taken from the search trigger's measured height.
                        // With h = 56, the layer is 56 px and the items, their left images and the
                        // icon are 55 px, the icon being 55 by 55.
                        if (mThirdLayer != null) {
                            int h = mHeaderSearchTrigger.getHeight();
                            mThirdLayer.getLayoutParams().height = h;
                            mHeaderItem1.getLayoutParams().height = h - 1;
                            mHeaderItem2.getLayoutParams().height = h - 1;
                            mHeaderItem2Left.getLayoutParams().height = h - 1;
                            mHeaderItem3.getLayoutParams().height = h - 1;
                            mHeaderItem3Left.getLayoutParams().height = h - 1;
                            mHeaderIcon.getLayoutParams().width = h - 1;
                            mHeaderIcon.getLayoutParams().height = h - 1;
                        }
                    }
                });
            }
        });
        t.start();
    }

    /**
     * A non-null box replaces the title with a search button that shows the placeholder. The
     * SearchView itself stays GONE until that button is clicked (showSearchBox). Null removes the
     * search button and brings the title back.
     */
    public void overrideSearchBox(ButtonInfo searchBoxInfo) {
        mSearchBoxInfo = searchBoxInfo;
        mHostActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mSearchBoxInfo != null) {
                    mTitle.setVisibility(View.GONE);
                    mSearchButton.setVisibility(View.VISIBLE);
                    mSearchView.setVisibility(View.GONE);
                    mSearchView.setQueryHint(mSearchBoxInfo.mPlaceHolder);
                    mSearchButton.setText(mSearchBoxInfo.mPlaceHolder);
                    if (mSearchBoxInfo.mText != null) {
                        // False sets the text without submitting it, so onQueryTextSubmit is not
                        // called here.
                        mSearchView.setQuery(mSearchBoxInfo.mText, false);
                    }
                } else {
                    mSearchView.setVisibility(View.GONE);
                    mSearchButton.setVisibility(View.GONE);
                    mTitle.setVisibility(View.VISIBLE);
                }
                updateTitleVisibility();
            }
        });
    }

    public void showHeader() {
        // Posted so that it can be called from any thread.
        mHostActivity.runOnUiThread(new Runnable() {
            public void run() {
                mHeader.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideHeader() {
        mHostActivity.runOnUiThread(new Runnable() {
            public void run() {
                mHeader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reads the view directly on the caller's thread, so a show or hide that is still queued is
     * not yet reflected.
     */
    public boolean isHeaderVisible() {
        return mHeader.getVisibility() == View.VISIBLE;
    }

    public void setTitle(String title, boolean presetTitle) {
        // Stored before the text is posted; no method of this class branches on this flag.
        mHasPresetTitle = presetTitle;
        setTitle(title);
    }

    /**
     * Switches which title shows. An active search box hides both
     * titles, and ActivityHome always uses the main title. A left button, with or without a right
     * one, selects the alternative title. A right button alone keeps the main title.
     */
    private void updateTitleVisibility() {
        if (mSearchBoxInfo != null) {
            mTitleAlternative.setVisibility(View.GONE);
            mTitle.setVisibility(View.GONE);
        } else if (mHostActivity instanceof ActivityHome) {
            mTitleAlternative.setVisibility(View.GONE);
            mTitle.setVisibility(View.VISIBLE);
        } else if (mLeftButtonInfo != null && mRightButtonInfo != null) {
            mTitleAlternative.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.GONE);
        } else if (mLeftButtonInfo != null) {
            mTitle.setVisibility(View.GONE);
            mTitleAlternative.setVisibility(View.VISIBLE);
        } else {
            mTitleAlternative.setVisibility(View.GONE);
            mTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both title views get the same text, so whichever one updateTitleVisibility picks shows it.
     */
    public void setTitle(final String title) {
        mHostActivity.runOnUiThread(new Runnable() {
            public void run() {
                mTitle.setText(title);
                mTitleAlternative.setText(title);
                updateTitleVisibility();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Branches on the clicked view's id. For the side buttons, a URL takes priority over a
        // script. The left button with neither, or with no settings at all, calls askFinish; the
        // right button with neither does nothing.
        int id = v.getId();
        if (id == R.id.btn_left_text || id == R.id.btn_left_img) {
            if (mLeftButtonInfo != null) {
                if (mLeftButtonInfo.mOnClickUrl != null) {
                    mViewPageContainer.requestLoadUrl(mViewPageContainer.mWebView, mLeftButtonInfo.mOnClickUrl);
                } else if (mLeftButtonInfo.mOnClickJS != null) {
                    mViewPageContainer.mWebAppBridge.excuteJS(mLeftButtonInfo.mOnClickJS);
                } else {
                    mHostActivity.askFinish();
                }
            } else {
                mHostActivity.askFinish();
            }
        } else if (id == R.id.btn_right_text || id == R.id.btn_right_img) {
            if (mRightButtonInfo != null) {
                if (mRightButtonInfo.mOnClickUrl != null) {
                    mViewPageContainer.requestLoadUrl(mViewPageContainer.mWebView, mRightButtonInfo.mOnClickUrl);
                } else if (mRightButtonInfo.mOnClickJS != null) {
                    mViewPageContainer.mWebAppBridge.excuteJS(mRightButtonInfo.mOnClickJS);
                }
            }
        } else if (id == R.id.btn_search_img) {
            showSearchBox();
        } else if (id == R.id.header_item1 && mThirdLayer != null && mHeaderSubTabs.length > 0) {
            BHostPageInfo pageInfo = mHeaderSubTabs[0];
            if (pageInfo.mUrl != null) {
                mViewPageContainer.requestLoadUrl(mViewPageContainer.mWebView, pageInfo.mUrl);
                setSelectTabUI(0);
            }
        } else if (id == R.id.header_item2 && mThirdLayer != null && mHeaderSubTabs.length > 1) {
            BHostPageInfo pageInfo = mHeaderSubTabs[1];
            if (pageInfo.mUrl != null) {
                mViewPageContainer.requestLoadUrl(mViewPageContainer.mWebView, pageInfo.mUrl);
                setSelectTabUI(1);
            }
        } else if (id == R.id.header_item3 && mThirdLayer != null && mHeaderSubTabs.length > 2) {
            BHostPageInfo pageInfo = mHeaderSubTabs[2];
            if (pageInfo.mUrl != null) {
                mViewPageContainer.requestLoadUrl(mViewPageContainer.mWebView, pageInfo.mUrl);
                setSelectTabUI(2);
            }
        } else if (id == R.id.btn_search_open && mThirdLayer != null) {
            showSearchBox();
        }
    }

    /**
     * Brings back the first and second layers in place of the tab strip when tabs exist. It hides
     * titles, side buttons and badges, then expands the SearchView with setIconified(false).
     * onClose restores these views.
     */
    private void showSearchBox() {
        if (mThirdLayer != null && mHeaderSubTabs != null && mHeaderSubTabs.length > 0) {
            mThirdLayer.setVisibility(View.INVISIBLE);
            mFirstLayer.setVisibility(View.VISIBLE);
            mSecondLayer.setVisibility(View.VISIBLE);
        }
        mSearchButton.setVisibility(View.GONE);
        mTitle.setVisibility(View.GONE);
        mTitleAlternative.setVisibility(View.GONE);
        mSearchView.setVisibility(View.VISIBLE);
        mSearchView.setIconified(false);
        mLeftButton.setVisibility(View.GONE);
        mLeftButtonImage.setVisibility(View.GONE);
        mRightButton.setVisibility(View.GONE);
        mRightButtonImage.setVisibility(View.GONE);
        mNotiLeft.setVisibility(View.GONE);
        mNotiRight.setVisibility(View.GONE);
    }

    /**
     * Rebuilds each stored button with configButton's order. Text shows only when there is neither
     * a bitmap nor a positive icon id; otherwise the image shows. The badge follows
     * mIndicatorValue alone. Then it runs the page's cancel script and returns to the tab strip.
     */
    @Override
    public boolean onClose() {
        mSearchView.setVisibility(View.GONE);
        mSearchButton.setVisibility(View.VISIBLE);
        if (mRightButtonInfo != null) {
            if (mRightButtonInfo.mText != null && mRightButtonInfo.mIconBitmap == null && mRightButtonInfo.mIconId <= 0) {
                mRightButton.setVisibility(View.VISIBLE);
            } else {
                mRightButtonImage.setVisibility(View.VISIBLE);
            }
            if (mRightButtonInfo.mIndicatorValue != null) {
                mNotiRight.setVisibility(View.VISIBLE);
            } else {
                mNotiRight.setVisibility(View.GONE);
            }
        }
        if (mLeftButtonInfo != null) {
            if (mLeftButtonInfo.mText != null && mLeftButtonInfo.mIconBitmap == null && mLeftButtonInfo.mIconId <= 0) {
                mLeftButton.setVisibility(View.VISIBLE);
            } else {
                mLeftButtonImage.setVisibility(View.VISIBLE);
            }
            if (mLeftButtonInfo.mIndicatorValue != null) {
                mNotiLeft.setVisibility(View.VISIBLE);
            } else {
                mNotiLeft.setVisibility(View.GONE);
            }
        }

        if (mSearchBoxInfo != null && mSearchBoxInfo.mOnSearchCancelJS != null) {
            mViewPageContainer.mWebAppBridge.excuteJS(mSearchBoxInfo.mOnSearchCancelJS);
        }
        // Uses GONE here, whereas showSubHeaderTab uses INVISIBLE for the same two layers.
        if (mThirdLayer != null && mHeaderSubTabs != null && mHeaderSubTabs.length > 0) {
            mThirdLayer.setVisibility(View.VISIBLE);
            mSecondLayer.setVisibility(View.GONE);
            mFirstLayer.setVisibility(View.GONE);
        }
        // Also returned here so the SearchView keeps its default handling.
        return false; // Return false mean allow to close search window.
    }

    /**
     * A script takes priority over a URL. A script containing "(" runs as written, without the
     * query. Otherwise it is treated as a function name and called with the URL-encoded query in
     * double quotes: mOnClickJS "doSearch" and query "a b" run doSearch("a+b").
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Logger.e("ViewHeaderContainer", "onQueryTextSubmit: " + query);
        if (mSearchBoxInfo != null && mSearchBoxInfo.mOnClickJS != null) {
            if (mSearchBoxInfo.mOnClickJS.contains("(")) {
                mViewPageContainer.mWebAppBridge.excuteJS(mSearchBoxInfo.mOnClickJS);
            } else {
                try {
                    query = URLEncoder.encode(query, "UTF-8");
                } catch (Throwable e) {

                }
                mViewPageContainer.mWebAppBridge.excuteJS(mSearchBoxInfo.mOnClickJS + "(\"" + query + "\")");
            }
        } else if (mSearchBoxInfo != null && mSearchBoxInfo.mOnClickUrl != null) {
            // A URL ending in "=" gets the query appended URL-encoded. Any other URL is loaded
            // unchanged.
            if (mSearchBoxInfo.mOnClickUrl.endsWith("=")) {
                try {
                    query = URLEncoder.encode(query, "UTF-8");
                } catch (Throwable e) {

                }
                // Example: mOnClickUrl "search?q=" with query "a&b" requests "search?q=a%26b".
                mViewPageContainer.onPageRequest(mViewPageContainer.mWebView, mSearchBoxInfo.mOnClickUrl + query);
            } else {
                mViewPageContainer.onPageRequest(mViewPageContainer.mWebView, mSearchBoxInfo.mOnClickUrl);
            }
        }
        if (mSearchBoxInfo != null && mSearchBoxInfo.mSearchClearOnSubmit) {
            // Clears the field without submitting, so the next search starts empty.
            mSearchView.setQuery("", false);
        }
        // False lets the SearchView go on with its default submit handling.
        return false;
    }

    /**
     * Runs on every text change. A script containing "(" runs as written; otherwise it is called
     * with the new text, passed through Utils.escapeJavascriptString rather than URL-encoded, as
     * one double-quoted argument.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        Logger.e("ViewHeaderContainer", "onQueryTextChange: " + newText);
        if (mSearchBoxInfo != null && mSearchBoxInfo.mOnSearchInputJS != null) {
            if (mSearchBoxInfo.mOnSearchInputJS.contains("(")) {
                mViewPageContainer.mWebAppBridge.excuteJS(mSearchBoxInfo.mOnSearchInputJS);
            } else {
                newText = Utils.escapeJavascriptString(newText);
                mViewPageContainer.mWebAppBridge.excuteJS(mSearchBoxInfo.mOnSearchInputJS + "(\"" + newText + "\")");
            }
        }
        return false;
    }

    /**
     * Inner class so it can reach mHostActivity and call configButton. doInBackground runs on a
     * worker thread and writes the bitmap into the shared ButtonInfo. Later show calls then see
     * mIconBitmap and start no new load.
     */
    public class ImageLoader extends AsyncTask<Void, Void, Void> {
        public Context context;
        private ButtonInfo mButtonInfo;
        private ImageButton mImageButton;
        private Button mButton;
        private TextView mIndicator;

        public ImageLoader(Context context, ButtonInfo buttonInfo, ImageButton imageButton, Button button, TextView indicator) {
            this.context = context;
            this.mButtonInfo = buttonInfo;
            this.mImageButton = imageButton;
            this.mButton = button;
            this.mIndicator = indicator;
        }

        @Override
        protected Void doInBackground(Void... urls) {
            // First tries the image cache. Only if that yields no bitmap does it fall back to
            // TabAutomator.loadImage, sized like the tab_home_icon_normal drawable.
            ImageCacheManager imageCacheManager = ResourceHelper.getImageCacheManager(mHostActivity.getApplicationContext());
            if (mButtonInfo.mIconUrl != null && mButtonInfo.mIconBitmap == null) {
                mButtonInfo.mIconBitmap = imageCacheManager.getBitmap(mButtonInfo.mIconUrl);
            }
            if (mButtonInfo.mIconUrl != null && mButtonInfo.mIconBitmap == null) {
                Pair<Integer, Integer> size = ResourceHelper.getDrawableSize(context, R.drawable.tab_home_icon_normal);
                mButtonInfo.mIconBitmap = TabAutomator.loadImage(size, imageCacheManager, mButtonInfo.mIconUrl);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (mButtonInfo.mIconUrl != null && mButtonInfo.mIconBitmap != null) {
                configButton(mButtonInfo, mImageButton, mButton, mIndicator);
            }
        }
    }
}
