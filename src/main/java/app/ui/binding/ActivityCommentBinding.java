/*
 * Collects the review screen's text input, rating bar, submit button and refresh container from
 * activity_comment into one object. bind checks the ids in field order and throws a
 * NullPointerException naming the first one not found. inflate is a shortcut that inflates the
 * layout, optionally attaches it, and binds it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import ru.fenretia.talnoria.R;

/**
 * Binding for activity_comment: the review form (rating, text, submit) under a RelativeLayout
 * root.
 */
public final class ActivityCommentBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText commentInput;

  @NonNull
  public final RatingBar ratingBar;

  @NonNull
  public final Button submitButton;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  private ActivityCommentBinding(@NonNull RelativeLayout rootView, @NonNull EditText commentInput,
      @NonNull RatingBar ratingBar, @NonNull Button submitButton,
      @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.commentInput = commentInput;
    this.ratingBar = ratingBar;
    this.submitButton = submitButton;
    this.swipeRefresh = swipeRefresh;
  }

  @NonNull
  public static ActivityCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and adding afterwards gives the root the parent's layout
    // params either way. A true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCommentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in a fixed order. If both commentInput and ratingBar are absent, only
      // commentInput is reported, because the first break ends the block.
      id = R.id.commentInput;
      EditText commentInput = ViewBindings.findChildViewById(rootView, id);
      if (commentInput == null) {
        break missingId;
      }

      id = R.id.ratingBar;
      RatingBar ratingBar = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar == null) {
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

      // Reached only when all four lookups succeed. The root is cast, not searched.
      return new ActivityCommentBinding((RelativeLayout) rootView, commentInput, ratingBar,
          submitButton, swipeRefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
