/*
 * Constants and a lookup read by AdLoader. AdPlacement's three ints are the placement argument of
 * loadAds, and AdConfig reads the boolean resource on every call, so the value is never cached.
 */
package net.mivorio.dev459376.app637025;

import android.content.Context;

/**
 * The ad settings: where a banner is placed, and whether ads are on.
 */
public final class AdSettings {

    private AdSettings() {
    }

    /**
     * Where a banner sits. TOP and BOTTOM banners slide out of view after a while; a CONTENT banner
     * stays.
     */
    public static final class AdPlacement {
        /**
         * These are plain int codes rather than an enum, so any int can be passed where a
         * placement is expected.
         */
        public static final int TOP = 0;
        public static final int BOTTOM = 1;
        public static final int CONTENT = 2;

        private AdPlacement() {
        }
    }

    /**
     * The app's ad configuration, from the ads_enabled resource.
     */
    public static final class AdConfig {

        private AdConfig() {
        }

        public static boolean isEnabled(Context context) {
            return context.getResources().getBoolean(R.bool.ads_enabled);
        }
    }
}
