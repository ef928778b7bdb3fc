// Stand-in for the app-open ad manager of the Amazic ad library, which is not served here and,
// as an ad service, is not rebuilt: it shows no ads and holds only what the rate dialog touches.
package com.amazic.ads.util;

public class AppOpenManager {
    private static final AppOpenManager INSTANCE = new AppOpenManager();

    /** Whether an app-open ad may show when the app comes back; the rate dialog turns it off. */
    public boolean isAppResumeEnabled = true;

    public static AppOpenManager getInstance() {
        return INSTANCE;
    }
}
