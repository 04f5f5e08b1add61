/*
 * Binds the VK comment screen from activity_vkcomment, holding an add-comment button and the list
 * of comments. inflate delegates to bind, which requires button and then rv as children and throws
 * a NullPointerException naming the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;
import ru.fenretia.talnoria.R;

/**
 * View binding для активити комментариев VK.
 */
public final class VkCommentBinding {

    /**
     * The view root.
     */
    private final RelativeLayout rootView;

    /**
     * Кнопка добавления комментария.
     */
    public final Button button;
    /**
     * Список существующих комментариев.
     */
    public final RecyclerView recyclerView;

    private VkCommentBinding(RelativeLayout rootView, Button button, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.button = button;
        this.recyclerView = recyclerView;
    }

    /**
     * Inflates detached and adds the root itself when attachToParent is true, which then requires
     * a non-null parent.
     */
    public static VkCommentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_vkcomment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static VkCommentBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.button;
            Button button = ViewBindings.findChildViewById(rootView, id);
            if (button == null) {
                break missingId;
            }

            // The recyclerView field comes from the ID rv; if button was already missing, this
            // lookup never runs.
            id = R.id.rv;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            // The root is cast to RelativeLayout only after both children are found, and no
            // getRoot accessor is defined.
            return new VkCommentBinding((RelativeLayout) rootView, button, recyclerView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
