/*
 * Animation listener that hides a view once its animation ends; its start and repeat callbacks do
 * nothing.
 */
package net.mivorio.dev459376.app637025;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides a banner once its slide-out animation ends, so it stays out of view and frees its room.
 */
final class ViewHideListener implements Animation.AnimationListener {

    private final View view;

    ViewHideListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the layout drops the view's space as well as its pixels.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
