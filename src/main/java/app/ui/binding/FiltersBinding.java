/*
 * Binds the activity_filters layout under a RelativeLayout root: two buttons, a RadioGroup with
 * six RadioButtons, a HorizontalScrollView and a TextView, all held as final fields. inflate
 * builds the tree and delegates to bind. bind fills the fields only when every child is found;
 * otherwise it throws naming the first missing ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import ru.fenretia.talnoria.R;

public final class FiltersBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button applyFilters;

  @NonNull
  public final Button clearFilters;

  /**
   * The RadioGroup and its six buttons are bound as separate lookups; bind checks each ID on its
   * own and does not verify that the buttons sit inside this group.
   */
  @NonNull
  public final RadioGroup distance;

  @NonNull
  public final RadioButton distance0;

  @NonNull
  public final RadioButton distance100;

  @NonNull
  public final RadioButton distance200;

  @NonNull
  public final RadioButton distance300;

  /**
   * distance50 comes after distance300 in the fields, the constructor and bind alike. Because all
   * six RadioButton parameters share one type, passing them out of this order would compile but
   * bind the wrong buttons.
   */
  @NonNull
  public final RadioButton distance50;

  @NonNull
  public final RadioButton distance500;

  @NonNull
  public final HorizontalScrollView horizon;

  @NonNull
  public final TextView twSearchRadius;

  private FiltersBinding(@NonNull RelativeLayout rootView, @NonNull Button applyFilters,
      @NonNull Button clearFilters, @NonNull RadioGroup distance, @NonNull RadioButton distance0,
      @NonNull RadioButton distance100, @NonNull RadioButton distance200,
      @NonNull RadioButton distance300, @NonNull RadioButton distance50,
      @NonNull RadioButton distance500, @NonNull HorizontalScrollView horizon,
      @NonNull TextView twSearchRadius) {
    this.rootView = rootView;
    this.applyFilters = applyFilters;
    this.clearFilters = clearFilters;
    this.distance = distance;
    this.distance0 = distance0;
    this.distance100 = distance100;
    this.distance200 = distance200;
    this.distance300 = distance300;
    this.distance50 = distance50;
    this.distance500 = distance500;
    this.horizon = horizon;
    this.twSearchRadius = twSearchRadius;
  }

  /**
   * Returns the exact view bind received, after its RelativeLayout cast; nothing is re-inflated or
   * looked up again.
   */
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FiltersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater takes layout params from parent without attaching; only the addView below
    // attaches. For that reason parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_filters, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FiltersBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported below.
    int id;
    // id is updated before each lookup so that, after a break, it still names the child that
    // failed.
    missingId: {
      id = R.id.applyFilters;
      Button applyFilters = ViewBindings.findChildViewById(rootView, id);
      if (applyFilters == null) {
        break missingId;
      }

      id = R.id.clearFilters;
      Button clearFilters = ViewBindings.findChildViewById(rootView, id);
      if (clearFilters == null) {
        break missingId;
      }

      id = R.id.distance;
      RadioGroup distance = ViewBindings.findChildViewById(rootView, id);
      if (distance == null) {
        break missingId;
      }

      id = R.id.distance0;
      // Each lookup returns the first match in child order below the root. If the layout repeated
      // an ID, the earlier occurrence would be bound.
      RadioButton distance0 = ViewBindings.findChildViewById(rootView, id);
      if (distance0 == null) {
        break missingId;
      }

      id = R.id.distance100;
      RadioButton distance100 = ViewBindings.findChildViewById(rootView, id);
      if (distance100 == null) {
        break missingId;
      }

      id = R.id.distance200;
      RadioButton distance200 = ViewBindings.findChildViewById(rootView, id);
      if (distance200 == null) {
        break missingId;
      }

      id = R.id.distance300;
      RadioButton distance300 = ViewBindings.findChildViewById(rootView, id);
      if (distance300 == null) {
        break missingId;
      }

      id = R.id.distance50;
      RadioButton distance50 = ViewBindings.findChildViewById(rootView, id);
      if (distance50 == null) {
        break missingId;
      }

      id = R.id.distance500;
      RadioButton distance500 = ViewBindings.findChildViewById(rootView, id);
      if (distance500 == null) {
        break missingId;
      }

      id = R.id.horizon;
      HorizontalScrollView horizon = ViewBindings.findChildViewById(rootView, id);
      if (horizon == null) {
        break missingId;
      }

      id = R.id.twSearchRadius;
      TextView twSearchRadius = ViewBindings.findChildViewById(rootView, id);
      if (twSearchRadius == null) {
        break missingId;
      }

      // Reached only after all eleven children are found; the root cast throws ClassCastException
      // unless the layout's top element is a RelativeLayout.
      return new FiltersBinding((RelativeLayout) rootView, applyFilters, clearFilters, distance,
          distance0, distance100, distance200, distance300, distance50, distance500, horizon,
          twSearchRadius);
    }
    // Example: with applyFilters present and clearFilters absent, id still equals
    // R.id.clearFilters at the break. The message names clearFilters, and none of the nine later
    // lookups run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
