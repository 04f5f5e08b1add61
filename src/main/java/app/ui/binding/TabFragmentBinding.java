/*
 * Binds the list tab from tab_fragment, whose root is a CoordinatorLayout holding the list, its
 * refresh container, and an empty-state panel with its text. Both paths in go through bind, which
 * looks up four children by ID in order and constructs the binding only when all exist. The first
 * missing child is reported by resource name in a NullPointerException, and getRoot hands back the
 * CoordinatorLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.viewbinding.ViewBindings;
import ru.fenretia.talnoria.R;

/**
 * View binding для фрагмента вкладки со списком.
 */
public final class TabFragmentBinding {

    /**
     * The view root.
     */
    private final CoordinatorLayout rootView;

    /**
     * Контейнер пустого списка.
     */
    public final RelativeLayout nothingPanel;
    /**
     * Строка пустого списка.
     */
    public final TextView nothingText;
    /**
     * Список элементов вкладки.
     */
    public final RecyclerView recyclerView;
    /**
     * Контейнер обновления списка.
     */
    public final SwipeRefreshLayout swipeRefreshLayout;

    private TabFragmentBinding(CoordinatorLayout rootView, RelativeLayout nothingPanel, TextView nothingText, RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout) {
        this.rootView = rootView;
        this.nothingPanel = nothingPanel;
        this.nothingText = nothingText;
        this.recyclerView = recyclerView;
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Only this three-argument form exists. The root is inflated detached, then added to parent
     * when attachToParent is true, which requires a non-null parent.
     */
    public static TabFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.tab_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The lookup order nothingPanel, nothingText, rv, swipeRefreshLayout decides which ID is
     * reported. With both nothingText and rv absent, the message names nothingText.
     */
    public static TabFragmentBinding bind(View rootView) {
        int id;
        missingId:
        {
            // Both empty-state views are required at bind time, whatever the list later contains.
            id = R.id.nothingPanel;
            RelativeLayout nothingPanel = ViewBindings.findChildViewById(rootView, id);
            if (nothingPanel == null) {
                break missingId;
            }

            id = R.id.nothingText;
            TextView nothingText = ViewBindings.findChildViewById(rootView, id);
            if (nothingText == null) {
                break missingId;
            }

            // The recyclerView field is read from the ID rv.
            id = R.id.rv;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.swipeRefreshLayout;
            SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefreshLayout == null) {
                break missingId;
            }

            // This root must be a CoordinatorLayout, or the cast throws
            // ClassCastException.
            return new TabFragmentBinding((CoordinatorLayout) rootView, nothingPanel, nothingText, recyclerView, swipeRefreshLayout);
        }
        // id holds the ID whose lookup returned null, since each step assigns it before searching.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
