/*
 * Hosts the profile editor: it sets the toolbar title, wires the custom back button to close the
 * activity, and places one EditProfileFragment in fragment_container on a fresh start.
 */
package me.solledor.android.activity.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.settings.EditProfileFragment;

import me.solledor.android.R;
import me.solledor.android.activity.AppBaseActivity;

public class ProfileActivity extends AppBaseActivity {

    protected TextView titleView;
    protected ImageView backButton;

    /**
     * Closes the whole activity rather than popping back through fragments.
     */
    private void onBackClicked(View v){
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_edit_profile);
        titleView = findViewById(R.id.toolbar_title);
        backButton = findViewById(R.id.toolbar_back_button);
        titleView.setText(R.string.edit_profile_title);
        // The lambda forwards the clicked view to onBackClicked.
        backButton.setOnClickListener(v -> this.onBackClicked(v));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A new fragment is shown on a fresh onPostCreate, after the layout exists. Replace leaves
        // only this one in the container.
        if (savedInstanceState == null) {
            showFragment(new EditProfileFragment());
        }
    }

    @Override
    public void showFragment(Fragment fragment) {
        // A null fragment is ignored, and the container keeps what it has.
        if(fragment == null){
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace removes any fragment already in the container; commit schedules the change
        // rather than running it at once.
        transaction.replace(R.id.fragment_container,fragment);
        transaction.commit();
    }

    @Override
    public void onSetupComplete() {

    }
}
