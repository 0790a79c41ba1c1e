/*
 * Makes a WebView act as a nested-scrolling child, so that a parent can take part in vertical
 * drags. Each NestedScrollingChild method forwards to one NestedScrollingChildHelper, which
 * initialize() creates from every constructor. onTouchEvent starts a nested scroll on press. On
 * each move it offers the drag to the parent before and after the WebView's own share. It stops
 * the nested scroll on release, cancel or a pointer change, and it tracks how far the view has
 * shifted in the window during the gesture.
 */
package net.mivorio.dev459376.app637025;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Nested Scroll WebView
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

	public static final String TAG = NestedScrollWebView.class
			.getSimpleName();

	/**
	 * Last touch Y, reduced by how far the view moved in the window, so the next delta is not
	 * inflated by the parent's own movement.
	 */
	private int lastTouchY;

	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	/**
	 * Total window movement of this view during the current gesture; reset on ACTION_DOWN and
	 * added to each incoming event's location.
	 */
	private int nestedYOffset;

	private NestedScrollingChildHelper childHelper;

	public NestedScrollWebView(Context context) {
		super(context);
		initialize();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean returnValue = false;

		// The copy is taken before ev is shifted below, so e keeps the raw location and only
		// receives the per-move window offsets.
		MotionEvent e = MotionEvent.obtain(ev);
		final int action = MotionEventCompat.getActionMasked(ev);
		if (action == MotionEvent.ACTION_DOWN) {
			nestedYOffset = 0;
		}
		// y is read before the shift, so deltas are computed from unshifted coordinates.
		int y = (int) ev.getY();
		ev.offsetLocation(0, nestedYOffset);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = y;
			// Only vertical scrolling is offered to the parent.
			startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
			returnValue = super.onTouchEvent(ev);
			break;

		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves up, which matches the sign of growing scrollY.
			int deltaY = lastTouchY - y;

			if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
				deltaY -= scrollConsumed[1];
				e.offsetLocation(0, scrollOffset[1]);
				nestedYOffset += scrollOffset[1];
			}

			int oldY = getScrollY();
			lastTouchY = y - scrollOffset[1];
			// Only the top edge is clamped here: with oldY 10 and deltaY -30, newScrollY is 0,
			// dyConsumed -10 and dyUnconsumed -20, which the parent may take.
			int newScrollY = Math.max(0, oldY + deltaY);
			int dyConsumed = newScrollY - oldY;
			int dyUnconsumed = deltaY - dyConsumed;

			if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
				lastTouchY -= scrollOffset[1];
				e.offsetLocation(0, scrollOffset[1]);
				nestedYOffset += scrollOffset[1];
			}
			returnValue = super.onTouchEvent(e);
			e.recycle();
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:
			// Any of these actions ends the nested scroll; actions not listed return false without
			// reaching the WebView.
			stopNestedScroll();
			returnValue = super.onTouchEvent(ev);
			break;
		}

		return returnValue;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.stopNestedScroll();
	}
}
