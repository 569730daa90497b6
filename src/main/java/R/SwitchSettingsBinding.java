/*
 * Wraps the switch_settings layout, exposing an icon, dividers, two groups, four switches, two
 * texts and an email row as typed fields. bind looks up ten views before constructing the holder,
 * then looks up two more, layoutEmail and divider, and writes them onto the built object. A
 * missing view at either stage throws an exception with its resource name. Because those two
 * fields are assigned after construction, they are not final and remain writable from outside.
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

import com.suke.widget.SwitchButton;

import me.solledor.android.R;

public final class SwitchSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  /**
   * Not set by the constructor; bind assigns it right after construction and fails if it is
   * absent.
   */
  @NonNull
  public LinearLayoutCompat layoutEmail;

  /**
   * Like layoutEmail, bind assigns this after construction rather than passing it through the
   * constructor.
   */
  @NonNull
  public View divider;

  @NonNull
  public final AppCompatImageView iconView;

  @NonNull
  public final View dividerView;

  @NonNull
  public final LinearLayoutCompat leftGroup;

  @NonNull
  public final LinearLayoutCompat rightGroup;

  @NonNull
  public final SwitchButton notifySwitch;

  @NonNull
  public final SwitchButton soundSwitch;

  @NonNull
  public final SwitchButton vibrateSwitch;

  @NonNull
  public final SwitchButton autoPlaySwitch;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final AppCompatTextView summaryText;

  /**
   * Takes ten of the twelve views; layoutEmail and divider stay null until bind fills them.
   */
  private SwitchSettingsBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull AppCompatImageView iconView, @NonNull View dividerView,
      @NonNull LinearLayoutCompat leftGroup, @NonNull LinearLayoutCompat rightGroup,
      @NonNull SwitchButton notifySwitch, @NonNull SwitchButton soundSwitch,
      @NonNull SwitchButton vibrateSwitch, @NonNull SwitchButton autoPlaySwitch,
      @NonNull AppCompatTextView titleText, @NonNull AppCompatTextView summaryText) {
    this.rootView = rootView;
    this.iconView = iconView;
    this.dividerView = dividerView;
    this.leftGroup = leftGroup;
    this.rightGroup = rightGroup;
    this.notifySwitch = notifySwitch;
    this.soundSwitch = soundSwitch;
    this.vibrateSwitch = vibrateSwitch;
    this.autoPlaySwitch = autoPlaySwitch;
    this.titleText = titleText;
    this.summaryText = summaryText;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static SwitchSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SwitchSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself; addView runs afterwards and needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.switch_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SwitchSettingsBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      // The icon is looked up by the first_button ID, so the layout must give the image view that
      // ID.
      id = R.id.first_button;
      AppCompatImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.divider_view;
      // Typed as a plain View, so any widget carrying this ID satisfies the lookup.
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      id = R.id.left_group;
      LinearLayoutCompat leftGroup = ViewBindings.findChildViewById(rootView, id);
      if (leftGroup == null) {
        break missingId;
      }

      id = R.id.right_group;
      LinearLayoutCompat rightGroup = ViewBindings.findChildViewById(rootView, id);
      if (rightGroup == null) {
        break missingId;
      }

      id = R.id.notify_switch;
      SwitchButton notifySwitch = ViewBindings.findChildViewById(rootView, id);
      if (notifySwitch == null) {
        break missingId;
      }

      id = R.id.sound_switch;
      SwitchButton soundSwitch = ViewBindings.findChildViewById(rootView, id);
      if (soundSwitch == null) {
        break missingId;
      }

      id = R.id.vibrate_switch;
      SwitchButton vibrateSwitch = ViewBindings.findChildViewById(rootView, id);
      if (vibrateSwitch == null) {
        break missingId;
      }

      id = R.id.auto_play_switch;
      SwitchButton autoPlaySwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoPlaySwitch == null) {
        break missingId;
      }

      id = R.id.title_text;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.summary_text;
      AppCompatTextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      // Built before the last two lookups; if either of them then breaks out, this instance is
      // discarded and the exception is thrown instead.
      SwitchSettingsBinding binding = new SwitchSettingsBinding((LinearLayoutCompat) rootView, iconView, dividerView,
          leftGroup, rightGroup, notifySwitch, soundSwitch, vibrateSwitch, autoPlaySwitch,
          titleText, summaryText);

      // id is still updated here so that a missing email layout is reported under its own name,
      // not the previous one.
      id = R.id.layout_email;
      binding.layoutEmail = ViewBindings.findChildViewById(rootView, id);
      if (binding.layoutEmail == null) {
        break missingId;
      }

      id = R.id.divider;
      binding.divider = ViewBindings.findChildViewById(rootView, id);
      if (binding.divider == null) {
        break missingId;
      }
      // Reached only when all twelve lookups succeeded.
      return binding;
    }
    // For example, if only divider is missing, id holds R.id.divider and the message ends with its
    // full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
