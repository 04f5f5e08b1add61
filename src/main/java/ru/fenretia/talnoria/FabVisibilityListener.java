/*
 * Hooks into the floating action button's hide callback so that a hidden button stays laid out and
 * ScrollAwareFABBehavior can still show it again.
 */
package ru.fenretia.talnoria;

import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Used by ScrollAwareFABBehavior when it hides the button. hide() leaves the button GONE, and
 * CoordinatorLayout sends no nested scroll events to a GONE child's behavior, so the button could
 * never come back on scrolling up. It is left INVISIBLE instead.
 */
class FabVisibilityListener extends FloatingActionButton.OnVisibilityChangedListener {
    FabVisibilityListener(ScrollAwareFABBehavior behavior) {
        super();
    }

    @Override
    public void onHidden(FloatingActionButton fab) {
        super.onHidden(fab);
        // Runs after super.onHidden, so INVISIBLE replaces the GONE state the button was left in.
        fab.setVisibility(View.INVISIBLE);
    }
}
