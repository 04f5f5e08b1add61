/*
 * Gathers the sixteen child views of the add-post screen from activity_add_post, so the screen can
 * reach them as typed fields. inflate builds the layout, optionally adds it to parent, and defers
 * to bind. bind looks up each id in alphabetical field order and stops at the first one missing
 * with a NullPointerException that names it. Otherwise it casts the root to RelativeLayout and
 * passes all the views to the private constructor, which takes them in that same order.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import ru.fenretia.talnoria.R;

/**
 * Binding for activity_add_post: the photo pager with its dots and buttons, the spinners, the text
 * fields, the place and the publish button, under a RelativeLayout root. The two photo buttons and
 * the empty-photo group are only shown, hidden and clicked, so any view class will do for them.
 */
public final class AddPostBinding {
  /**
   * Held as RelativeLayout because bind casts the given root to that type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View addMorePhotoButton;

  @NonNull
  public final View addPhotoButton;

  @NonNull
  public final Spinner categorySpinner;

  @NonNull
  public final EditText descriptionInput;

  @NonNull
  public final Spinner districtSpinner;

  @NonNull
  public final LinearLayout dotsLayout;

  @NonNull
  public final View emptyPhotoGroup;

  @NonNull
  public final Spinner metroSpinner;

  @NonNull
  public final TextView morePhotoText;

  @NonNull
  public final ViewPager photoPager;

  @NonNull
  public final Button placeButton;

  @NonNull
  public final TextView placeText;

  @NonNull
  public final EditText priceInput;

  @NonNull
  public final Button publishButton;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final Spinner typeSpinner;

  /**
   * Private, so instances come only from bind, which has already checked every view for null.
   */
  private AddPostBinding(@NonNull RelativeLayout rootView, @NonNull View addMorePhotoButton,
      @NonNull View addPhotoButton, @NonNull Spinner categorySpinner,
      @NonNull EditText descriptionInput, @NonNull Spinner districtSpinner,
      @NonNull LinearLayout dotsLayout, @NonNull View emptyPhotoGroup,
      @NonNull Spinner metroSpinner, @NonNull TextView morePhotoText, @NonNull ViewPager photoPager,
      @NonNull Button placeButton, @NonNull TextView placeText, @NonNull EditText priceInput,
      @NonNull Button publishButton, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull Spinner typeSpinner) {
    this.rootView = rootView;
    this.addMorePhotoButton = addMorePhotoButton;
    this.addPhotoButton = addPhotoButton;
    this.categorySpinner = categorySpinner;
    this.descriptionInput = descriptionInput;
    this.districtSpinner = districtSpinner;
    this.dotsLayout = dotsLayout;
    this.emptyPhotoGroup = emptyPhotoGroup;
    this.metroSpinner = metroSpinner;
    this.morePhotoText = morePhotoText;
    this.photoPager = photoPager;
    this.placeButton = placeButton;
    this.placeText = placeText;
    this.priceInput = priceInput;
    this.publishButton = publishButton;
    this.swipeRefresh = swipeRefresh;
    this.typeSpinner = typeSpinner;
  }

  @NonNull
  public static AddPostBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_add_post, parent, false);
    // A true attachToParent with a null parent throws at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddPostBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup overwrites id before it runs. If only priceInput is missing, twelve lookups
    // succeed, id is left at R.id.priceInput and the error names it. publishButton and the later
    // views are never looked up.
    missingId: {
      id = R.id.addMorePhotoButton;
      View addMorePhotoButton = ViewBindings.findChildViewById(rootView, id);
      if (addMorePhotoButton == null) {
        break missingId;
      }

      id = R.id.addPhotoButton;
      View addPhotoButton = ViewBindings.findChildViewById(rootView, id);
      if (addPhotoButton == null) {
        break missingId;
      }

      id = R.id.categorySpinner;
      Spinner categorySpinner = ViewBindings.findChildViewById(rootView, id);
      if (categorySpinner == null) {
        break missingId;
      }

      id = R.id.descriptionInput;
      EditText descriptionInput = ViewBindings.findChildViewById(rootView, id);
      if (descriptionInput == null) {
        break missingId;
      }

      id = R.id.districtSpinner;
      Spinner districtSpinner = ViewBindings.findChildViewById(rootView, id);
      if (districtSpinner == null) {
        break missingId;
      }

      id = R.id.dotsLayout;
      LinearLayout dotsLayout = ViewBindings.findChildViewById(rootView, id);
      if (dotsLayout == null) {
        break missingId;
      }

      id = R.id.emptyPhotoGroup;
      View emptyPhotoGroup = ViewBindings.findChildViewById(rootView, id);
      if (emptyPhotoGroup == null) {
        break missingId;
      }

      id = R.id.metroSpinner;
      Spinner metroSpinner = ViewBindings.findChildViewById(rootView, id);
      if (metroSpinner == null) {
        break missingId;
      }

      id = R.id.morePhotoText;
      TextView morePhotoText = ViewBindings.findChildViewById(rootView, id);
      if (morePhotoText == null) {
        break missingId;
      }

      id = R.id.photoPager;
      // If the layout holds another view class under one of these ids, the typed assignment throws
      // ClassCastException, not the missing-view error.
      ViewPager photoPager = ViewBindings.findChildViewById(rootView, id);
      if (photoPager == null) {
        break missingId;
      }

      id = R.id.placeButton;
      Button placeButton = ViewBindings.findChildViewById(rootView, id);
      if (placeButton == null) {
        break missingId;
      }

      id = R.id.placeText;
      TextView placeText = ViewBindings.findChildViewById(rootView, id);
      if (placeText == null) {
        break missingId;
      }

      id = R.id.priceInput;
      EditText priceInput = ViewBindings.findChildViewById(rootView, id);
      if (priceInput == null) {
        break missingId;
      }

      id = R.id.publishButton;
      Button publishButton = ViewBindings.findChildViewById(rootView, id);
      if (publishButton == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.typeSpinner;
      Spinner typeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (typeSpinner == null) {
        break missingId;
      }

      // The arguments follow the constructor's alphabetical order. Swapping two of the same type,
      // such as two Spinners, would still compile but wire the wrong view to a field.
      return new AddPostBinding((RelativeLayout) rootView, addMorePhotoButton, addPhotoButton,
          categorySpinner, descriptionInput, districtSpinner, dotsLayout, emptyPhotoGroup,
          metroSpinner, morePhotoText, photoPager, placeButton, placeText, priceInput,
          publishButton, swipeRefresh, typeSpinner);
    }
    // The message carries the full resource name, for example ending in id/typeSpinner when only
    // the last lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
