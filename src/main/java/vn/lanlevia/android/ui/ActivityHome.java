/*
 * Builds the home screen from BHost.sTabInfo, which comes from cached tab data when TabAutomator
 * has some and from the defaults otherwise. The ViewPager adapter and buildTabBar both read it, so
 * that each tab index matches one pager position and one bar item. Selection flows both ways:
 * tapping a bar item sets the pager's item, and onPageSelected recolors the bar and tells that
 * page it is visible. Header, title, button and bridge calls aimed at the activity go to the
 * FragmentSinglePage at the current position, while indicator values go to the tab badges and
 * every page header.
 */
package vn.lanlevia.android.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import vn.lanlevia.android.R;
import vn.lanlevia.android.model.TabAutomator;
import vn.lanlevia.android.ui.view.ButtonInfo;
import vn.lanlevia.android.ui.view.ViewHeaderContainer;
import vn.lanlevia.configs.BConsts;
import vn.lanlevia.configs.BHomeTabInfo;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.configs.BHostPageInfo;
import vn.lanlevia.network.UniversalPushManager;
import vn.lanlevia.utils.Utils;

/**
 * The launcher: one page a tab in a ViewPager, under a bottom tab bar made from the stored tab
 * config or the default tabs. A push's url opens from the topmost page.
 */
