/*
 * The same edge scrim as ScrimInsetsFrameLayout, for a RelativeLayout. The insets kept from
 * fitSystemWindows give the top, bottom, left and right bands that draw covers with the
 * insetForeground drawable, on top of the children.
 */
package net.mivorio.dev459376.app637025;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
  private Drawable scrim;
  /**
   * One Rect reused for each band on every frame.
   */
  private Rect scratchRect = new Rect();
  private Rect insets;

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    // Uses the ScrimInsetsFrameLayout styleable, so the attribute name is shared with the other
    // scrim layouts.
    TypedArray array = context.obtainStyledAttributes(attrs,
      R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

    if (array != null) {
      scrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
      array.recycle();
      // Drawing is off until fitSystemWindows turns it on for a non-null scrim.
      setWillNotDraw(true);
    }
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    int width = getWidth();
    int height = getHeight();
    if (insets != null && scrim != null) {
      int sc = canvas.save();
      // Offsetting by scroll keeps the scrim on the visible edges when the content scrolls.
      canvas.translate(getScrollX(), getScrollY());

      // Top
      scratchRect.set(0, 0, width, insets.top);
      scrim.setBounds(scratchRect);
      scrim.draw(canvas);

      // Bottom
      scratchRect.set(0, height - insets.bottom, width, height);
      scrim.setBounds(scratchRect);
      scrim.draw(canvas);

      // Left
      scratchRect.set(0, insets.top, insets.left, height - insets.bottom);
      scrim.setBounds(scratchRect);
      scrim.draw(canvas);

      // Right
      scratchRect.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrim.setBounds(scratchRect);
      scrim.draw(canvas);

      canvas.restoreToCount(sc);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // Keeps its own copy of the inset values.
    this.insets = new Rect(insets);

    setWillNotDraw(scrim == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    // Consumes the insets, so the child views do not get them.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrim != null) {
      // Hooks the drawable's invalidation to this view while attached; cleared in
      // onDetachedFromWindow.
      scrim.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrim != null) {
      scrim.setCallback(null);
    }
  }

  private OnInsetsCallback callback;

  public interface OnInsetsCallback {
  }

  public void setOnInsetsCallback(OnInsetsCallback callback) {
    this.callback = callback;
  }
}
