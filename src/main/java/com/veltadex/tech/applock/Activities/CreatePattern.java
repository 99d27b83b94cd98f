/*
 * Lets the user draw an unlock pattern, confirm it with a second draw, and make it the active lock
 * method. onCreate wires the title bar and three preference files, requests the
 * draw-over-other-apps permission on Android M and later, and installs a first-draw listener on
 * the pattern view. A draw of at least four dots is held in saved_pattern, and that listener then
 * removes itself while confirmPattern adds a second one. A matching second draw switches the lock
 * mode to "pattern", empties the PIN file, stores the pattern, starts AppCheckServices and
 * finishes.
 */
package com.veltadex.tech.applock.Activities;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.veltadex.tech.applock.R;
import com.veltadex.tech.applock.Services.AppCheckServices;

import java.util.List;

public class CreatePattern extends AppCompatActivity {

    PatternLockView mPatternLockView;
    private TextView textView_Pattern;
    /**
     * First drawn pattern as a PatternLockUtils string; it stays null until a draw of four or more
     * dots is accepted, and it gates the move to confirmation.
     */
    String saved_pattern;
    String new_pattern;
    /**
     * These file names are shared with the other screens: "Lock_Preferences" holds the pattern
     * under "Lock_pattern", "pincode_preferences" holds the PIN, and "Lockmode_preferences" holds
     * the current mode.
     */
    SharedPreferences pattern_preferences;
    SharedPreferences pincode_preferences;
    SharedPreferences Lockmode_preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_pattern);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.title_bars);

        TextView abTitle = (TextView) findViewById(getResources().getIdentifier("tv_titlebar", "id", getPackageName()));
        abTitle.setText("Create Pattern");

        mPatternLockView = (PatternLockView) findViewById(R.id.pattern_lock_view);
        textView_Pattern = (TextView) findViewById(R.id.textView_pattern_lock);
        Lockmode_preferences = getSharedPreferences("Lockmode_preferences",MODE_PRIVATE);
        pattern_preferences = getSharedPreferences("Lock_Preferences", MODE_PRIVATE);
        pincode_preferences = getSharedPreferences("pincode_preferences", MODE_PRIVATE);

        // The overlay permission is asked for from Android M upward, where it is needed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            checkPermissionOverlay();
        }

        // Both branches install the same first-draw behaviour, through newPattern or
        // changePattern.
        if(pattern_preferences==null){
            newPattern();
        }else {
            changePattern();
        }
    }

    @Override
    public void onBackPressed() {
        if (pattern_preferences != null){
            finishAffinity();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * The listener removes itself before confirmPattern adds the next one, so only the confirming
     * listener reacts to the second draw.
     */
    private void newPattern(){

        mPatternLockView.addPatternLockListener(new PatternLockViewListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {

            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {

                // A draw of fewer than four dots only shows a toast and leaves saved_pattern
                // unchanged.
                if (pattern.size()<4){
                    Toast.makeText(getApplicationContext(), "Please connect at least 4 dots!", Toast.LENGTH_SHORT).show();
                }else {
                    saved_pattern = PatternLockUtils.patternToString(mPatternLockView, pattern);
                }

                // saved_pattern becomes non-null only after an accepted draw, so the screen moves
                // to confirmation only at that point.
                if (saved_pattern != null){
                    textView_Pattern.setText("Re Draw Pattern To Confirm");
                    pattern.clear();
                    mPatternLockView.removePatternLockListener(this);
                    confirmPattern();
                }

            }

            @Override
            public void onCleared() {

            }
        });

    }

    /**
     * Compares each further draw with saved_pattern. On a mismatch it only shows a toast and keeps
     * listening, so the user can retry the confirmation without starting over.
     */
    private void confirmPattern(){
        mPatternLockView.addPatternLockListener(new PatternLockViewListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {

            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {

                new_pattern = PatternLockUtils.patternToString(mPatternLockView, pattern);

                if (new_pattern.equals(saved_pattern)) {


                    mPatternLockView.clearPattern();

                    // The mode is set to "pattern", the PIN file is emptied, and then the pattern
                    // is stored, so only one lock secret stays saved. apply() writes to disk
                    // asynchronously.
                    SharedPreferences.Editor lockmode_editor = Lockmode_preferences.edit();
                    lockmode_editor.clear();
                    lockmode_editor.putString("lockmode","pattern");
                    lockmode_editor.apply();

                    SharedPreferences.Editor pincode_editor = pincode_preferences.edit();
                    pincode_editor.clear();
                    pincode_editor.apply();

                    SharedPreferences.Editor editor = pattern_preferences.edit();
                    editor.clear();
                    editor.putString("Lock_pattern", new_pattern);
                    editor.apply();

                    // The checking service is started once a lock exists.
                    startService(new Intent(CreatePattern.this, AppCheckServices.class));

                    finish();

                } else {
                    Toast.makeText(getApplicationContext(), "Pattern not matched to your previous drawn pattern !", Toast.LENGTH_LONG).show();

                }


            }

            @Override
            public void onCleared() {

            }
        });
    }

    private void changePattern(){
        mPatternLockView.addPatternLockListener(new PatternLockViewListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {

            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                if (pattern.size()<4){
                    Toast.makeText(getApplicationContext(), "Please connect at least 4 dots!", Toast.LENGTH_SHORT).show();
                }else {
                    // Same dot-count rule as newPattern: only a draw of four or more dots is kept.
                    saved_pattern = PatternLockUtils.patternToString(mPatternLockView, pattern);
                }

                if (saved_pattern != null){
                    textView_Pattern.setText("Re Draw Pattern To Confirm");
                    pattern.clear();
                    mPatternLockView.removePatternLockListener(this);
                    confirmPattern();
                }
            }

            @Override
            public void onCleared() {

            }
        });
    }

    /**
     * Runs only while the app cannot draw over other apps. The dialog cannot be cancelled, so it
     * closes only through OK, which opens the system overlay-permission screen.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPermissionOverlay(){
        if(!Settings.canDrawOverlays(this)){
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Usage Permission")
                    .setMessage("App needs overlay permission to run on your device!")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The "package:" URI opens the settings screen directly on this app's
                            // entry.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }




}
