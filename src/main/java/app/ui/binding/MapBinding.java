/*
 * Binds the activity_map layout under a RelativeLayout root: a MapView, a marker image, an image
 * button, a next button, a text input field with its TextInputLayout, and a ListView. The
 * no-parent inflate overload delegates to the full one, which inflates and passes the root to
 * bind. bind finds all seven children in order and only then builds the binding; otherwise it
 * throws with the first missing ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.yandex.mapkit.mapview.MapView;

import ru.fenretia.talnoria.R;

public final class MapBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MapView map;

  @NonNull
  public final ImageView mapMarker;

  @NonNull
  public final ImageButton myLocationButton;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final TextInputEditText suggestQuery;

  /**
   * suggestQuery and suggestQueryParent are bound by two separate lookups; bind does not check
   * that one contains the other.
   */
  @NonNull
  public final TextInputLayout suggestQueryParent;

  @NonNull
  public final ListView suggestResultList;

  private MapBinding(@NonNull RelativeLayout rootView, @NonNull MapView map,
      @NonNull ImageView mapMarker, @NonNull ImageButton myLocationButton,
      @NonNull Button nextButton, @NonNull TextInputEditText suggestQuery,
      @NonNull TextInputLayout suggestQueryParent, @NonNull ListView suggestResultList) {
    this.rootView = rootView;
    this.map = map;
    this.mapMarker = mapMarker;
    this.myLocationButton = myLocationButton;
    this.nextButton = nextButton;
    this.suggestQuery = suggestQuery;
    this.suggestQueryParent = suggestQueryParent;
    this.suggestResultList = suggestResultList;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes null and false, so the three-argument form never reaches addView and returns the root
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MapBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Layout params come from parent without attaching, so a non-null parent is required when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MapBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported below.
    int id;
    missingId: {
      id = R.id.map;
      // findChildViewById returns the first match in child order beneath the root. If no MapView
      // with this ID exists, the lookup ends here with id set to R.id.map.
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.mapMarker;
      ImageView mapMarker = ViewBindings.findChildViewById(rootView, id);
      if (mapMarker == null) {
        break missingId;
      }

      id = R.id.myLocationButton;
      ImageButton myLocationButton = ViewBindings.findChildViewById(rootView, id);
      if (myLocationButton == null) {
        break missingId;
      }

      id = R.id.nextButton;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.suggestQuery;
      TextInputEditText suggestQuery = ViewBindings.findChildViewById(rootView, id);
      if (suggestQuery == null) {
        break missingId;
      }

      id = R.id.suggestQueryParent;
      TextInputLayout suggestQueryParent = ViewBindings.findChildViewById(rootView, id);
      if (suggestQueryParent == null) {
        break missingId;
      }

      id = R.id.suggestResultList;
      ListView suggestResultList = ViewBindings.findChildViewById(rootView, id);
      if (suggestResultList == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; the cast requires a RelativeLayout root.
      return new MapBinding((RelativeLayout) rootView, map, mapMarker, myLocationButton, nextButton,
          suggestQuery, suggestQueryParent, suggestResultList);
    }
    // Example: if only suggestResultList is absent, the six earlier lookups succeed and id ends as
    // R.id.suggestResultList, which is the only name reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
