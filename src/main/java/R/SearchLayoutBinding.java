/*
 * Binds the search_layout view tree to fields for its from and to inputs, buttons, toolbar and
 * text views. inflate builds the tree and hands it to bind, which looks up twelve children by id,
 * constructs the binding from them, and then fills three more non-final fields (tvSupport,
 * layoutCodeInvalid, layoutEnterCode) on that instance. Either all fifteen lookups succeed and the
 * binding is returned, or the first missing id aborts with an exception, so a partly filled
 * binding never leaves bind.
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

public final class SearchLayoutBinding implements ViewBinding {
  /**
   * The top-level view of the layout, exposed only through getRoot.
   */
  @NonNull
  private final LinearLayoutCompat rootView;

  /**
   * Not final and not set by the constructor: bind assigns this field and the next two after
   * construction, so they can be null only inside bind.
   */
  @NonNull
  public AppCompatTextView tvSupport;

  @NonNull
  public LinearLayoutCompat layoutCodeInvalid;

  @NonNull
  public LinearLayoutCompat layoutEnterCode;

  @NonNull
  public final Button submitButton;

  @NonNull
  public final AppCompatButton clearButton;

  @NonNull
  public final PreventAutoFillEditText fromEdit;

  @NonNull
  public final PreventAutoFillEditText toEdit;

  @NonNull
  public final LinearLayoutCompat fromContainer;

  @NonNull
  public final LinearLayoutCompat toContainer;

  @NonNull
  public final CustomToolbar toolbar;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final AppCompatTextView subtitleText;

  @NonNull
  public final AppCompatTextView labelText;

  @NonNull
  public final AppCompatTextView hintText;

  @NonNull
  public final AppCompatTextView statusText;

  /**
   * Takes the twelve views found before construction; bind assigns the three remaining fields
   * afterwards.
   */
  private SearchLayoutBinding(@NonNull LinearLayoutCompat rootView, @NonNull Button submitButton,
      @NonNull AppCompatButton clearButton, @NonNull PreventAutoFillEditText fromEdit,
      @NonNull PreventAutoFillEditText toEdit, @NonNull LinearLayoutCompat fromContainer,
      @NonNull LinearLayoutCompat toContainer, @NonNull CustomToolbar toolbar,
      @NonNull AppCompatTextView titleText, @NonNull AppCompatTextView subtitleText,
      @NonNull AppCompatTextView labelText, @NonNull AppCompatTextView hintText,
      @NonNull AppCompatTextView statusText) {
    this.rootView = rootView;
    this.submitButton = submitButton;
    this.clearButton = clearButton;
    this.fromEdit = fromEdit;
    this.toEdit = toEdit;
    this.fromContainer = fromContainer;
    this.toContainer = toContainer;
    this.toolbar = toolbar;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.labelText = labelText;
    this.hintText = hintText;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is neither attached nor given a parent's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params; attaching happens below, so a null parent with
    // attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.search_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.submit_btn;
      // Lookups run in the order the constructor takes its views, and the first null breaks out
      // with id naming that view.
      Button submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.clear_btn;
      AppCompatButton clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.from_et;
      PreventAutoFillEditText fromEdit = ViewBindings.findChildViewById(rootView, id);
      if (fromEdit == null) {
        break missingId;
      }

      id = R.id.to_et;
      PreventAutoFillEditText toEdit = ViewBindings.findChildViewById(rootView, id);
      if (toEdit == null) {
        break missingId;
      }

      id = R.id.from_container;
      LinearLayoutCompat fromContainer = ViewBindings.findChildViewById(rootView, id);
      if (fromContainer == null) {
        break missingId;
      }

      id = R.id.to_container;
      LinearLayoutCompat toContainer = ViewBindings.findChildViewById(rootView, id);
      if (toContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      CustomToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.title_txt;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.subtitle_txt;
      AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.label_txt;
      AppCompatTextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = R.id.hint_txt;
      AppCompatTextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.status_txt;
      AppCompatTextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // Built before the last three lookups, so those checks can still discard this instance by
      // breaking out to the throw.
      SearchLayoutBinding binding = new SearchLayoutBinding((LinearLayoutCompat) rootView, submitButton, clearButton,
          fromEdit, toEdit, fromContainer, toContainer, toolbar, titleText, subtitleText, labelText,
          hintText, statusText);

      id = R.id.tv_support;
      // Assigned straight into the binding; if the id is absent the field becomes null and the
      // break below keeps the binding from being returned.
      binding.tvSupport = ViewBindings.findChildViewById(rootView, id);
      if (binding.tvSupport == null) {
        break missingId;
      }

      id = R.id.layout_code_invalid;
      binding.layoutCodeInvalid = ViewBindings.findChildViewById(rootView, id);
      if (binding.layoutCodeInvalid == null) {
        break missingId;
      }

      id = R.id.layout_enter_code;
      binding.layoutEnterCode = ViewBindings.findChildViewById(rootView, id);
      if (binding.layoutEnterCode == null) {
        break missingId;
      }
      // Reached only after all fifteen lookups have found a view.
      return binding;
    }
    // Turns the failed id into its resource name for the message; a missing layout_enter_code, for
    // example, yields that name even though the binding was already constructed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
