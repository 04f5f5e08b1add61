/*
 * Inflates activity_navigation, whose root is a DrawerLayout, or wraps such a view, and exposes
 * the fragment frame, navigation menu and progress holder beside the drawer itself. Both inflate
 * overloads delegate to bind, which resolves three children by ID and takes the drawer from the
 * root view. The first absent child stops the lookups and surfaces as a NullPointerException
 * naming its resource.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import androidx.viewbinding.ViewBindings;
import ru.fenretia.talnoria.R;

/**
 * View binding для макета с навигационным меню.
 */
public final class NavigationBinding {

    /**
     * The view root.
     */
    private final DrawerLayout rootView;

    /**
     * Контейнер для основных фрагметов проекта.
     */
    public final FrameLayout drawerFrame;
    /**
    * Корневой контейнер с боковым меню.
    */
    public final DrawerLayout drawerLayout;
    /**
     * Главное навигационное меню.
     */
    public final NavigationView navigationView;
    /**
     * Контейнер индикатора прогресса.
     */
    public final FrameLayout progressBarHolder;

    /**
     * bind passes the same object as rootView and drawerLayout, so getRoot and the drawerLayout
     * field refer to one view.
     */
    private NavigationBinding(DrawerLayout rootView, FrameLayout drawerFrame, DrawerLayout drawerLayout, NavigationView navigationView, FrameLayout progressBarHolder) {
        this.rootView = rootView;
        this.drawerFrame = drawerFrame;
        this.drawerLayout = drawerLayout;
        this.navigationView = navigationView;
        this.progressBarHolder = progressBarHolder;
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    public static NavigationBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static NavigationBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_navigation, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static NavigationBinding bind(View rootView) {
        int id;
        missingId:
        {
            // Read from the ID drawer_frame; the underscore name in the layout differs from the
            // field name.
            id = R.id.drawer_frame;
            FrameLayout drawerFrame = ViewBindings.findChildViewById(rootView, id);
            if (drawerFrame == null) {
                break missingId;
            }

            // The drawer is the root itself, not a descendant, so it is obtained by casting
            // rootView. A root of another type throws ClassCastException here, after drawer_frame
            // is found but before the remaining lookups run.
            DrawerLayout drawerLayout = (DrawerLayout) rootView;

            id = R.id.navigationView;
            NavigationView navigationView = ViewBindings.findChildViewById(rootView, id);
            if (navigationView == null) {
                break missingId;
            }

            id = R.id.progressBarHolder;
            FrameLayout progressBarHolder = ViewBindings.findChildViewById(rootView, id);
            if (progressBarHolder == null) {
                break missingId;
            }

            return new NavigationBinding(drawerLayout, drawerFrame, drawerLayout, navigationView, progressBarHolder);
        }
        // getResourceName turns the numeric ID into its full package:type/name form for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
