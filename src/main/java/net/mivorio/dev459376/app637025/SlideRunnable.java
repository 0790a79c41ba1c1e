/*
 * Holds a view and an animation so that starting the animation can be handed to anything that
 * takes a Runnable, such as a delayed post; every run starts the same animation object on the same
 * view.
 */
package net.mivorio.dev459376.app637025;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts a banner's slide-out animation when it runs.
 */
final class SlideRunnable implements Runnable {

    private final View view;
    private final Animation animation;

    SlideRunnable(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
