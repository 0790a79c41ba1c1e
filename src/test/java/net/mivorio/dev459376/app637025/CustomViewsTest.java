/*
 * Exercises the app's custom views under Robolectric with native graphics, so drawing lands in
 * real bitmaps whose pixels the tests can read. Each test inflates a screen layout, or builds a
 * view in code, against one fully set-up Activity and sizes it with measure. It then drives the
 * view by touch, by drawing, or by reflection on members that are not public. The checks cover the
 * scrim painted over system-window insets, a tint that follows pressed state, texture limits
 * captured on the first accelerated draw, nested scrolling offered to a parent, the divider
 * decoration a playlist adapter attaches, and Glide's decode format.
 */
package net.mivorio.dev459376.app637025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

    /**
     * A fresh, fully set-up Activity for each test instance, used as the context for inflation and
     * for views built in code.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Gives the view exactly width by height pixels and lays it out at the origin, so later reads
     * of child positions and pixels see a laid-out tree.
     */
    private static int measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return 0;
    }

    private View inflate(int layout) {
        // A null root means the inflated root gets no parent layout params and is returned
        // detached from any window.
        return LayoutInflater.from(activity).inflate(layout, null);
    }

    @Test
    public void scrimLayoutsOfTheScreensPaintTheScrimOverTheInsetsOnly() throws Exception {
        int scrim = activity.getResources().getColor(R.color.primary_dark);
        for (int layout : new int[] {R.layout.audio_main, R.layout.webview_main, R.layout.podcast_preferences_layout}) {
            View view = inflate(layout);
            // getDeclaredMethod looks only at the root's own class, so each of the three layouts
            // needs a root type that declares fitSystemWindows itself; reflection reaches it
            // because the method is protected.
            Method fit = view.getClass().getDeclaredMethod("fitSystemWindows", Rect.class);
            fit.setAccessible(true);
            // Insets of 10 at the top and 5 at the bottom; the root is expected to report them
            // consumed.
            assertTrue((Boolean) fit.invoke(view, new Rect(0, 10, 0, 5)));
            // Taking insets must also turn drawing on, or draw would skip the view's own painting
            // and the scrim checks below would read an empty bitmap.
            assertFalse(view.willNotDraw());
            measure(view, 200, 400);
            Bitmap bitmap = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            String name = view.getClass().getSimpleName();
            // Row 5 lies inside the 10-pixel top inset and row 397 inside the bottom 5 rows (395
            // to 399) of the 400-pixel height, so both must show the scrim, while row 200 in the
            // middle must not.
            assertEquals(name, scrim, bitmap.getPixel(100, 5));
            assertEquals(name, scrim, bitmap.getPixel(100, 397));
            assertFalse(name, scrim == bitmap.getPixel(100, 200));
        }
    }

    @Test
    public void tintableImageViewTintsItsDrawableForItsState() {
        // The play button of the audio screen is a TintableImageView, and its filter is read
        // straight after inflation, before any state change.
        TintableImageView view = inflate(R.layout.audio_main).findViewById(R.id.play);
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Pressing must swap in the second colour, still with SRC_IN, so only the drawable's
        // opaque pixels take it; the comparisons rely on PorterDuffColorFilter equality by colour
        // and mode.
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(0xFFFFEB3B, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void episodeLayoutRecordsTextureLimitsOnItsFirstAcceleratedDrawAndItsPanelReadsItsDuration() throws Exception {
        MaxTextureSizeLinearLayout layout = (MaxTextureSizeLinearLayout) inflate(R.layout.audio_episode_main);
        // animationDuration is private to SlidingPanel, so the value the panel took from the
        // layout is read by reflection.
        Field duration = SlidingPanel.class.getDeclaredField("animationDuration");
        duration.setAccessible(true);
        assertEquals(500, duration.getInt(layout.findViewById(R.id.music_controls)));
        // Before its first draw the layout must still draw, otherwise onDraw would never be
        // reached on a device.
        assertFalse(layout.willNotDraw());
        // A canvas that claims hardware acceleration and reports 4096 by 2048 as its largest
        // bitmap; onDraw is called directly, so no window or real GPU is needed.
        layout.onDraw(new Canvas() {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 2048; }
        });
        // MaxTextureLimits holds static fields, so the values recorded here stay visible to any
        // later code in the same process.
        assertEquals(4096, MaxTextureLimits.width);
        assertEquals(2048, MaxTextureLimits.height);
        // After recording, the layout turns drawing off, so the capture happens only once.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void nestedScrollWebViewOffersVerticalScrollToItsParent() {
        // Slots 0 to 3 take, in order, the axes offered at start, the pre-scroll dy, and the
        // consumed and unconsumed dy after the child scrolled.
        final int[] offered = new int[4];
        FrameLayout parent = new FrameLayout(activity) {
            @Override public boolean onStartNestedScroll(View child, View target, int axes) {
                offered[0] = axes;
                // Accepting the nested scroll is what makes the web view send the later pre-scroll
                // and scroll calls.
                return true;
            }
            @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                offered[1] = dy;
            }
            @Override public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                offered[2] = dyConsumed;
                offered[3] = dyUnconsumed;
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(activity);
        parent.addView(webView);
        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 300, 0));
        // The finger moves from y 300 to y 280, so dy is 300 minus 280, which is 20, and it is
        // offered to the parent before the page scrolls.
        webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 280, 0));
        assertEquals(View.SCROLL_AXIS_VERTICAL, offered[0]);
        assertEquals(20, offered[1]);
        // Pulling down past the top: the page cannot scroll, so the whole 30 goes to the parent.
        webView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 0, 310, 0));
        assertEquals(0, offered[2]);
        assertEquals(-30, offered[3]);
    }

    @Test
    public void playlistRowsArePartedByTheDividerDecoration() {
        List<AudioItem> items = new ArrayList<>();
        // Four remote items whose addresses serve only as keys for the adapter and are never
        // fetched here.
        for (int i = 0; i < 4; i++) items.add(new AudioItem("http://h/" + i, "T" + i, "", AudioItem.TrackType.REMOTE));
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // Building the adapter and attaching it is expected to add the divider decoration to the
        // list; the null arguments are not used by these checks.
        recycler.setAdapter(new PlaylistAdapter(activity, null, null, new Playlist("p", items), null,
                R.layout.podcast_list_row_podcast25135));
        // Index 0 is taken as the adapter's decoration, since the test adds none of its own.
        RecyclerView.ItemDecoration decoration = recycler.getItemDecorationAt(0);
        // A height of 1000 pixels lays out all four rows, so getChildAt below reaches each of
        // them.
        measure(recycler, 100, 1000);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect rect = new Rect();
        // The first row gets no gap, the third a top gap larger than the padding with nothing
        // below, and the last a bottom gap equal to the padding; the same Rect is reused, so each
        // call is expected to overwrite the sides checked.
        decoration.getItemOffsets(rect, recycler.getChildAt(0), recycler, null);
        assertEquals(new Rect(0, 0, 0, 0), rect);
        decoration.getItemOffsets(rect, recycler.getChildAt(2), recycler, null);
        assertTrue(rect.top > padding && rect.bottom == 0);
        decoration.getItemOffsets(rect, recycler.getChildAt(3), recycler, null);
        assertEquals(padding, rect.bottom);
        // The divider lies in the gap above its row, not over the row's own top.
        Bitmap bitmap = Bitmap.createBitmap(100, 1000, Bitmap.Config.ARGB_8888);
        // The state is passed as null because the decoration is expected to need only the parent
        // and its children.
        decoration.onDraw(new Canvas(bitmap), recycler, null);
        int top = recycler.getChildAt(2).getTop();
        // The pixel one row above row 2's top must be painted, and row 2's own top row must stay
        // fully transparent, pixel value 0.
        assertTrue(Color.alpha(bitmap.getPixel(50, top - 1)) > 0);
        assertEquals(0, bitmap.getPixel(50, top));
        // Detaching the adapter must remove the decoration it added, leaving none.
        recycler.setAdapter(null);
        assertEquals(0, recycler.getItemDecorationCount());
    }

    @Test
    public void glideTakesTheDecodeFormatFromGlideConfiguration() throws Exception {
        // getDecodeFormat is not public, so it is reached by reflection on the application's Glide
        // singleton.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
