/*
 * Gives a bottom-sheet behaviour type of its own, so code that looks up the sheet's behaviour from
 * a view can confirm it is this subclass and not a plain BottomSheetBehavior.
 */
package com.solreren;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.util.AttributeSet;
import android.view.View;

/**
 * The bottom sheet's behaviour that ScrollingAppBarLayoutBehavior follows.
 */
public class RNBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    public RNBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * BottomSheetBehavior.from already throws IllegalArgumentException when the view's params
     * carry no BottomSheetBehavior; this adds the same exception for a plain BottomSheetBehavior.
     */
    public static <V extends View> RNBottomSheetBehavior<V> from(V view) {
        BottomSheetBehavior<V> behavior = BottomSheetBehavior.from(view);
        if (!(behavior instanceof RNBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with RNBottomSheetBehavior");
        }
        return (RNBottomSheetBehavior<V>) behavior;
    }
}