public class ActivityHome extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager mViewPager;
    private View[] mTabViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new TabAutomator(this);
        BHomeTabInfo cachedTabs = TabAutomator.getCachedTabData(this);
        // Must be set before the adapter and buildTabBar below, since both read it.
        BHost.sTabInfo = cachedTabs != null ? cachedTabs : BHost.getDefaultTabInfo();

        setContentView(R.layout.activity_home);
        mViewPager = findViewById(R.id.view_pager);
        mViewPager.setAdapter(new SimpleFragmentPagerAdapter(this, savedInstanceState, getSupportFragmentManager(), BHost.sTabInfo));
        mViewPager.addOnPageChangeListener(this);
        buildTabBar();

        // Priority 0, so in the ordered broadcast from openPushUrl a single page whose step id is
        // higher gets the url before the home.
        registerInternalBroadcastReceiver(0);
        // Handles a url on the intent that launched the home.
        openPushUrl(getIntent());
    }

    private void buildTabBar() {
        LinearLayout tabBar = findViewById(R.id.tab_bar);
        BHostPageInfo[] tabs = BHost.sTabInfo.mSubTabs;
        // Index i is at once the tab index, the pager position and the view's tag.
        mTabViews = new View[tabs.length];
        for (int i = 0; i < tabs.length; i++) {
            View tabView = getLayoutInflater().inflate(R.layout.item_home_tab, tabBar, false);
            // Width 0 with weight 1 gives every tab an equal share of the bar.
            tabView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            // Colors come as strings such as "#FFFFFF"; Color.parseColor throws on a string it
            // cannot parse.
            tabView.setBackgroundColor(Color.parseColor(tabs[i].mBackgroundColor));
            ImageView icon = tabView.findViewById(R.id.tab_icon);
            // Icon order: a drawable, then a resource id above 0, then a resource looked up by
            // name; with none of these the layout's own image stays.
            if (tabs[i].mIconDrawable != null) {
                icon.setImageDrawable(tabs[i].mIconDrawable);
            } else if (tabs[i].mIconId > 0) {
                icon.setImageResource(tabs[i].mIconId);
            } else if (tabs[i].mDefaultIconResourceName != null && tabs[i].mDefaultIconResourceName.length() > 0) {
                icon.setImageResource(Utils.getResourceIdByName(this, tabs[i].mDefaultIconResourceName));
            }
            ((TextView) tabView.findViewById(R.id.tab_title)).setText(tabs[i].getTitleText(getResources()));
            // onClick reads this tag back as the position to show.
            tabView.setTag(i);
            tabView.setOnClickListener(this);
            tabBar.addView(tabView);
            mTabViews[i] = tabView;
        }
        // Marks the starting page, because onPageSelected does not fire for the item that is shown
        // first.
        showTabSelected(mViewPager.getCurrentItem());
    }

    private void showTabSelected(int position) {
        BHostPageInfo[] tabs = BHost.sTabInfo.mSubTabs;
        for (int i = 0; i < mTabViews.length; i++) {
            // setSelected lets the item layout's selectors react, and the title color is set from
            // the tab's own selected or normal color.
            mTabViews[i].setSelected(i == position);
            ((TextView) mTabViews[i].findViewById(R.id.tab_title)).setTextColor(
                    Color.parseColor(i == position ? tabs[i].mTextColorSelected : tabs[i].mTextColorNomal));
        }
    }

    /**
     * A notification's tap: its record is cancelled and its url goes to the topmost page as an
     * ordered broadcast.
     */
    private void openPushUrl(Intent intent) {
        // An intent with no url opens nothing.
        String url = intent.getStringExtra("url");
        if (url == null) {
            return;
        }
        // Removed so that a later read of this intent, for example after a recreate, does not open
        // the same url again.
        intent.removeExtra("url");
        String pushKey = intent.getStringExtra(UniversalPushManager.PUSH_MGR_INTENT_KEY);
        // Clears the notification that carried this url.
        if (pushKey != null) {
            UniversalPushManager.cancelNotification(this, pushKey);
        }
        Intent broadcast = new Intent(BConsts.getInternalPushReceiver());
        // setPackage keeps the broadcast within this app's own receivers.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("url", url);
        // Ordered, so the receivers get the url one at a time from the highest priority down.
        sendOrderedBroadcast(broadcast, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent.
        setIntent(intent);
        openPushUrl(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reaching the home ends a goHome request, so later pages do not finish on resume.
        mAppController.mIsWantedToGoHome = false;
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before super.onDestroy.
        unregisterInternalBroadcastReceiver();
        super.onDestroy();
    }

    public BHostPageInfo getPageInfoAtIndex(int index) {
        BHostPageInfo[] tabs = BHost.sTabInfo.mSubTabs;
        // An index past the last tab gives null.
        return index < tabs.length ? tabs[index] : null;
    }

    @Override
    public void onClick(View v) {
        mViewPager.setCurrentItem((Integer) v.getTag());
    }

    @Override
    public void onPageSelected(int position) {
        showTabSelected(position);
        FragmentSinglePage page = getPage(position);
        if (page != null) {
            page.onGoVisible();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private FragmentSinglePage getPage(int position) {
        // The page is looked up by mPageIndex; the result is null when no fragment for that
        // position exists yet.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentSinglePage && ((FragmentSinglePage) fragment).mPageIndex == position) {
                return (FragmentSinglePage) fragment;
            }
        }
        return null;
    }

    private FragmentSinglePage getCurrentPage() {
        return mViewPager == null ? null : getPage(mViewPager.getCurrentItem());
    }

    @Override
    public boolean isCurrentVisibleFragment(BaseFragment bF, int position) {
        // A fragment counts as visible only when its position is the pager's current item.
        return mViewPager != null && mViewPager.getCurrentItem() == position;
    }

    @Override
    public ViewHeaderContainer getViewHeader() {
        FragmentSinglePage page = getCurrentPage();
        return page != null ? page.getViewHeader() : null;
    }

    @Override
    public void controlHeader(boolean show) {
        FragmentSinglePage page = getCurrentPage();
        if (page != null) page.controlHeader(show);
    }

    @Override
    public void setTitle(String title) {
        FragmentSinglePage page = getCurrentPage();
        if (page != null) page.setTitle(title);
    }

    @Override
    public void showLeftButton(ButtonInfo info) {
        FragmentSinglePage page = getCurrentPage();
        if (page != null) page.showLeftButton(info);
    }

    @Override
    public void showRightButton(ButtonInfo info) {
        FragmentSinglePage page = getCurrentPage();
        if (page != null) page.showRightButton(info);
    }

    @Override
    public void hideLeftButton() {
        FragmentSinglePage page = getCurrentPage();
        if (page != null) page.hideLeftButton();
    }

    @Override
    public void hideRightButton() {
        FragmentSinglePage page = getCurrentPage();
        if (page != null) page.hideRightButton();
    }

    @Override
    public void onInstallationIdAvailable(final String installId, final String deviceToken) {
        // Posted to the UI thread, and only the current page's bridge receives the ids.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentSinglePage page = getCurrentPage();
                if (page != null && page.getViewHolder() != null) {
                    page.getViewHolder().mWebAppBridge.onInstallationId(installId, deviceToken);
                }
            }
        });
    }

    @Override
    public boolean onRetryLoadPage() {
        // The home never retries a page load here.
        return false;
    }

    /**
     * Shows the value on the tabs and the pages' header buttons whose indicator names this type.
     */
    @Override
    public void onIndicatorChanged(String type, String msg) {
        // The BaseActivity filter decides whether this change reaches the views at all.
        if (!shouldUpdateIndicatorUI(type, msg)) {
            return;
        }
        BHostPageInfo[] tabs = BHost.sTabInfo.mSubTabs;
        // Each tab whose indicator matches the type shows the value on its badge; a null value
        // hides the badge.
        for (int i = 0; i < mTabViews.length; i++) {
            if (type.equals(tabs[i].mIndicator)) {
                TextView badge = mTabViews[i].findViewById(R.id.tab_badge);
                badge.setText(msg);
                badge.setVisibility(msg == null ? View.GONE : View.VISIBLE);
            }
        }
        // Every page header is updated, not only the current one, so a page that is off screen is
        // already current when it is shown.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentSinglePage && ((FragmentSinglePage) fragment).getViewHeader() != null) {
                ((FragmentSinglePage) fragment).getViewHeader().onIndicatorChanged(type, msg);
            }
        }
    }
}
