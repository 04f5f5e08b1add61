/*
 * Exposes every required view of the activity_detail layout as a typed final field: buttons, text
 * and image views, RelativeLayout containers, a ViewPager, a SwipeRefreshLayout and a banner ad
 * view. inflate creates the tree and passes its root to bind. bind resolves all thirty children in
 * a fixed order, and the constructor runs only after every lookup has succeeded, so a returned
 * binding never holds a null field. The first child that cannot be found ends the lookup, and a
 * NullPointerException names it by resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.yandex.mobile.ads.banner.BannerAdView;

import ru.fenretia.talnoria.R;

public final class DetailBinding {
  /**
   * Same view that bind searched, narrowed to RelativeLayout by the cast in bind.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout actions;

  /**
   * Banner ad widget from the ads library. bind requires it like any other child, so a layout that
   * lacks this ID cannot be bound at all.
   */
  @NonNull
  public final BannerAdView adViewYandex;

  @NonNull
  public final Button addClaim;

  @NonNull
  public final Button button;

  @NonNull
  public final Button buttonCall;

  @NonNull
  public final Button buttonDelete;

  @NonNull
  public final Button buttonEdit;

  @NonNull
  public final Button buttonMessage;

  @NonNull
  public final RelativeLayout commentpanel;

  @NonNull
  public final ImageView commentphoto;

  @NonNull
  public final TextView commenttext;

  @NonNull
  public final TextView commenttitle;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView imageCount;

  @NonNull
  public final ImageView imageFavorite;

  @NonNull
  public final RelativeLayout info;

  @NonNull
  public final ImageView locationIcon;

  @NonNull
  public final TextView parsedCountText;

  @NonNull
  public final TextView place;

  @NonNull
  public final TextView placeValue;

  @NonNull
  public final TextView posted;

  @NonNull
  public final TextView price;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView userName;

  @NonNull
  public final RelativeLayout userinfo;

  @NonNull
  public final ImageView userphoto;

  @NonNull
  public final ViewPager viewPager;

  @NonNull
  public final TextView viewsText;

  @NonNull
  public final TextView viewsValue;

  /**
   * Only bind calls this constructor, after every lookup returned a non-null view. Many adjacent
   * parameters share a type, so the argument order in bind must stay aligned with this list; a
   * swap would compile and silently bind the wrong views.
   */
  private DetailBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout actions,
      @NonNull BannerAdView adViewYandex, @NonNull Button addClaim, @NonNull Button button,
      @NonNull Button buttonCall, @NonNull Button buttonDelete, @NonNull Button buttonEdit,
      @NonNull Button buttonMessage, @NonNull RelativeLayout commentpanel,
      @NonNull ImageView commentphoto, @NonNull TextView commenttext,
      @NonNull TextView commenttitle, @NonNull TextView date, @NonNull TextView imageCount,
      @NonNull ImageView imageFavorite, @NonNull RelativeLayout info,
      @NonNull ImageView locationIcon, @NonNull TextView parsedCountText,
      @NonNull TextView place, @NonNull TextView placeValue, @NonNull TextView posted,
      @NonNull TextView price, @NonNull SwipeRefreshLayout swipeRefreshLayout,
      @NonNull TextView text, @NonNull TextView userName, @NonNull RelativeLayout userinfo,
      @NonNull ImageView userphoto, @NonNull ViewPager viewPager, @NonNull TextView viewsText,
      @NonNull TextView viewsValue) {
    this.rootView = rootView;
    this.actions = actions;
    this.adViewYandex = adViewYandex;
    this.addClaim = addClaim;
    this.button = button;
    this.buttonCall = buttonCall;
    this.buttonDelete = buttonDelete;
    this.buttonEdit = buttonEdit;
    this.buttonMessage = buttonMessage;
    this.commentpanel = commentpanel;
    this.commentphoto = commentphoto;
    this.commenttext = commenttext;
    this.commenttitle = commenttitle;
    this.date = date;
    this.imageCount = imageCount;
    this.imageFavorite = imageFavorite;
    this.info = info;
    this.locationIcon = locationIcon;
    this.parsedCountText = parsedCountText;
    this.place = place;
    this.placeValue = placeValue;
    this.posted = posted;
    this.price = price;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.text = text;
    this.userName = userName;
    this.userinfo = userinfo;
    this.userphoto = userphoto;
    this.viewPager = viewPager;
    this.viewsText = viewsText;
    this.viewsValue = viewsValue;
  }

  @NonNull
  public static DetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater takes layout params from parent without attaching the view. Attaching is left
    // to the explicit addView so that bind always receives the inflated root itself.
    View root = inflater.inflate(R.layout.activity_detail, parent, false);
    if (attachToParent) {
      // parent must be non-null on this path; with attachToParent true and a null parent, addView
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DetailBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported below.
    int id;
    // id always holds the ID of the lookup just attempted, so after any break it names exactly the
    // child that was missing. The labeled block gives every failure one shared exit to the throw
    // after it.
    missingId: {
      id = R.id.actions;
      // findChildViewById searches only beneath rootView, not rootView itself. If a view with this
      // ID exists but is not a RelativeLayout, the implicit cast on assignment throws
      // ClassCastException before the null check.
      RelativeLayout actions = ViewBindings.findChildViewById(rootView, id);
      if (actions == null) {
        break missingId;
      }

      id = R.id.adViewYandex;
      BannerAdView adViewYandex = ViewBindings.findChildViewById(rootView, id);
      if (adViewYandex == null) {
        break missingId;
      }

      id = R.id.addClaim;
      Button addClaim = ViewBindings.findChildViewById(rootView, id);
      if (addClaim == null) {
        break missingId;
      }

      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.buttonCall;
      Button buttonCall = ViewBindings.findChildViewById(rootView, id);
      if (buttonCall == null) {
        break missingId;
      }

      id = R.id.buttonDelete;
      Button buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      id = R.id.buttonEdit;
      Button buttonEdit = ViewBindings.findChildViewById(rootView, id);
      if (buttonEdit == null) {
        break missingId;
      }

      id = R.id.buttonMessage;
      Button buttonMessage = ViewBindings.findChildViewById(rootView, id);
      if (buttonMessage == null) {
        break missingId;
      }

      id = R.id.commentpanel;
      RelativeLayout commentpanel = ViewBindings.findChildViewById(rootView, id);
      if (commentpanel == null) {
        break missingId;
      }

      id = R.id.commentphoto;
      ImageView commentphoto = ViewBindings.findChildViewById(rootView, id);
      if (commentphoto == null) {
        break missingId;
      }

      id = R.id.commenttext;
      TextView commenttext = ViewBindings.findChildViewById(rootView, id);
      if (commenttext == null) {
        break missingId;
      }

      id = R.id.commenttitle;
      TextView commenttitle = ViewBindings.findChildViewById(rootView, id);
      if (commenttitle == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.imageCount;
      TextView imageCount = ViewBindings.findChildViewById(rootView, id);
      if (imageCount == null) {
        break missingId;
      }

      id = R.id.imageFavorite;
      ImageView imageFavorite = ViewBindings.findChildViewById(rootView, id);
      if (imageFavorite == null) {
        break missingId;
      }

      id = R.id.info;
      RelativeLayout info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.locationIcon;
      ImageView locationIcon = ViewBindings.findChildViewById(rootView, id);
      if (locationIcon == null) {
        break missingId;
      }

      id = R.id.parsedCountText;
      TextView parsedCountText = ViewBindings.findChildViewById(rootView, id);
      if (parsedCountText == null) {
        break missingId;
      }

      id = R.id.place;
      TextView place = ViewBindings.findChildViewById(rootView, id);
      if (place == null) {
        break missingId;
      }

      // The resource ID place_value is spelled differently from the field placeValue, so a rename
      // in the layout must be matched here and not just in the field.
      id = R.id.place_value;
      TextView placeValue = ViewBindings.findChildViewById(rootView, id);
      if (placeValue == null) {
        break missingId;
      }

      id = R.id.posted;
      TextView posted = ViewBindings.findChildViewById(rootView, id);
      if (posted == null) {
        break missingId;
      }

      id = R.id.price;
      TextView price = ViewBindings.findChildViewById(rootView, id);
      if (price == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      // SwipeRefreshLayout is found as a child like the rest, so in this layout it must sit below
      // the RelativeLayout root rather than be the root.
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.userName;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      id = R.id.userinfo;
      RelativeLayout userinfo = ViewBindings.findChildViewById(rootView, id);
      if (userinfo == null) {
        break missingId;
      }

      id = R.id.userphoto;
      ImageView userphoto = ViewBindings.findChildViewById(rootView, id);
      if (userphoto == null) {
        break missingId;
      }

      // Bound as the original ViewPager, not ViewPager2. A layout that switches the widget type
      // under this ID fails with ClassCastException on this assignment.
      id = R.id.viewPager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.viewsText;
      TextView viewsText = ViewBindings.findChildViewById(rootView, id);
      if (viewsText == null) {
        break missingId;
      }

      id = R.id.viewsValue;
      TextView viewsValue = ViewBindings.findChildViewById(rootView, id);
      if (viewsValue == null) {
        break missingId;
      }

      // Reached only when all thirty lookups return non-null; the root cast requires the layout's
      // top element to be a RelativeLayout.
      return new DetailBinding((RelativeLayout) rootView, actions, adViewYandex, addClaim, button,
          buttonCall, buttonDelete, buttonEdit, buttonMessage, commentpanel, commentphoto,
          commenttext, commenttitle, date, imageCount, imageFavorite, info, locationIcon,
          parsedCountText, place, placeValue, posted, price, swipeRefreshLayout, text, userName,
          userinfo, userphoto, viewPager, viewsText, viewsValue);
    }
    // Example: if both commentpanel and viewsValue are absent, the break at commentpanel leaves id
    // at R.id.commentpanel. The message then gives commentpanel's package-qualified resource name,
    // and viewsValue is never searched. getResourceName throws Resources.NotFoundException for an
    // unknown id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
