/*
 * Inflates a subclass-chosen layout into a container and, for top or bottom placements with the ad
 * config enabled, schedules a slide-out animation 20 seconds later. show calls canShow, then
 * inflates the layout from getLayoutId and passes the result to setupView. The lifecycle hooks are
 * empty here, for subclasses to override.
 */
package net.mivorio.dev459376.app637025;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class SlideAdBanner {
	
	AdHelper adHelper;
	
	boolean shown = false;
	
	private boolean dismissed = false;
	
	/**
	 * Returns true only if a view was inflated and added to the container. Null arguments, canShow
	 * returning false, or a null inflation result leave the container untouched.
	 */
	public boolean show(Activity activity, ViewGroup container, int placement) {
		boolean result = false;
		if (activity != null && container != null) {
			View adView = null;
			LayoutInflater inflater = activity.getLayoutInflater();
			int resource = getLayoutId();

			if (canShow() && inflater != null) {
				adView = inflater.inflate(resource, null);
				if (adView != null) {
					setupView(activity, adView);
				}
			}

			if (adView != null) {
				container.addView(adView);
				
				if (placement == AdSettings.AdPlacement.BOTTOM) {
					if (AdSettings.AdConfig.isEnabled(activity)) {
						Handler handler = new Handler();

						// toYDelta 1.0 relative to self slides the banner down by its own height,
						// off the bottom edge, over 500 ms, speeding up as it goes.
						TranslateAnimation slideOut =  new TranslateAnimation(
								Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 1.0f
								);

						slideOut.setDuration(500);
						slideOut.setInterpolator(new AccelerateInterpolator(1.0f));
						slideOut.setAnimationListener(new ViewHideListener(adView));

						// new Handler() uses the calling thread's looper, so show must run on a
						// looper thread such as the UI thread.
						handler.postDelayed(new SlideRunnable(adView, slideOut), 20 * 1000);  // 20 seconds delay
					}
				} else if (placement == AdSettings.AdPlacement.TOP) {
					if (AdSettings.AdConfig.isEnabled(activity)) {
						Handler handler = new Handler();

						// toYDelta -1.0 carries the banner up by its own height, past the top
						// edge.
						TranslateAnimation slideOut =  new TranslateAnimation(
								Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, -1.0f
								);

						slideOut.setDuration(500);
						slideOut.setInterpolator(new AccelerateInterpolator(1.0f));
						slideOut.setAnimationListener(new ViewHideListener(adView));

						handler.postDelayed(new SlideRunnable(adView, slideOut), 20 * 1000);  // 20 seconds delay
					}
				}
				result = true;
			}
		}

		return result;
	}

	protected abstract int getLayoutId();
	protected abstract boolean setupView(Activity activity, View adView);
	protected abstract boolean canShow();

	protected void onActivityPaused(Activity activity) {
	}

	protected void onActivityDestroyed(Activity activity) {
	}

	protected void onActivityReady(Activity activity) {
	}
	
}
