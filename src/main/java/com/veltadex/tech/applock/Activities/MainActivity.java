/*
 * Home screen that sends the user to the right lock screen at launch. onCreate sets the title,
 * loads a banner ad and links the two buttons to AppsActivity and SettingsActivity. It then reads
 * the stored pattern and PIN: a pattern opens PatternLockScreen, otherwise a PIN opens
 * PinLockScreen, and either case starts AppCheckServices. With neither stored it opens
 * CreatePattern. On each restart, schedualjob registers a persisted periodic job for
 * checkServiceRuning.
 */
package com.veltadex.tech.applock.Activities;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.veltadex.tech.applock.R;
import com.veltadex.tech.applock.Services.AppCheckServices;
import com.veltadex.tech.applock.Services.checkServiceRuning;

public class MainActivity extends AppCompatActivity {

    Button Lockedapps_button;
    Button settings_button;
    PowerManager powerManager;
    private AdView mAdView;
    private AdRequest adRequest;
    String saved_pin;
    String saved_pattern;
    SharedPreferences pincode_preferences;
    SharedPreferences pattern_preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.title_bars);

        TextView abTitle = (TextView) findViewById(getResources().getIdentifier("tv_titlebar", "id", getPackageName()));
        abTitle.setText("Home");

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = (AdView) findViewById(R.id.adView_main);
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        Lockedapps_button = (Button) findViewById(R.id.button_lockapps);
        settings_button = (Button)findViewById(R.id.button_settings);

        pattern_preferences = getSharedPreferences("Lock_Preferences",Context.MODE_PRIVATE);
        // A null default means no pattern is saved, and the routing below relies on that.
        saved_pattern = pattern_preferences.getString("Lock_pattern",null);

        pincode_preferences = getSharedPreferences("pincode_preferences",MODE_PRIVATE);
        saved_pin = pincode_preferences.getString("pincode",null);

        Lockedapps_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, AppsActivity.class);
                startActivity(intent);

            }
        });

        settings_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);

            }
        });


        // The pattern is checked before the PIN, so if both keys existed the pattern screen would
        // win. The create screens clear the other file, so normally only one is set.
        if(saved_pattern!=null){
            startActivity(new Intent(this,PatternLockScreen.class));
            startService(new Intent(MainActivity.this, AppCheckServices.class));

        }else if(saved_pin!=null){
            startActivity(new Intent(this, PinLockScreen.class));
            startService(new Intent(MainActivity.this, AppCheckServices.class));
        } else {

            // First run: no secret is stored yet, so the user has to create a pattern. The service
            // is started by CreatePattern once it is saved.
            startActivity(new Intent(this, CreatePattern.class));
        }



    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs each time the activity comes back from the stopped state, registering the job
        // again.
        schedualjob(this);
    }

    /**
     * Uses job id 2 on Android O and later and id 3 below it. Scheduling with an id that is
     * already pending replaces that job instead of adding a second one. setPersisted keeps the job
     * across reboots.
     */
    private void schedualjob(Context con){
        JobScheduler jobScheduler = (JobScheduler)con.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName jobservice = new ComponentName(con, checkServiceRuning.class);
        JobInfo jobInfo;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 15 * 60 * 1000 = 900000 ms, fifteen minutes.
            jobInfo = new JobInfo.Builder(2, jobservice)
                    .setPersisted(true)
                    .setPeriodic(15 * 60 * 1000)
                    .build();
        }else {
            // 5 * 1000 = 5000 ms, five seconds.
            jobInfo = new JobInfo.Builder(3, jobservice)
                    .setPersisted(true)
                    .setPeriodic(5 * 1000)
                    .build();
        }
        jobScheduler.schedule(jobInfo);
    }



}
