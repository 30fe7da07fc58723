/*
 * Slides an app bar off and back onto the screen as a bottom sheet inside a NestedScrollView
 * moves, and switches the window's status bar style and color to match. The coordinator asks
 * layoutDependsOn which sibling to watch, then calls onDependentViewChanged whenever that sibling
 * moves. The first call finds the sheet's behavior, places the bar without animation and records
 * appBarVisible. Later calls compare the sheet's Y with its peek line and pass the result to
 * setAppBarVisible, which animates the bar. The visibility flag survives recreation through
 * SavedState.
 */
package com.solreren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.lang.ref.WeakReference;

import unnamed.ActivityContext;

/**
 * Behavior that shows or hides an AppBarLayout depending on the position of a bottom sheet
 * inside a NestedScrollView.
 */
public class ScrollingAppBarLayoutBehavior extends AppBarLayout.ScrollingViewBehavior {
    private static final String TAG = "ScrollingAppBarLayoutBehavior";
    /**
     * Weak, so this behavior does not keep the sheet's behavior alive; findBottomSheet fills it
     * and is called again if it is null or has been cleared.
     */
    private WeakReference<RNBottomSheetBehavior> bottomSheetRef;
    private ValueAnimator appBarAnimator;
    /**
     * False until the first onDependentViewChanged call has placed the bar without animation; it
     * is not saved, so after recreation the first call sets the bar's state again.
     */
    private boolean initialized = false;
    /**
     * Whether the bar is on screen. It changes only when an animation ends, so it still holds the
     * old value while the bar is moving.
     */
    private boolean appBarVisible = true;
    private Context context;
    /**
     * System UI visibility flags put on the decor view while the bar is shown; barStyleTransparent
     * is the set used while it is hidden.
     */
    private int barStyle;
    private int barStyleTransparent;
    /**
     * Starts at 0, which equals Color.TRANSPARENT, so the status bar is left untouched until
     * setStatusBarColor gives another color.
     */
    private int statusBarColor;

