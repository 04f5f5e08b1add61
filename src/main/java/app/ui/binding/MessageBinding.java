/*
 * Inflates activity_message, or wraps an inflated view, and holds the message screen's send
 * button, text field, history list, send bar and refresh container. inflate delegates to bind,
 * which looks up five child views by ID one after another and returns a binding only when every
 * lookup succeeds. A missing child ends the labeled block early and is reported by resource name
 * in a NullPointerException.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.viewbinding.ViewBindings;
import ru.fenretia.talnoria.R;

/**
 * View binding для активити переписки.
 */
public final class MessageBinding {

    /**
     * The view root.
     */
    private final RelativeLayout rootView;

    /**
     * Кнопка отправки сообщения.
     */
    public final ImageButton button;
    /**
     * Поле ввода нового сообщения.
     */
    public final EditText editText;
    /**
     * Список истории сообщений.
     */
    public final RecyclerView recyclerView;
    /**
     * Панель отправки сообщения.
     */
    public final RelativeLayout sendBar;
    /**
     * Контейнер обновления списка истории сообщений.
     */
    public final SwipeRefreshLayout swipeRefreshLayout;

    private MessageBinding(RelativeLayout rootView, ImageButton button, EditText editText, RecyclerView recyclerView, RelativeLayout sendBar, SwipeRefreshLayout swipeRefreshLayout) {
        this.rootView = rootView;
        this.button = button;
        this.editText = editText;
        this.recyclerView = recyclerView;
        this.sendBar = sendBar;
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Only this three-argument form exists here; callers without a container pass null and false.
     */
    public static MessageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_message, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The local id always holds the ID of the lookup in progress, so after a break it names the
     * child that was absent. For example, if the layout has button but lacks editText, id equals
     * R.id.editText and the message names that resource.
     */
    public static MessageBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.button;
            ImageButton button = ViewBindings.findChildViewById(rootView, id);
            if (button == null) {
                break missingId;
            }

            id = R.id.editText;
            EditText editText = ViewBindings.findChildViewById(rootView, id);
            if (editText == null) {
                break missingId;
            }

            // The recyclerView field is filled from the view whose ID is rv, not recyclerView.
            id = R.id.rv;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.sendBar;
            RelativeLayout sendBar = ViewBindings.findChildViewById(rootView, id);
            if (sendBar == null) {
                break missingId;
            }

            id = R.id.swipeRefreshLayout;
            SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefreshLayout == null) {
                break missingId;
            }

            // Casting to RelativeLayout happens only after all lookups pass, so a root of another
            // type fails with ClassCastException instead of the missing-view message.
            return new MessageBinding((RelativeLayout) rootView, button, editText, recyclerView, sendBar, swipeRefreshLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
