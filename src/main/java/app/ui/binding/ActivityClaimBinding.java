/*
 * Finds the complaint form's reason spinner, description field, submit button and refresh
 * container in activity_claim, and bundles them as public final fields. inflate builds the layout
 * and hands it to bind. bind checks each id in turn and throws on the first one absent, so a
 * returned binding always holds all four views.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import ru.fenretia.talnoria.R;

/**
 * Binding for activity_claim: the complaint form (reason, description, submit) under a
 * RelativeLayout root.
 */
public final class ActivityClaimBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Spinner claimSpinner;

  @NonNull
  public final EditText descriptionInput;

  @NonNull
  public final Button submitButton;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  private ActivityClaimBinding(@NonNull RelativeLayout rootView, @NonNull Spinner claimSpinner,
      @NonNull EditText descriptionInput, @NonNull Button submitButton,
      @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.claimSpinner = claimSpinner;
    this.descriptionInput = descriptionInput;
    this.submitButton = submitButton;
    this.swipeRefresh = swipeRefresh;
  }

  @NonNull
  public static ActivityClaimBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, which may be null, only supplies layout params here. Attaching is done separately
    // and needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_claim, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityClaimBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this block through break is the only path to the exception below. The normal path
    // returns from inside the block.
    missingId: {
      id = R.id.claimSpinner;
      Spinner claimSpinner = ViewBindings.findChildViewById(rootView, id);
      if (claimSpinner == null) {
        break missingId;
      }

      id = R.id.descriptionInput;
      EditText descriptionInput = ViewBindings.findChildViewById(rootView, id);
      if (descriptionInput == null) {
        break missingId;
      }

      id = R.id.submitButton;
      Button submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      // The root must itself be a RelativeLayout, or this cast throws ClassCastException instead
      // of the missing-view error.
      return new ActivityClaimBinding((RelativeLayout) rootView, claimSpinner, descriptionInput,
          submitButton, swipeRefresh);
    }
    // getResourceName gives the package:type/entry form, so a missing submit button is reported by
    // its id name rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
