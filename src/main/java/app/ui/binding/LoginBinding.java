/*
 * Binds the two buttons and two TextViews of the activity_login layout to final fields under a
 * RelativeLayout root. inflate creates the tree and passes the root to bind, which returns a
 * binding only after all four children are found and otherwise throws naming the first missing ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import ru.fenretia.talnoria.R;

public final class LoginBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button authButtonVk;

  @NonNull
  public final Button authPhoneButton;

  @NonNull
  public final TextView authRulesHeader;

  @NonNull
  public final TextView authText;

  private LoginBinding(@NonNull RelativeLayout rootView, @NonNull Button authButtonVk,
      @NonNull Button authPhoneButton, @NonNull TextView authRulesHeader,
      @NonNull TextView authText) {
    this.rootView = rootView;
    this.authButtonVk = authButtonVk;
    this.authPhoneButton = authPhoneButton;
    this.authRulesHeader = authRulesHeader;
    this.authText = authText;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Layout params come from parent while attaching is deferred to addView, so a non-null parent
    // is required whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported below.
    int id;
    missingId: {
      id = R.id.authButtonVk;
      Button authButtonVk = ViewBindings.findChildViewById(rootView, id);
      if (authButtonVk == null) {
        break missingId;
      }

      id = R.id.authPhoneButton;
      Button authPhoneButton = ViewBindings.findChildViewById(rootView, id);
      if (authPhoneButton == null) {
        break missingId;
      }

      // Two of the four IDs, auth_rules_header and auth_text, use underscores while their fields
      // are camel-cased, so layout renames must update these R.id references.
      id = R.id.auth_rules_header;
      TextView authRulesHeader = ViewBindings.findChildViewById(rootView, id);
      if (authRulesHeader == null) {
        break missingId;
      }

      id = R.id.auth_text;
      TextView authText = ViewBindings.findChildViewById(rootView, id);
      if (authText == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root; any other top element throws ClassCastException.
      return new LoginBinding((RelativeLayout) rootView, authButtonVk, authPhoneButton,
          authRulesHeader, authText);
    }
    // Example: with authButtonVk and authPhoneButton present and auth_rules_header absent, id is
    // R.id.auth_rules_header when the block breaks. The message names that resource, and auth_text
    // is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
