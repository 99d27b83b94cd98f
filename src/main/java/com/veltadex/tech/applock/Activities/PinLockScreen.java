/*
 * Shows a PIN pad that unlocks when the entered code matches the PIN stored under "pincode" in
 * "pincode_preferences", and sounds an alarm after a set number of wrong entries. onCreate reads
 * the stored PIN, the saved attempt limit and the alarm source, which is either a user-picked
 * audio URI or the bundled alarm resource, and sets up one MediaPlayer. onResume then attaches the
 * PIN listener through showLock. A correct PIN stops any playing alarm and finishes the screen,
 * while wrong PINs raise a counter that is compared with the limit. The same player is used by
 * every step and released in onDestroy.
 */
package com.veltadex.tech.applock.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.veltadex.tech.applock.R;

import java.io.IOException;

public class PinLockScreen extends AppCompatActivity {

    private PinLockView mPinLockView;
    private IndicatorDots indicatorDots;
    /**
     * The attempt-limit and audio files are opened by the same names and keys that
     * SettingsActivity writes, so changes made there show up here on the next onCreate.
     */
    private SharedPreferences pincode_preferences,audio_file_preferences,pattern_attempt_preferences;
    private Uri audiofileuri;
    private MediaPlayer mediaPlayer;
    /**
     * Null when no PIN is saved; pin.equals(null) is false, so every entry then counts as wrong.
     */
    private String saved_pin;
    /**
     * attempts counts wrong entries on this screen and starts at zero on each onCreate;
     * userattempts is the saved limit, and it is 0 when the "Default" choice has removed the key.
     */
    private int attempts,userattempts;
    private AdView mAdView;
    private AdRequest adRequest;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_pin_lock_screen);

        MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");

        mAdView = (AdView)findViewById(R.id.adView_pinlock_screen);
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        pincode_preferences = getSharedPreferences("pincode_preferences", Context.MODE_PRIVATE);
        audio_file_preferences =getSharedPreferences("audio_file",Context.MODE_PRIVATE);
        pattern_attempt_preferences = getSharedPreferences("Patternattempts",Context.MODE_PRIVATE);

        saved_pin = pincode_preferences.getString("pincode",null);
        userattempts = pattern_attempt_preferences.getInt("passwordattempts",0);
        // A saved URI selects a custom track that is only given a data source here and is prepared
        // in showLock just before it plays. Without a URI, MediaPlayer.create supplies the bundled
        // alarm.
        if (audio_file_preferences.getString("selectedaudiofile",null) != null)
        {
            mediaPlayer = new MediaPlayer();

            audiofileuri = Uri.parse(audio_file_preferences.getString("selectedaudiofile",null));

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
                mediaPlayer = MediaPlayer.create(PinLockScreen.this, R.raw.alarm);
                // A null URI sends all later alarm logic down the bundled-sound branches.
                audiofileuri = null;
            }

        }
        else {
            mediaPlayer = MediaPlayer.create(PinLockScreen.this, R.raw.alarm);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        attempts = 0;
        mPinLockView = (PinLockView)findViewById(R.id.pin_lock_view);
        indicatorDots =(IndicatorDots)findViewById(R.id.indicatorDots3);

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the listener is attached again each time the screen comes back
        // to the front.
        showLock();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After release this player cannot be used again, so nothing may touch mediaPlayer once
        // the screen is destroyed.
        mediaPlayer.release();
    }
    @Override
    public void onBackPressed() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        super.onBackPressed();
        finishAffinity();
    }
    private void showLock(){
        mPinLockView.attachIndicatorDots(indicatorDots);
        mPinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                if (pin.equals(saved_pin)) {

                    // Both branches do the same thing: a playing alarm is stopped and the counter
                    // reset. If nothing is playing, the counter is left alone, but finish follows
                    // at once.
                    if (mediaPlayer.isPlaying() == true && audiofileuri != null) {
                        attempts = 0;
                        mediaPlayer.stop();
                    } else if (mediaPlayer.isPlaying() == true && audiofileuri == null) {
                        attempts = 0;
                        mediaPlayer.stop();
                    }
                    mPinLockView.resetPinLockView();
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "wrong code!", Toast.LENGTH_SHORT).show();
                    mPinLockView.resetPinLockView();
                    // Wrong entries still add to the count while the alarm is playing; the
                    // branches below only act when it is silent.
                    attempts++;
                    // The custom track must be prepared before each start, because it was either
                    // never prepared or was stopped at completion. With a limit of 0, attempts >=
                    // 0 is always true, so the first wrong PIN plays it. With a limit of 3, the
                    // third wrong PIN plays it and the counter returns to 0.
                    if (mediaPlayer.isPlaying() == false && audiofileuri != null) {
                        if (attempts >= userattempts) {
                            try {
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                                attempts = 0;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (mediaPlayer.isPlaying() == false && audiofileuri == null) {
                        // Bundled sound: with a limit of 2, the second wrong PIN starts it. A
                        // limit of 0 is handled by the next branch, which plays on the first wrong
                        // PIN.
                        if (attempts >= userattempts && userattempts!=0) {
                            mediaPlayer.start();
                            attempts =0;
                        } else if(attempts == 1 && userattempts == 0) {
                            mediaPlayer.start();
                            attempts = 0;
                        }
                    }
                }
            }

            @Override
            public void onEmpty() {

            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {

            }
        });
    }
}
