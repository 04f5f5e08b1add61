/*
 * Binds the activity_location_permission layout, whose root is a DrawerLayout that also appears as
 * the drawerLayout field. The one-argument inflate forwards to the three-argument form with no
 * parent, and that form passes the inflated root to bind. bind resolves seven children by ID,
 * takes the drawer from the root itself and throws naming the first absent ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import ru.fenretia.talnoria.R;

public final class LocationPermissionBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LinearLayout content;

  /**
   * Same object as rootView. It is exposed as a public field, while rootView is reached through
   * getRoot.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final Button nextButton;

  /**
   * Typed as TextView, not Button. The view with this ID must be a TextView or a subclass, or the
   * assignment in bind throws ClassCastException.
   */
  @NonNull
  public final TextView nextButton2;

  @NonNull
  public final ImageView selectLocationImage;

  @NonNull
  public final TextView selectLocationSubText;

  @NonNull
  public final TextView selectLocationText;

  /**
   * The view under R.id.toolbar here is an AppBarLayout. ContentBinding and MainBinding bind that
   * same ID as a Toolbar.
   */
  @NonNull
  public final AppBarLayout toolbar;

  private LocationPermissionBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout content,
      @NonNull DrawerLayout drawerLayout, @NonNull Button nextButton,
      @NonNull TextView nextButton2, @NonNull ImageView selectLocationImage,
      @NonNull TextView selectLocationSubText, @NonNull TextView selectLocationText,
      @NonNull AppBarLayout toolbar) {
    this.rootView = rootView;
    this.content = content;
    this.drawerLayout = drawerLayout;
    this.nextButton = nextButton;
    this.nextButton2 = nextButton2;
    this.selectLocationImage = selectLocationImage;
    this.selectLocationSubText = selectLocationSubText;
    this.selectLocationText = selectLocationText;
    this.toolbar = toolbar;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LocationPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflated root gets no layout params from a container. Because
    // attachToParent is false, addView is never reached, so this overload avoids the null-parent
    // requirement of the other one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LocationPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_location_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LocationPermissionBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported below.
    int id;
    missingId: {
      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      // The drawer is the root itself, which findChildViewById cannot return because it searches
      // only the root's children, so the root is cast directly. This cast runs after content is
      // found and throws ClassCastException for a root that is not a DrawerLayout.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.nextButton;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.nextButton2;
      TextView nextButton2 = ViewBindings.findChildViewById(rootView, id);
      if (nextButton2 == null) {
        break missingId;
      }

      id = R.id.selectLocationImage;
      ImageView selectLocationImage = ViewBindings.findChildViewById(rootView, id);
      if (selectLocationImage == null) {
        break missingId;
      }

      id = R.id.selectLocationSubText;
      TextView selectLocationSubText = ViewBindings.findChildViewById(rootView, id);
      if (selectLocationSubText == null) {
        break missingId;
      }

      id = R.id.selectLocationText;
      TextView selectLocationText = ViewBindings.findChildViewById(rootView, id);
      if (selectLocationText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      AppBarLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new LocationPermissionBinding((DrawerLayout) rootView, content, drawerLayout,
          nextButton, nextButton2, selectLocationImage, selectLocationSubText, selectLocationText,
          toolbar);
    }
    // Example: if content is found but nextButton is absent, the drawer cast has already run and
    // id is R.id.nextButton, so nextButton is the name reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
