/*
 * Binds a group header row made of an arrow image, a group name and a group image inside a
 * LinearLayoutCompat. The inflate overloads create the row and call bind, which looks the three
 * views up in that order and throws naming the first one absent.
 */
package R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import me.solledor.android.R;

/**
 * View binding of the parent_item layout.
 */
public final class ParentItemBinding implements ViewBinding {
  /**
   * Public as well as returned by getRoot, so callers can read the root either way; being final,
   * it always points at the row the binding was built for.
   */
  @NonNull
  public final LinearLayoutCompat rootView;

  @NonNull
  public final AppCompatImageView imArrow;

  @NonNull
  public final AppCompatTextView tvGroupName;

  @NonNull
  public final AppCompatImageView imGroup;

  private ParentItemBinding(@NonNull LinearLayoutCompat rootView, @NonNull AppCompatImageView imArrow, @NonNull AppCompatTextView tvGroupName, @NonNull AppCompatImageView imGroup) {
    this.rootView = rootView;
    this.imArrow = imArrow;
    this.tvGroupName = tvGroupName;
    this.imGroup = imGroup;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ParentItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParentItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only gives layout params; attachToParent true with a null parent throws at addView
    // below.
    View root = inflater.inflate(R.layout.parent_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParentItemBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so after a break the error names that view: if im_arrow is
    // present but tv_group_name is not, the message names tv_group_name.
    missingId: {
      id = R.id.im_arrow;
      AppCompatImageView imArrow = ViewBindings.findChildViewById(rootView, id);
      if (imArrow == null) {
        break missingId;
      }

      id = R.id.tv_group_name;
      AppCompatTextView tvGroupName = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupName == null) {
        break missingId;
      }

      id = R.id.im_group;
      AppCompatImageView imGroup = ViewBindings.findChildViewById(rootView, id);
      if (imGroup == null) {
        break missingId;
      }

      return new ParentItemBinding((LinearLayoutCompat) rootView, imArrow, tvGroupName, imGroup);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
