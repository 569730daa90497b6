/*
 * Shows a tutorial in a ViewPager2 whose pages come from TabPagerAdapter, with a Next button and
 * four dot images that mark progress. Each page change calls updateIndicators, which fills the
 * dots up to the current page and relabels the button on the last one. Next on page 3 finishes the
 * activity, as do Skip, back and any pause, but only Skip and back log the close event to
 * Amplitude.
 */
package me.solledor.android.activity;

import app.adapter.TabPagerAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager2.widget.ViewPager2;

import com.amplitude.api.Amplitude;

import me.solledor.android.R;

/**
 * Four-page tutorial. Closing it by skip or back logs "Close Using SolleDor".
 */
public class TutorialActivity extends AppCompatActivity {
    private ViewPager2 tutorialPager;
    private AppCompatTextView skipButton;
    private Button nextButton;
    private AppCompatImageView dot1, dot2, dot3, dot4;
    private TabPagerAdapter tutorialAdapter;

    @Override
    public void onBackPressed() {
        // The event is sent after super.onBackPressed has started closing the activity.
        super.onBackPressed();
        Amplitude.getInstance().logEvent("Close Using SolleDor");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_home_test_layout);
        tutorialPager = findViewById(R.id.tutorial);
        skipButton = findViewById(R.id.skip);
        nextButton = findViewById(R.id.btn_2s2);
        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);
        dot3 = findViewById(R.id.dot3);
        dot4 = findViewById(R.id.dot4);

        tutorialAdapter = new TabPagerAdapter(this);
        tutorialPager.setAdapter(tutorialAdapter);

        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The event is logged before finish so both happen in the same click.
                Amplitude.getInstance().logEvent("Close Using SolleDor");
                finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Page 3 is the last of the four, so Next there finishes without logging the close
                // event.
                if (tutorialPager.getCurrentItem() == 3) {
                    finish();
                } else {
                    tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() + 1, true);
                }
            }
        });

        tutorialPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);

            }


            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                updateIndicators(position);
            }
        });
    }

    private void updateIndicators(int position) {
        // Dots up to and including the current page get ic_dot and the rest dot_gray; e.g.
        // position 2 gives three filled dots and one gray. The last page also swaps the button
        // text, and a position outside 0 to 3 changes nothing.
        switch (position) {
            case 0:
                nextButton.setText(getString(R.string.btn_next));
                dot1.setImageResource(R.drawable.ic_dot);
                dot2.setImageResource(R.drawable.dot_gray);
                dot3.setImageResource(R.drawable.dot_gray);
                dot4.setImageResource(R.drawable.dot_gray);
                break;
            case 1:
                nextButton.setText(getString(R.string.btn_next));
                dot1.setImageResource(R.drawable.ic_dot);
                dot2.setImageResource(R.drawable.ic_dot);
                dot3.setImageResource(R.drawable.dot_gray);
                dot4.setImageResource(R.drawable.dot_gray);

                break;
            case 2:
                nextButton.setText(getString(R.string.btn_next));
                dot1.setImageResource(R.drawable.ic_dot);
                dot2.setImageResource(R.drawable.ic_dot);
                dot3.setImageResource(R.drawable.ic_dot);
                dot4.setImageResource(R.drawable.dot_gray);

                break;
            case 3:
                nextButton.setText(R.string.txt_2e);
                dot1.setImageResource(R.drawable.ic_dot);
                dot2.setImageResource(R.drawable.ic_dot);
                dot3.setImageResource(R.drawable.ic_dot);
                dot4.setImageResource(R.drawable.ic_dot);

                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means that leaving the screen closes the tutorial, so it is never
        // resumed later.
        finish();
    }
}
