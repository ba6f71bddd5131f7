package vn.lanlevia.android.ui;

import android.os.Bundle;

/**
 * A single page without a header.
 */
public class ActivitySinglePageNoTitle extends ActivitySinglePage {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controlHeader(false);
    }
}
