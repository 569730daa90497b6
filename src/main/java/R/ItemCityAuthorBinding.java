/*
 * Binds a row with two matching halves, one for a city and one for an author: each has an image, a
 * name, and a follow control made of a layout wrapping an icon and a text. The inflate overloads
 * inflate the row and pass it to bind, which looks up all ten views in turn and either builds the
 * binding or throws for the first one absent. Callers fill images, names and follow icons and
 * texts through the public fields and take the row from getRoot.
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
 * View binding of the item_city_author layout.
 */
public final class ItemCityAuthorBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final AppCompatImageView imCity;

  @NonNull
  public final AppCompatTextView tvCityName;

  /**
   * A LinearLayoutCompat, not a Button: its icon and text are the separate fields cityFollowIcon
   * and cityFollowText, so changing how the control looks means setting each of them.
   */
  @NonNull
  public final LinearLayoutCompat cityFollowButton;

  @NonNull
  public final AppCompatImageView cityFollowIcon;

  @NonNull
  public final AppCompatTextView cityFollowText;

  @NonNull
  public final AppCompatImageView imAuthor;

  @NonNull
  public final AppCompatTextView tvAuthorName;

  @NonNull
  public final LinearLayoutCompat authorFollowButton;

  @NonNull
  public final AppCompatImageView authorFollowIcon;

  @NonNull
  public final AppCompatTextView authorFollowText;

  private ItemCityAuthorBinding(@NonNull LinearLayoutCompat rootView, @NonNull AppCompatImageView imCity, @NonNull AppCompatTextView tvCityName, @NonNull LinearLayoutCompat cityFollowButton, @NonNull AppCompatImageView cityFollowIcon, @NonNull AppCompatTextView cityFollowText, @NonNull AppCompatImageView imAuthor, @NonNull AppCompatTextView tvAuthorName, @NonNull LinearLayoutCompat authorFollowButton, @NonNull AppCompatImageView authorFollowIcon, @NonNull AppCompatTextView authorFollowText) {
    this.rootView = rootView;
    this.imCity = imCity;
    this.tvCityName = tvCityName;
    this.cityFollowButton = cityFollowButton;
    this.cityFollowIcon = cityFollowIcon;
    this.cityFollowText = cityFollowText;
    this.imAuthor = imAuthor;
    this.tvAuthorName = tvAuthorName;
    this.authorFollowButton = authorFollowButton;
    this.authorFollowIcon = authorFollowIcon;
    this.authorFollowText = authorFollowText;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCityAuthorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCityAuthorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches and uses parent for layout params only; attachToParent true with
    // a null parent throws at addView below.
    View root = inflater.inflate(R.layout.item_city_author, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCityAuthorBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id first, so a break leaves id naming the view that was missing; the
    // order of lookups decides which one is reported when several are absent, e.g. with both
    // im_city and im_author gone the error names im_city.
    missingId: {
      id = R.id.im_city;
      AppCompatImageView imCity = ViewBindings.findChildViewById(rootView, id);
      if (imCity == null) {
        break missingId;
      }

      id = R.id.tv_city_name;
      AppCompatTextView tvCityName = ViewBindings.findChildViewById(rootView, id);
      if (tvCityName == null) {
        break missingId;
      }

      id = R.id.city_follow_button;
      // The found view is cast to the declared type on assignment, so a view with this id but of
      // another class throws ClassCastException here instead of reaching the null check.
      LinearLayoutCompat cityFollowButton = ViewBindings.findChildViewById(rootView, id);
      if (cityFollowButton == null) {
        break missingId;
      }

      id = R.id.city_follow_icon;
      AppCompatImageView cityFollowIcon = ViewBindings.findChildViewById(rootView, id);
      if (cityFollowIcon == null) {
        break missingId;
      }

      id = R.id.city_follow_text;
      AppCompatTextView cityFollowText = ViewBindings.findChildViewById(rootView, id);
      if (cityFollowText == null) {
        break missingId;
      }

      id = R.id.im_author;
      AppCompatImageView imAuthor = ViewBindings.findChildViewById(rootView, id);
      if (imAuthor == null) {
        break missingId;
      }

      id = R.id.tv_author_name;
      AppCompatTextView tvAuthorName = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthorName == null) {
        break missingId;
      }

      id = R.id.author_follow_button;
      LinearLayoutCompat authorFollowButton = ViewBindings.findChildViewById(rootView, id);
      if (authorFollowButton == null) {
        break missingId;
      }

      id = R.id.author_follow_icon;
      AppCompatImageView authorFollowIcon = ViewBindings.findChildViewById(rootView, id);
      if (authorFollowIcon == null) {
        break missingId;
      }

      id = R.id.author_follow_text;
      AppCompatTextView authorFollowText = ViewBindings.findChildViewById(rootView, id);
      if (authorFollowText == null) {
        break missingId;
      }

      // Needs rootView itself to be a LinearLayoutCompat; any other root throws ClassCastException
      // even after all ten lookups succeed.
      return new ItemCityAuthorBinding((LinearLayoutCompat) rootView, imCity, tvCityName, cityFollowButton, cityFollowIcon, cityFollowText, imAuthor, tvAuthorName, authorFollowButton, authorFollowIcon, authorFollowText);
    }
    // Turns the int id into its package:type/name form so the message shows a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
