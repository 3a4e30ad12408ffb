/*
 * Shows StepFragment pages in a ViewPager, and a Next button moves forward one page at a time. On
 * the last page, Next opens ConnectingActivity and finishes this activity, so Back does not return
 * to the guide.
 */
package com.selnevo.konnect.upgradetool;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The launcher: pages the three connection steps, then leads on to ConnectingActivity.
 */
public class GuideActivity extends AppCompatActivity {
    private static final int STEP_COUNT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        final ViewPager pager = findViewById(R.id.vp_guide_steps);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return StepFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return STEP_COUNT;
            }
        });
        findViewById(R.id.btn_guide_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With STEP_COUNT 3, pages 0 and 1 advance; only page 2 leaves the guide.
                if (pager.getCurrentItem() < STEP_COUNT - 1) {
                    // false jumps straight to the next page without the smooth-scroll animation.
                    pager.setCurrentItem(pager.getCurrentItem() + 1, false);
                } else {
                    startActivity(new Intent(GuideActivity.this, ConnectingActivity.class));
                    finish();
                }
            }
        });
    }
}
