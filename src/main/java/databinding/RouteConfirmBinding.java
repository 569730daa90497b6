/*
 * inflate builds route_confirm and bind looks up im_route, title_text, confirm_button and
 * cancel_button in that order, building the binding only when all four exist. The first missing id
 * stops the lookups and becomes the message of a NullPointerException; later ids are not checked,
 * so repairing one missing view can reveal the next. The root must be a LinearLayoutCompat.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import me.solledor.android.R;

/**
 * View binding of the route_confirm layout.
 */
public final class RouteConfirmBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final AppCompatImageView imRoute;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final AppCompatButton confirmButton;

  @NonNull
  public final AppCompatButton cancelButton;

  /**
   * Private, so bind is the only way to get an instance, and it calls this only after every view
   * was found.
   */
  private RouteConfirmBinding(@NonNull LinearLayoutCompat rootView, @NonNull AppCompatImageView imRoute, @NonNull AppCompatTextView titleText, @NonNull AppCompatButton confirmButton, @NonNull AppCompatButton cancelButton) {
    this.rootView = rootView;
    this.imRoute = imRoute;
    this.titleText = titleText;
    this.confirmButton = confirmButton;
    this.cancelButton = cancelButton;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static RouteConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RouteConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is laid out against the parent but not attached here; with attachToParent true the
    // parent must be non-null for addView.
    View root = inflater.inflate(R.layout.route_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RouteConfirmBinding bind(@NonNull View rootView) {
    int id;
    // Example: a layout without cancel_button passes three lookups, then breaks with id set to
    // cancel_button, and the message names that id.
    missingId: {
      id = R.id.im_route;
      AppCompatImageView imRoute = ViewBindings.findChildViewById(rootView, id);
      if (imRoute == null) {
        break missingId;
      }

      id = R.id.title_text;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.confirm_button;
      AppCompatButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      AppCompatButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      // The cast needs the inflated root to be a LinearLayoutCompat.
      return new RouteConfirmBinding((LinearLayoutCompat) rootView, imRoute, titleText, confirmButton, cancelButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
