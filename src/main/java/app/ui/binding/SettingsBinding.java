/*
 * Binds the settings screen from activity_settings, holding a loading panel and the LinearLayout
 * that contains the settings categories. inflate delegates to bind, which looks up both children
 * by ID in that order and throws a NullPointerException naming the first missing one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBindings;
import ru.fenretia.talnoria.R;

/**
 * View binding для экрана настроек.
 */
public final class SettingsBinding {

    /**
     * The view root.
     */
    private final RelativeLayout rootView;

    /**
     * Контейнер прогресса (загрузки).
     */
    public final RelativeLayout loadingPanel;
    /**
     * Контейнер категорий настроек.
     */
    public final LinearLayout settings;

    private SettingsBinding(RelativeLayout rootView, RelativeLayout loadingPanel, LinearLayout settings) {
        this.rootView = rootView;
        this.loadingPanel = loadingPanel;
        this.settings = settings;
    }

    /**
     * Inflates detached and adds the root to parent afterwards when asked. A null parent with
     * attachToParent true throws NullPointerException.
     */
    public static SettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SettingsBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.loadingPanel;
            RelativeLayout loadingPanel = ViewBindings.findChildViewById(rootView, id);
            if (loadingPanel == null) {
                break missingId;
            }

            id = R.id.settings;
            LinearLayout settings = ViewBindings.findChildViewById(rootView, id);
            if (settings == null) {
                break missingId;
            }

            // rootView is cast to RelativeLayout only after both lookups succeed. The class
            // defines no getRoot, so the stored root is not exposed.
            return new SettingsBinding((RelativeLayout) rootView, loadingPanel, settings);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
