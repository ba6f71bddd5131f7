package vn.lanlevia.configs;

/**
 * The tabs of the home screen, in order, and the config version they came from.
 */
public class BHomeTabInfo {
    public BHostPageInfo[] mSubTabs;
    public String mTabsVer = "0";

    public BHomeTabInfo(BHostPageInfo[] subTabs) {
        mSubTabs = subTabs;
    }
}
