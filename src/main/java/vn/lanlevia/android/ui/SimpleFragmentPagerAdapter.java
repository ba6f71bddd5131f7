package vn.lanlevia.android.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import vn.lanlevia.configs.BHomeTabInfo;

/**
 * One FragmentSinglePage per sub-tab. The state adapter may destroy and recreate fragments, so
 * each page finds its data from the index in its arguments.
 */
public class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private final List<BaseFragment> mFragmentList = new ArrayList<>();

    private BHomeTabInfo mTabInfo;

    /**
     * Constructor of <code>SimpleFragmentPagerAdapter</code>
     *
     * @param context  the context
     */
    public SimpleFragmentPagerAdapter(Context context, Bundle savedInstanceState, FragmentManager fragmentManager, BHomeTabInfo tabInfo) {
        super(fragmentManager);
        mTabInfo = tabInfo;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    @Override
    public Fragment getItem(int position) {
        FragmentSinglePage fragment = new FragmentSinglePage();
        Bundle bundle = new Bundle();
        // The position becomes the page info index resolved in FragmentSinglePage.onCreate.
        bundle.putInt(FragmentSinglePage.KEY_PAGEINFO_INDEX, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        // The page count follows the number of sub-tabs, so mTabInfo and its mSubTabs must be
        // non-null.
        return mTabInfo.mSubTabs.length;
    }

    /**
     * Return the title of the item at position.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // Every page gets an empty title.
        return "";
    }
}
