/*
 * Lets the user edit their first name, last name and avatar, and sends the changes to a profile
 * presenter. The form is pre-filled from AppPrefs. The two text watchers and the image-pick
 * results set three change flags, and updateSaveButton enables Save only while at least one flag
 * is set. Save shows the progress view and hands a Bundle to the presenter. When bindData later
 * receives a UserProfile2, the returned values are written to AppPrefs and the host activity is
 * finished. The presenter is created in onAttach, which runs before onCreateView, so it exists
 * before any click handler can fire.
 */
package app.settings;

import app.handler.ProfileHandler;

import app.util.AppPrefs;
import app.util.FileUtils2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.github.drjacky.imagepicker.ImagePicker;
import com.github.drjacky.imagepicker.constant.ImageProvider;
import com.google.android.material.textfield.TextInputEditText;

import kotlin.Unit;

import me.solledor.android.R;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.UserProfile2;

public class EditProfileFragment extends BaseFragment {

    /**
     * Kept as a field because updateSaveButton toggles it from both text watchers and from both
     * image-result paths.
     */
    private AppCompatTextView saveButton;
    private AppCompatImageView avatarView;
    /**
     * Made visible on save and hidden again in bindData, whatever data arrives there.
     */
    private View progressView;

    /**
     * The name flags are true only while their field differs from the stored value; avatarChanged
     * is only ever set to true and never cleared.
     */
    private Boolean nameChanged = false, lastNameChanged = false, avatarChanged = false;
    /**
     * Local path of the picked image, null until an image is chosen; it is sent as "image_url" on
     * save, so a save without a new image sends null.
     */
    private String avatarPath;

    @Override
    protected void resetMainUi() {
        navigateTo(getString(2131952782));
        setMainNavVisible(false);
        setHasOptionsMenu(true);
        setMainBarVisible(true);
    }

    @Override
    public void loadData() {

    }

    /**
     * Receives the presenter's answer. The progress view is hidden for any data, but only a
     * UserProfile2 updates the cached profile and closes the screen, so any other result leaves
     * the user on the form.
     */
    @Override
    public void bindData(Object data) {
        progressView.setVisibility(View.GONE);
        if (data instanceof UserProfile2) {
            UserProfile2 uData = (UserProfile2) data;
            // Storing the returned values makes them the baseline that the text watchers compare
            // against the next time this form opens.
            AppPrefs.setUserAvatar(uData.getAvatarUrl());
            AppPrefs.setUserFirstName(uData.getName());
            AppPrefs.setUserLastName(uData.getLastName());
            finishActivity();
        }
    }

    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A new presenter is built on every attach, bound to this fragment and the current
        // session.
        presenter = new ProfileHandler(this, getSession());
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        AppCompatTextView username = view.findViewById(R.id.username);
        AppCompatImageView authorUrlView = view.findViewById(R.id.author_url_icon);
        TextInputEditText firstName = view.findViewById(R.id.first_name);
        TextInputEditText lastName = view.findViewById(R.id.last_name);
        TextInputEditText authorUrl = view.findViewById(R.id.authorUrl);
        AppCompatTextView cancelButton = view.findViewById(R.id.cancel_button);
        saveButton = view.findViewById(R.id.save_button);
        FrameLayout imageContainer = view.findViewById(R.id.image_container);
        View editAuthorProfile = view.findViewById(R.id.authorProfile);
        progressView = view.findViewById(R.id.save_progress);
        avatarView = view.findViewById(R.id.avatar_image);

        // The fields are filled before the watchers are attached, so this pre-fill does not mark
        // anything as changed.
        firstName.setText(AppPrefs.getUserFirstName());
        lastName.setText(AppPrefs.getUserLastName());
        username.setText(getSession().getCurrentUsername());
        authorUrl.setText(AppPrefs.getUserSlug());

