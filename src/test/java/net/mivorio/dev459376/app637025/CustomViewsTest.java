package net.mivorio.dev459376.app637025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static int measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return 0;
    }

    @Test
    public void scrimViewsPaintTheScrimOverTheInsetsOnly() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        for (Class<?> type : new Class<?>[] {ScrimInsetsFrameLayout.class,
                ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class}) {
            ViewGroup view = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class)
                    .newInstance(activity, attrs);
            assertTrue(view.willNotDraw());
            Method fit = type.getDeclaredMethod("fitSystemWindows", Rect.class);
            fit.setAccessible(true);
            assertTrue((Boolean) fit.invoke(view, new Rect(0, 10, 0, 5)));
            assertFalse(view.willNotDraw());
            measure(view, 40, 40);
            Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            assertEquals(type.getSimpleName(), Color.RED, bitmap.getPixel(20, 5));
            assertEquals(type.getSimpleName(), Color.RED, bitmap.getPixel(20, 37));
            assertEquals(type.getSimpleName(), 0, bitmap.getPixel(20, 20));
        }
    }

    @Test
    public void tintableImageViewFiltersItsDrawableWithTheTint() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColors, "#FF00FF00").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void scrollingTextViewStaysFocused() {
        ScrollingTextView view = new ScrollingTextView(activity);
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    @Test
    public void slidingPanelReadsItsDuration() throws Exception {
        Field duration = SlidingPanel.class.getDeclaredField("animationDuration");
        duration.setAccessible(true);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "750").build();
        assertEquals(750, duration.getInt(new SlidingPanel(activity, attrs)));
        assertEquals(300, duration.getInt(new SlidingPanel(activity, null)));
    }

    @Test
    public void maxTextureLayoutRecordsAcceleratedLimitsOnFirstDraw() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        assertFalse(layout.willNotDraw());
        layout.onDraw(new Canvas() {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 2048; }
        });
        assertEquals(4096, MaxTextureLimits.width);
        assertEquals(2048, MaxTextureLimits.height);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void nestedScrollWebViewOffersVerticalScrollToItsParent() {
        final int[] offered = new int[2];
        FrameLayout parent = new FrameLayout(activity) {
            @Override public boolean onStartNestedScroll(View child, View target, int axes) {
                offered[0] = axes;
                return true;
            }
            @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                offered[1] = dy;
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(activity);
        parent.addView(webView);
        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 300, 0));
        webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 280, 0));
        assertEquals(View.SCROLL_AXIS_VERTICAL, offered[0]);
        assertEquals(20, offered[1]);
    }

    @Test
    public void dividerDecorationPlacesDividersBySelectable() {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<Row>() {
            @Override public Row onCreateViewHolder(ViewGroup parent, int type) {
                return new Row(new View(activity));
            }
            @Override public void onBindViewHolder(Row holder, int position) {
                holder.divider = position == 2;
            }
            @Override public int getItemCount() { return 4; }
        });
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        measure(recycler, 100, 1000);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect rect = new Rect();
        decoration.getItemOffsets(rect, recycler.getChildAt(1), recycler, null);
        assertEquals(new Rect(0, padding, 0, 0), rect);
        decoration.getItemOffsets(rect, recycler.getChildAt(2), recycler, null);
        assertTrue(rect.top >= padding);
        decoration.getItemOffsets(rect, recycler.getChildAt(3), recycler, null);
        assertEquals(new Rect(0, 0, 0, padding), rect);
    }

    static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        boolean divider;
        Row(View view) { super(view); }
        @Override public boolean isDividerEnabled() { return divider; }
    }

    @Test
    public void glideTakesTheDecodeFormatFromGlideConfiguration() throws Exception {
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
