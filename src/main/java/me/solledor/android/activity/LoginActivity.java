package me.solledor.android.activity;

import android.os.Bundle;

import app.factory.LoginFragment;
import me.solledor.android.R;

/**
 * Hosts LoginFragment (email and Facebook sign-in); the fragment finishes this screen once the user
 * is signed in.
 */
public class LoginActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, LoginFragment.newInstance(getIntent().getExtras()))
                    .commit();
        }
    }
}