        // Set up listeners
        firstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The field is compared with the stored name on every edit, so undoing a change
                // clears the flag again. For example, with "Ana" stored, typing "Anab" sets the
                // flag to true, and deleting back to "Ana" sets it to false.
                nameChanged = !s.toString().equals(AppPrefs.getUserFirstName());
                updateSaveButton();
            }
        });
        lastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the first name, applied against the stored last name.
                lastNameChanged = !s.toString().equals(AppPrefs.getUserLastName());
                updateSaveButton();
            }
        });

        // Shows the cached avatar URL; either image-result path later replaces this preview with
        // the picked file.
        Glide.with(this)
                .load(AppPrefs.getUserAvatar())
                .centerCrop()
                .into(avatarView);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress view stays up until bindData hides it.
                progressView.setVisibility(View.VISIBLE);
                Bundle bundle = new Bundle();
                bundle.putString("first_name", firstName.getText().toString());
                bundle.putString("last_name", lastName.getText().toString());
                bundle.putString("image_url", avatarPath);
                // update the user's name and image
                presenter.deliver(147, bundle);
            }
        });
        imageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception while building the picker is printed and otherwise ignored, which
                // leaves the form unchanged.
                try {
                    pickImage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        authorUrlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the author page built from the stored slug through openUrl.
                openUrl("https://tours.example/authors/" + AppPrefs.getUserSlug());
            }
        });
        editAuthorProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl("https://tours.example/users/edit?group=profile");
            }
        });

        return view;
    }

    /**
     * Configures the picker with an oval crop, an output size capped at 512 by 512, and both image
     * providers. The library shows its chooser dialog and passes the resulting Intent to
     * launchPicker, which starts it through imagePickerLauncher.
     */
    private void pickImage() {
        ImagePicker.Companion.with(this.getActivity())
                .crop()
                .cropOval()
                .maxResultSize(512, 512, true)
                .provider(ImageProvider.BOTH)
                .createIntentFromDialog((it) -> launchPicker(it));
    }

    /**
     * Save is enabled when any one of the three flags is set; this is called after every flag
     * change.
     */
    private void updateSaveButton() {
        saveButton.setEnabled(nameChanged || lastNameChanged || avatarChanged);
    }

    /**
     * Starts an ACTION_VIEW intent. If starting it throws, for example because no app can handle
     * the link, the click does nothing.
     */
    private void openUrl(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Registered as a field initializer so that registration happens while the fragment is being
     * constructed, before it is started, as registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> imagePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    int resultCode = result.getResultCode();
                    Intent data = result.getData();

                    // A cancelled pick or a missing result Intent leaves the preview, avatarPath
                    // and the flags as they were.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        Uri path = data.getData();
                        // Only the path part of the returned Uri is kept; Glide loads that string
                        // for the preview, and the same string is sent on save.
                        avatarPath = path.getPath();
                        Glide.with(context).load(avatarPath).centerCrop().into(avatarView);
                        avatarChanged = true;
                        updateSaveButton();
                    }
                }
            });

    /**
     * Bridges the picker's Kotlin callback to the launcher and returns null where the callback's
     * type expects a Unit.
     */
    private Unit launchPicker(Intent it) {
        imagePickerLauncher.launch(it);
        return null;
    }

    /**
     * Second route for a picked image: a result with request code 2 carries the image Uri in the
     * "path" extra. FileUtils2 turns that Uri into a path, followed by the same preview and flag
     * update as the launcher callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (data != null) {
                final Uri avatarUri = data.getParcelableExtra("path");

                if (avatarUri != null) {
                    avatarPath = FileUtils2.getPath(requireContext(), avatarUri);

                    Glide.with(this).load(avatarPath).centerCrop()
                            .into(avatarView);
                    avatarChanged = true;
                    updateSaveButton();
                }
            }
        }
    }

    /**
     * Finishes the whole host activity, not just this fragment; it is called by Cancel and after a
     * UserProfile2 arrives in bindData.
     */
    private void finishActivity() {
        getActivity().finish();
    }

}
