package me.solledor.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.routes.AuthorDetailFragment;

import me.solledor.android.R;

/**
 * An author's page: hosts AuthorDetailFragment for the "author_id" extra, under a bar with the
 * author's name and a close button.
 */
public class AuthorDetailActivity extends AppBaseActivity {

    private TextView titleView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_author_detail);

        titleView = findViewById(R.id.author_title_text);
        findViewById(R.id.author_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("author_id", getIntent().getStringExtra("author_id"));
            showFragment(AuthorDetailFragment.newInstance(args));
        }
    }

    /** The fragment names the author here once it is loaded. */
    public void setTitle2(String title) {
        titleView.setText(title);
    }

    @Override
    public void showFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.author_content, fragment).commit();
    }
}
