/*
 * Runs a step-by-step help pager: HelpPageAdapter supplies the pages, a hidden TabLayout tracks
 * the selected page and repaints a row of step indicators, Next advances and Skip closes.
 * mTabPosition is shared by the tab listener and the Next button, so swiping and tapping stay in
 * step. Any close that goes through finish sets "preference_step" to true.
 */
package com.dorbero.transcriber.gui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.gui.adapters.HelpPageAdapter;

public class HelpActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Position of the page on screen; tab selection writes it and Next increments it.
     */
    private int mTabPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTabPosition = 0;

        setContentView(R.layout.activity_help);
        Toolbar toolbar = findViewById(R.id.toolBar);
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable e) {
        }
        Button btSkip = findViewById(R.id.btSkip);
        ImageButton btNext = findViewById(R.id.btNext);

        // Four step indicators, matching the PAGE_COUNT limit checked below.
        final View[] vSteps = new View[] {
                findViewById(R.id.step_0), findViewById(R.id.step_1),
                findViewById(R.id.step_2), findViewById(R.id.step_3)
        };

        btSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mViewPager = findViewById(R.id.viewpager);
        HelpPageAdapter adapter = new HelpPageAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);

        mTabLayout = findViewById(R.id.appbartabs);
        // The tabs are hidden but stay bound to the pager, so swiping still fires onTabSelected
        // and moves the indicators.
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setVisibility(View.GONE);

        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mTabPosition = tab.getPosition();

                // A position at or past PAGE_COUNT closes the help.
                if (mTabPosition >= HelpPageAdapter.PAGE_COUNT) {
                    finish();
                }

                for (int i = 0; i < vSteps.length; i++) {
                    // Only the indicator at mTabPosition gets the selected drawable; the rest get
                    // the plain one.
                    vSteps[i].setBackgroundResource(i == mTabPosition ? R.drawable.circle_step_selected : R.drawable.circle_step);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: on the last page, position PAGE_COUNT - 1, a tap raises it to
                // PAGE_COUNT and finishes; otherwise pager and tab move together.
                mTabPosition++;

                if (mTabPosition >= HelpPageAdapter.PAGE_COUNT) {
                    finish();
                } else {
                    mViewPager.setCurrentItem(mTabPosition);
                    // Selecting the tab runs onTabSelected, which repaints the indicators.
                    mTabLayout.getTabAt(mTabPosition).select();
                }
            }
        });
    }

    @Override
    public void finish() {
        // Written on every finish, so the flag is set whether the help was skipped or read to the
        // end.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("preference_step", true);
        editor.apply();

        super.finish();
    }
}
