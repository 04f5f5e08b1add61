/*
 * Inflates layout_full, or wraps an already inflated view, and exposes its close button, dots
 * container and ViewPager as public final fields. Both inflate overloads end in bind, which looks
 * up each required child by ID in a fixed order and builds the binding only when all three are
 * found. The first absent ID is turned into its resource name and thrown in a
 * NullPointerException, so callers never receive a binding with a null field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import androidx.viewbinding.ViewBindings;
import ru.fenretia.talnoria.R;

/**
 * View binding для полноэкранного макета с пролистыванием страниц.
 */
public final class FullLayoutBinding {

    /**
     * The view root.
     */
    private final RelativeLayout rootView;

    /**
     * Кнопка закрытия экрана
     */
    public final ImageView btnClose;
    /**
     * Контейнер точек пролистывния.
     */
    public final LinearLayout dotsLayout;
    /**
     * Контейнер пролистывания страниц.
     */
    public final ViewPager viewPager;

    /**
     * Private so that every instance comes from bind, which has already checked that no field is
     * null.
     */
    private FullLayoutBinding(RelativeLayout rootView, ImageView btnClose, LinearLayout dotsLayout, ViewPager viewPager) {
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.dotsLayout = dotsLayout;
        this.viewPager = viewPager;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent, so the root's layout parameters are not generated from any container.
     */
    public static FullLayoutBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FullLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is inflated with attach false even when attaching, so parent only supplies
        // layout parameters and the view is added by hand below. With attachToParent true and a
        // null parent, addView throws NullPointerException.
        View root = inflater.inflate(R.layout.layout_full, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FullLayoutBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.btnClose;
            ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
            if (btnClose == null) {
                break missingId;
            }

            id = R.id.dotsLayout;
            LinearLayout dotsLayout = ViewBindings.findChildViewById(rootView, id);
            if (dotsLayout == null) {
                break missingId;
            }

            id = R.id.viewPager;
            ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            return new FullLayoutBinding((RelativeLayout) rootView, btnClose, dotsLayout, viewPager);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
