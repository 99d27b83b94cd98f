/*
 * Full-screen pattern prompt that has to be passed to continue, with an alarm that sounds after
 * repeated wrong draws. onCreate reads the stored pattern and the wrong-draw limit, prepares a
 * MediaPlayer from the user's chosen sound or the bundled alarm, and installs a single listener
 * through showLock. A correct draw stops any playing alarm and finishes the screen. Each wrong
 * draw marks the view as wrong and counts toward the limit. Back sends the user to the home screen
 * instead of the app behind.
 */
package com.veltadex.tech.applock.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.veltadex.tech.applock.R;

import java.io.IOException;
import java.util.List;

public class PatternLockScreen extends AppCompatActivity {

    private PatternLockView mPatternLockView;
    /**
     * Wrong draws since the screen opened or since the alarm last started; reset to 0 when the
     * alarm starts or the pattern is correct.
     */
    private int attempts;
    /**
     * Limit of wrong draws before the alarm sounds, read from "passwordattempts"; 0 when none is
     * stored.
     */
    private int userattempts;
    private SharedPreferences pattern_preferences;
    private SharedPreferences pattern_attempt_preferences;
    private SharedPreferences audio_file_preferences;
    private String saved_pattern;
    private MediaPlayer mediaPlayer;
    private AdView mAdView;
    private AdRequest adRequest;
    private Uri audiofileuri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_pattern_lock_screen);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = (AdView) findViewById(R.id.adView_patternlock);
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        pattern_preferences = getSharedPreferences("Lock_Preferences", MODE_PRIVATE);
        audio_file_preferences = getSharedPreferences("audio_file", MODE_PRIVATE);
        pattern_attempt_preferences = getSharedPreferences("Patternattempts", MODE_PRIVATE);
        saved_pattern = pattern_preferences.getString("Lock_pattern", null);


        userattempts = pattern_attempt_preferences.getInt("passwordattempts", 0);


        // a user-selected alarm sound takes precedence over the bundled one
        if (audio_file_preferences.getString("selectedaudiofile", null) != null) {
            // For a chosen file the player is only given its data source here, and it is prepared
            // later when the alarm fires. MediaPlayer.create, used for the bundled alarm, returns
            // a player that is already prepared.
            mediaPlayer = new MediaPlayer();
            audiofileuri = Uri.parse(audio_file_preferences.getString("selectedaudiofile", null));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Stopped at its end, so the next alarm can prepare it again.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                }
            });
            try {
                mediaPlayer.setDataSource(getApplicationContext(), audiofileuri);
            } catch (IOException e) {
                e.printStackTrace();
                // An unreadable file leaves the bundled alarm.
                mediaPlayer.release();
                // audiofileuri is set to null so that the listener takes the bundled-alarm branch.
                mediaPlayer = MediaPlayer.create(this, R.raw.alarm);
                audiofileuri = null;
            }

        } else {
            mediaPlayer = MediaPlayer.create(this, R.raw.alarm);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        attempts = 0;
        mPatternLockView = (PatternLockView) findViewById(R.id.pattern_lock_view);
        // Added once: the pad keeps its listeners, so adding one on every resume would count each
        // wrong draw once per listener.
        showLock();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player's native resources.
        mediaPlayer.release();
    }

    @Override
    public void onBackPressed() {
        // The home screen is opened first so the user leaves instead of going back into the locked
        // app. finishAffinity then closes this task's activities.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        super.onBackPressed();
        finishAffinity();
    }


    public void showLock() {
        mPatternLockView.addPatternLockListener(new PatternLockViewListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {

            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {

                // The drawn dots are turned into the same string format used when the pattern was
                // saved, so plain string equality decides the match.
                if (PatternLockUtils.patternToString(mPatternLockView, pattern).equals(saved_pattern)) {

                    // Whichever sound source is in use, a playing alarm is stopped and the count
                    // is reset before the screen finishes.
                    if (mediaPlayer.isPlaying() && audiofileuri != null) {
                        attempts = 0;
                        mediaPlayer.stop();
                    } else if (mediaPlayer.isPlaying() && audiofileuri == null) {
                        attempts = 0;
                        mediaPlayer.stop();
                    }

                    mPatternLockView.clearPattern();
                    finish();

                } else {
                    mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                    attempts++;
                    // Custom sound: prepare() runs before each start, because the completion
                    // listener and a correct draw both stop the player. For example, with a limit
                    // of 3 the third wrong draw plays the alarm; with a limit of 0, attempts >= 0
                    // holds, so the first wrong draw plays it.
                    if (!mediaPlayer.isPlaying() && audiofileuri != null) {

                        if (attempts >= userattempts) {
                            try {
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                                attempts = 0;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (!mediaPlayer.isPlaying() && audiofileuri == null) {

                        // Bundled sound: with a limit of 3 the third wrong draw starts the alarm.
                        // A limit of 0 is handled separately, so the alarm starts on the first
                        // wrong draw.
                        if (attempts >= userattempts && userattempts != 0) {
                            mediaPlayer.start();
                            attempts = 0;
                        } else if (attempts == 1 && userattempts == 0) {
                            mediaPlayer.start();
                            attempts = 0;
                        }

                    }


                }

            }

            @Override
            public void onCleared() {

            }
        });
    }


}
