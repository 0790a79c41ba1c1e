/*
 * An ImageView that tints its drawable with a color filter in SRC_IN mode, using a color state
 * list from the tintColors attribute. The list is read in the constructor and reapplied whenever
 * the drawable state changes, so states such as pressed can get their own color.
 */
package net.mivorio.dev459376.app637025;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList colorStates;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readTintAttributes(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can give a new color for a new state, so other lists skip the work.
        if (colorStates != null && colorStates.isStateful()) {
            applyTint();
        }

    }

    private void readTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context,
                        attrs, R.styleable.TintableImageView, defStyle, 0);

                int tintColorsId = a.getResourceId(R.styleable.TintableImageView_tintColors, 0);
                // A resource id is resolved through AppCompatResources; otherwise the attribute is
                // read directly as a color state list.
                if (tintColorsId != 0)
                    colorStates = AppCompatResources.getColorStateList(context, tintColorsId);
                else
                    colorStates = a.getColorStateList(R.styleable.TintableImageView_tintColors);

                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    private void applyTint() {
        if (colorStates != null) {
            // A state with no matching entry gives 0, fully transparent, which SRC_IN turns into
            // an invisible drawable.
            int color = colorStates.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

}
