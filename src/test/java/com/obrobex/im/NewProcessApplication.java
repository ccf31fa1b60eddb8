package com.obrobex.im;

import com.obrobex.im.common.ImSmack;
import com.obrobex.im.common.LZImApplication;

/**
 * The app as a new process starts it: Robolectric keeps static fields from test to test, so the
 * process-wide preferences helper and IM connection of an earlier test are dropped before the
 * application sets up (every test's application: robolectric.properties names it).
 */
public class NewProcessApplication extends LZImApplication {
    @Override
    public void onCreate() {
        mSpUtil = null;
        super.onCreate();
        ImSmack.imSmack = null;
    }
}
