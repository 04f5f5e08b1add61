/*
 * Lets a floating action button react to vertical nested scrolling inside a CoordinatorLayout,
 * hiding it while content scrolls down and showing it again when content scrolls up.
 */
package ru.fenretia.talnoria;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
    /**
     * CoordinatorLayout needs the (Context, AttributeSet) signature to build a behavior named in
     * layout XML; both arguments are ignored.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, FloatingActionButton child, View directTargetChild, View target, int axis) {
        // Accepting every vertical scroll is what makes onNestedScroll fire for this button.
        return axis == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(parent, child, directTargetChild, target, axis);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Hide the button while scrolling down, bring it back when scrolling up
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide(new FabVisibilityListener(this));
        }
        else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            child.show();
        }
    }
}
