/*
 * About screen that shows fixed version and build strings and opens the open-source license page
 * when its entry is tapped.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;

public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setToolbarTitle(R.string.activity_setting_title_about);

        ((TextView) findViewById(R.id.aboutVersionNumber)).setText("2.6.1");
        ((TextView) findViewById(R.id.aboutBuildNumber)).setText("59206");

        // getApplicationContext() starts the activity without an Activity context, which is
        // allowed here only because the click always comes from a visible screen; the new page is
        // pushed on top of this one, so back returns here.
        findViewById(R.id.aboutOpenSourceLicense).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), OpenSourceDetailActivity.class));
            }
        });
    }
}