    public ScrollingAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 if it is not
     * found; the bar is moved by its own height plus this, so it also clears the status bar area.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Keeps a weak reference to the behavior of the first NestedScrollView child that has an
     * RNBottomSheetBehavior. Children whose from call throws IllegalArgumentException are skipped,
     * and bottomSheetRef is left as it was if nothing matches.
     */
    private void findBottomSheet(CoordinatorLayout parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (view instanceof NestedScrollView) {
                try {
                    RNBottomSheetBehavior bh = RNBottomSheetBehavior.from(view);
                    bottomSheetRef = new WeakReference<>(bh);
                    return;
                } catch (IllegalArgumentException e) {
                }
            }
        }
    }


    /**
     * Acts only on Lollipop and later and only when statusBarColor is not transparent. Shown uses
     * barStyle and statusBarColor, hidden uses barStyleTransparent and a transparent status bar.
     * The context is cast to ActivityContext, so the behavior must be created with such a context.
     */
    private void applyStatusBarStyle(boolean isVisible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && statusBarColor != Color.TRANSPARENT) {
            if (isVisible) {
                ActivityContext activityContext = (ActivityContext) context;
                final Window window = activityContext.getCurrentActivity().getWindow();
                window.getDecorView().setSystemUiVisibility(barStyle);
                window.setStatusBarColor(statusBarColor);

            } else {
                ActivityContext activityContext = (ActivityContext) context;
                final Window window = activityContext.getCurrentActivity().getWindow();
                window.getDecorView().setSystemUiVisibility(barStyleTransparent);
                window.setStatusBarColor(ContextCompat
                        .getColor(context, android.R.color.transparent));
            }
        }
    }


    @SuppressWarnings("unused")
    public static <V extends View> ScrollingAppBarLayoutBehavior from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior behavior =
                ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof ScrollingAppBarLayoutBehavior)) {
            throw new IllegalArgumentException(
                    "The view is not associated with ScrollingAppBarLayoutBehavior");
        }
        return (ScrollingAppBarLayoutBehavior) behavior;
    }


    @SuppressWarnings({"unchecked", "SimplifiableIfStatement"})
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof NestedScrollView) {
            try {
                RNBottomSheetBehavior.from(dependency);

                return true;
            } catch (IllegalArgumentException e) {
            }

        }
        return false;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child,
                                          View dependency) {


        // First call: take the starting state from where the sheet already sits instead of
        // animating to it.
        if (!initialized) {

            findBottomSheet(parent);

            if (bottomSheetRef == null || bottomSheetRef.get() == null) {
                findBottomSheet(parent);
            }
            // The collapsed line is the sheet's height minus its peek height. With height 1000 and
            // peek 200 it is 800, so a sheet at Y 800 or lower keeps the bar visible, while a
            // sheet raised to Y 300 hides it.
            int top = dependency.getHeight() - bottomSheetRef.get().getPeekHeight();
            appBarVisible = dependency.getY() >= top;


            applyStatusBarStyle(appBarVisible);

            if (!appBarVisible) {
                // Moves the bar up by its height plus the status bar height so it starts fully off
                // screen; a 56 px bar at Y 0 with a 24 px status bar goes to -80.
                child.setY((int) child.getY() - child.getHeight() - getStatusBarHeight());
            }

            initialized = true;
            // Tells the coordinator the child changed only when the bar was moved.
            return !appBarVisible;
        }
        if (bottomSheetRef == null || bottomSheetRef.get() == null) {
            findBottomSheet(parent);
        }


        // Same peek-line test as the first call. setAppBarVisible ignores results that match the
        // current state, so repeated scroll events do not restart the animation.
        boolean visible = dependency.getY() >= dependency.getHeight() - bottomSheetRef.get().getPeekHeight();
        setAppBarVisible((AppBarLayout) child, visible);
        return true;
    }

    @Override
    public void onRestoreInstanceState(CoordinatorLayout parent, View child, Parcelable state) {
        // Only appBarVisible is restored; the super state goes back to the parent behavior.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(parent, child, ss.getSuperState());
        appBarVisible = ss.appBarVisible;
    }

    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, View child) {
        Parcelable superState = super.onSaveInstanceState(parent, child);
        return new SavedState(superState, appBarVisible);
    }

    /**
     * Animates the bar's Y between its current position and one bar-plus-status-bar height up or
     * down. A call that matches appBarVisible returns at once, and a call made while an animation
     * runs does nothing, so a later dependency change has to ask again.
     */
    public void setAppBarVisible(final AppBarLayout layout, final boolean visible) {
        if (visible == appBarVisible) {
            return;
        }


        if (appBarAnimator != null && appBarAnimator.isRunning()) {

        } else {
            int start = (int) layout.getY();
            // Hiding a 56 px bar at Y 0 with a 24 px status bar animates from 0 to -80; showing it
            // from -80 animates back to 0.
            int end = visible ? (int) layout.getY() + layout.getHeight() + getStatusBarHeight() : (int) layout.getY() - layout.getHeight() - getStatusBarHeight();

            appBarAnimator = ValueAnimator.ofFloat(start, end);

            // Runs for the platform's short animation time.
            appBarAnimator.setDuration(context.getResources()
                    .getInteger(android.R.integer.config_shortAnimTime));

            appBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layout.setY((Float) animation.getAnimatedValue());
                }
            });
            // The status bar takes the shown style as the animation starts and the hidden style
            // only once the bar is fully off screen, so the colored style stays for as long as any
            // part of the bar is visible.
            appBarAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!visible) {
                        applyStatusBarStyle(false);
                    }

                    // Setting the flag here, not at the start, makes setAppBarVisible's duplicate
                    // check compare against the settled state.
                    appBarVisible = visible;
                    super.onAnimationEnd(animation);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (visible) {
                        applyStatusBarStyle(true);
                    }
                }
            });
            appBarAnimator.start();
        }
    }

    public void setBarStyle(int barStyle) {
        this.barStyle = barStyle;
    }

    public void setBarStyleTransparent(int barStyleTransparent) {
        this.barStyleTransparent = barStyleTransparent;

    }

    public void setStatusBarColor(int statusBarColor) {
        this.statusBarColor = statusBarColor;
    }

    /**
     * Saved state that keeps whether the app bar is visible.
     */
    public static final class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel source) {
                        return new SavedState(source);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
        /**
         * Written as one byte, 1 for visible and 0 for hidden; the Parcel constructor reads it
         * after the super state, in the order writeToParcel writes it.
         */
        final boolean appBarVisible;

        public SavedState(Parcel source) {
            super(source);
            appBarVisible = source.readByte() != 0;
        }

        public SavedState(
                Parcelable superState, boolean visible) {
            super(superState);
            appBarVisible = visible;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeByte((byte) (appBarVisible ? 1 : 0));
        }
    }
}
