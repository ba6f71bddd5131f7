package vn.lanlevia.configs;

public class BConsts {

    /**
     * The action of the ordered broadcast that hands a deep link to the topmost page.
     */
    public static String getInternalPushReceiver() {
        return "vn.lanlevia.android.INTERNAL_PUSH";
    }
}
