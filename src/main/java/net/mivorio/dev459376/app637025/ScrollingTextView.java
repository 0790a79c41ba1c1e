package net.mivorio.dev459376.app637025;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that always reports itself as focused, so that its text keeps scrolling.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Always focused, so the text keeps scrolling.
     */
    @Override
    public boolean isFocused() {
        // TextView runs its marquee only while focused, so this keeps it moving without real
        // focus.
        return true;
    }

    /**
        Only gaining focus is passed on; losing focus is ignored
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus gain still goes through super's normal handling. Losing focus would otherwise stop
        // the marquee.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
     }

    /*
       Only gaining window focus is passed on; losing it is ignored
    */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Ignoring the loss of window focus keeps the text scrolling while a dialog or another
        // window is on top.
        if (hasWindowFocus)
            super.onWindowFocusChanged(hasWindowFocus);
    }
}
