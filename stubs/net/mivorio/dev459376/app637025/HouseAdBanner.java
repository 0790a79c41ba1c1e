package net.mivorio.dev459376.app637025;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for an ad network's banner: no ad network exists here, so the banner is the app's own
 * house banner layout (R.layout.house_ad_banner). It never shows a paid network ad.
 */
public class HouseAdBanner extends SlideAdBanner {

    @Override
    protected int getLayoutId() {
        return R.layout.house_ad_banner;
    }

    @Override
    protected boolean setupView(Activity activity, View adView) {
        return true;
    }

    @Override
    protected boolean canShow() {
        return true;
    }
}
