/*
 * Robolectric tests for ScrollingAppBarLayoutBehavior. Each test builds a CoordinatorLayout in a
 * fresh MainActivity, holding an AppBarLayout driven by the behaviour and a NestedScrollView
 * driven by RNBottomSheetBehavior. It then sets the sheet's state and idles the main looper so
 * animations finish. Finally it checks the bar's Y position and the window's status-bar colour and
 * system UI flags. layOut must run before hiddenY or any test step that reads the fields.
 */
package com.solreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.miralor.applike.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ScrollingAppBarLayoutBehaviorTest {
    /**
     * Bar height in pixels. The hidden position is this height plus the status bar height, above
     * the top edge.
     */
    private static final int BAR_HEIGHT = 150;

    private MainActivity activity;
    private CoordinatorLayout parent;
    private AppBarLayout appBar;
    private ScrollingAppBarLayoutBehavior behavior;
    private RNBottomSheetBehavior<NestedScrollView> sheetBehavior;

    /** The README's layout, built in one of the app's activities. */
    private void layOut(int sheetState, int statusBarColor) {
        // A new activity on every call, so calling layOut twice in one test starts from a clean
        // window.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        parent = new CoordinatorLayout(activity);
        appBar = new AppBarLayout(activity);
        behavior = new ScrollingAppBarLayoutBehavior(activity, null);
        // The tests expect this colour with the light-status-bar flag while the sheet is
        // collapsed, and transparent with layout-fullscreen while it is expanded.
        behavior.setStatusBarColor(statusBarColor);
        behavior.setBarStyle(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        behavior.setBarStyleTransparent(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        CoordinatorLayout.LayoutParams barParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BAR_HEIGHT);
        barParams.setBehavior(behavior);
        parent.addView(appBar, barParams);

        NestedScrollView sheet = new NestedScrollView(activity);
        sheetBehavior = new RNBottomSheetBehavior<>(activity, null);
        sheetBehavior.setPeekHeight(200);
        // The state is set before the sheet is attached, so the first layout already sees it.
        sheetBehavior.setState(sheetState);
        CoordinatorLayout.LayoutParams sheetParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        sheetParams.setBehavior(sheetBehavior);
        parent.addView(sheet, sheetParams);

        activity.setContentView(parent);
        // Lets the first layout and any animation it starts run to the end before the tests
        // assert.
        settle();
    }

    private static void settle() {
        // Advances simulated time by two seconds, so posted work and running animations complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private float hiddenY() {
        // Reads the platform's status_bar_height dimension. If that were 63 px, the hidden Y would
        // be -150 - 63 = -213.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return -BAR_HEIGHT - activity.getResources().getDimensionPixelSize(id);
    }

    @Test
    public void firstLayoutPlacesBarAtOnce() {
        // A sheet that starts expanded must leave the bar hidden right after the first layout,
        // with no scrolling. A collapsed sheet leaves the bar at 0.
        layOut(BottomSheetBehavior.STATE_EXPANDED, Color.TRANSPARENT);
        assertEquals(hiddenY(), appBar.getY(), 0);

        layOut(BottomSheetBehavior.STATE_COLLAPSED, Color.TRANSPARENT);
        assertEquals(0, appBar.getY(), 0);
    }

    @Test
    public void sheetMovesAnimateBarAndStatusBar() {
        layOut(BottomSheetBehavior.STATE_COLLAPSED, Color.RED);
        Window window = activity.getWindow();
        // The configured colour is already on the window while the sheet is collapsed.
        assertEquals(Color.RED, window.getStatusBarColor());

        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        settle();
        assertEquals(hiddenY(), appBar.getY(), 0);
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        // Comparing the whole visibility value means no other UI flag may be set.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, window.getDecorView().getSystemUiVisibility());

        // Collapsing again brings back the visible position, the colour and the light flag.
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        settle();
        assertEquals(0, appBar.getY(), 0);
        assertEquals(Color.RED, window.getStatusBarColor());
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, window.getDecorView().getSystemUiVisibility());
    }

    @Test
    public void visibleFlagSurvivesSaveAndRestore() {
        layOut(BottomSheetBehavior.STATE_EXPANDED, Color.TRANSPARENT);
        Parcel parcel = Parcel.obtain();
        // Round trip through a Parcel, as when the system saves state. The data position must go
        // back to 0 before reading.
        behavior.onSaveInstanceState(parent, appBar).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Parcelable restored = ScrollingAppBarLayoutBehavior.SavedState.CREATOR.createFromParcel(parcel);

        // The state was saved with the sheet expanded and the bar hidden. After restoring it, a
        // new behaviour told to hide the bar must leave it at hiddenY.
        ScrollingAppBarLayoutBehavior fresh = new ScrollingAppBarLayoutBehavior(activity, null);
        fresh.onRestoreInstanceState(parent, appBar, restored);
        fresh.setAppBarVisible(appBar, false);
        settle();
        assertEquals(hiddenY(), appBar.getY(), 0);
    }

    @Test
    public void fromFindsTheBehaviourOrThrows() {
        layOut(BottomSheetBehavior.STATE_COLLAPSED, Color.TRANSPARENT);
        // from returns the exact behaviour set in the bar's params. Two views throw
        // IllegalArgumentException: the sheet, child 1, whose behaviour is another type, and a
        // view with plain FrameLayout params.
        assertSame(behavior, ScrollingAppBarLayoutBehavior.from(appBar));
        assertThrows(IllegalArgumentException.class, () -> ScrollingAppBarLayoutBehavior.from(parent.getChildAt(1)));
        View outside = new View(activity);
        outside.setLayoutParams(new FrameLayout.LayoutParams(10, 10));
        assertThrows(IllegalArgumentException.class, () -> ScrollingAppBarLayoutBehavior.from(outside));
    }
}
