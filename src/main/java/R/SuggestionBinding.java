/*
 * Binds the suggestion layout. inflate builds the tree from R.layout.suggestion, and bind resolves
 * ten children by id into the constructor, then two more (tvSupport, tvDesPartner) onto the built
 * instance. The button and text field names follow lookup position rather than id, so the mapping
 * is visible only in bind. The first id that resolves to no view stops binding with an exception
 * naming it, so a returned binding holds all twelve views.
 */
package R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.solledor.android.R;
import me.solledor.android.widget.CustomToolbar;
import me.solledor.android.widget.PreventAutoFillEditText;

public final class SuggestionBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  /**
   * Non-final and absent from the constructor; only bind fills this field and tvDesPartner, after
   * the binding exists.
   */
  @NonNull
  public AppCompatTextView tvSupport;

  @NonNull
  public AppCompatTextView tvDesPartner;

  @NonNull
  public final AppCompatButton firstButton;

  @NonNull
  public final AppCompatButton secondButton;

  /**
   * A plain Button, bound from submit_btn; the other four buttons are AppCompatButton.
   */
  @NonNull
  public final Button thirdButton;

  @NonNull
  public final AppCompatButton fourthButton;

  @NonNull
  public final AppCompatButton fifthButton;

  @NonNull
  public final PreventAutoFillEditText queryEdit;

  @NonNull
  public final LinearLayoutCompat contentContainer;

  @NonNull
  public final CustomToolbar toolbar;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final AppCompatTextView subtitleText;

  private SuggestionBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull AppCompatButton firstButton, @NonNull AppCompatButton secondButton,
      @NonNull Button thirdButton, @NonNull AppCompatButton fourthButton,
      @NonNull AppCompatButton fifthButton, @NonNull PreventAutoFillEditText queryEdit,
      @NonNull LinearLayoutCompat contentContainer, @NonNull CustomToolbar toolbar,
      @NonNull AppCompatTextView titleText, @NonNull AppCompatTextView subtitleText) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
    this.thirdButton = thirdButton;
    this.fourthButton = fourthButton;
    this.fifthButton = fifthButton;
    this.queryEdit = queryEdit;
    this.contentContainer = contentContainer;
    this.toolbar = toolbar;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static SuggestionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SuggestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching happens below, so attachToParent with a
    // null parent throws at addView.
    View root = inflater.inflate(R.layout.suggestion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SuggestionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // firstButton comes from action_category and secondButton from action_tag; the five buttons
      // are numbered by lookup order, not by id.
      id = R.id.action_category;
      AppCompatButton firstButton = ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.action_tag;
      AppCompatButton secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.submit_btn;
      Button thirdButton = ViewBindings.findChildViewById(rootView, id);
      if (thirdButton == null) {
        break missingId;
      }

      id = R.id.action_geary;
      AppCompatButton fourthButton = ViewBindings.findChildViewById(rootView, id);
      if (fourthButton == null) {
        break missingId;
      }

      id = R.id.action_transmode;
      AppCompatButton fifthButton = ViewBindings.findChildViewById(rootView, id);
      if (fifthButton == null) {
        break missingId;
      }

      id = R.id.query_et;
      PreventAutoFillEditText queryEdit = ViewBindings.findChildViewById(rootView, id);
      if (queryEdit == null) {
        break missingId;
      }

      id = R.id.content_container;
      LinearLayoutCompat contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      CustomToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.header_txt;
      // titleText is read from header_txt, and subtitleText, next, from hint_txt, so these field
      // names do not match their ids.
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.hint_txt;
      AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      // Created once the ten constructor views exist; the two lookups after it can still abort and
      // discard this instance.
      SuggestionBinding binding = new SuggestionBinding((LinearLayoutCompat) rootView, firstButton, secondButton,
          thirdButton, fourthButton, fifthButton, queryEdit, contentContainer, toolbar, titleText,
          subtitleText);

      id = R.id.tv_support;
      binding.tvSupport = ViewBindings.findChildViewById(rootView, id);
      if (binding.tvSupport == null) {
        break missingId;
      }

      id = R.id.tv_des_partner;
      binding.tvDesPartner = ViewBindings.findChildViewById(rootView, id);
      if (binding.tvDesPartner == null) {
        break missingId;
      }
      // Returned only after all twelve lookups have found a view.
      return binding;
    }
    // id is whichever lookup failed, for example R.id.tv_des_partner when only that view is
    // missing, and getResourceName turns it into the message text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
