/*
 * Records the maximum bitmap width and height of a hardware-accelerated canvas into
 * MaxTextureLimits on the first draw, then stops drawing itself.
 */
package net.mivorio.dev459376.app637025;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default, and this lets the first draw happen.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && canvas.isHardwareAccelerated()) {
            MaxTextureLimits.width = canvas.getMaximumBitmapWidth();
            MaxTextureLimits.height = canvas.getMaximumBitmapHeight();
        }
        // Only the first draw is used, and on a software canvas nothing is recorded.
        setWillNotDraw(true);
    }

}
