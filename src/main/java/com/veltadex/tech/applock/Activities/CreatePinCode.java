/*
 * Lets the user enter a PIN, confirm it with a second entry, and make it the active lock method.
 * The first listener stores the entered PIN, resets the pad and hands over to confirmPinCode,
 * which installs its own listener through setPinLockListener. A matching second entry sets the
 * lock mode to "pin", empties the pattern file, saves the PIN, starts AppCheckServices and
 * finishes. The steps mirror CreatePattern with the PIN and pattern files swapped.
 */
package com.veltadex.tech.applock.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.veltadex.tech.applock.R;
import com.veltadex.tech.applock.Services.AppCheckServices;

public class CreatePinCode extends AppCompatActivity {


    private PinLockView mpinLockView;
    private IndicatorDots indicatorDots;
    private TextView textView_pin;
    /**
     * First entered PIN, which the confirming entry must equal.
     */
    private String saved_pin;
    private String new_pin;
    private SharedPreferences pincode_preferences;
    private SharedPreferences pattern_preferences;
    private SharedPreferences Lockmode_preferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_pin_code);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.title_bars);

        TextView abTitle = (TextView) findViewById(getResources().getIdentifier("tv_titlebar", "id", getPackageName()));
        abTitle.setText("Create PinCode");

        mpinLockView = (PinLockView) findViewById(R.id.createpin_lock_view);
        indicatorDots = (IndicatorDots) findViewById(R.id.indicatorDots_createpin);
        mpinLockView.attachIndicatorDots(indicatorDots);
        textView_pin = (TextView)findViewById(R.id.textView_pincode_screen);
        mpinLockView.attachIndicatorDots(indicatorDots);

        // The same file names as CreatePattern and MainActivity, so the lock screens and the home
        // screen read what is saved here.
        pincode_preferences = getSharedPreferences("pincode_preferences",MODE_PRIVATE);
        Lockmode_preferences = getSharedPreferences("Lockmode_preferences",MODE_PRIVATE);
        pattern_preferences = getSharedPreferences("Lock_Preferences",MODE_PRIVATE);

        // Both branches install the same first-entry behaviour, through newPinCode or
        // changePincode.
        if(pincode_preferences==null){
            newPinCode();
        }else{
            changePincode();
        }


    }

    /**
     * On a completed entry the PIN is kept in saved_pin, the pad is cleared for the second entry,
     * and confirmPinCode installs the checking listener.
     */
    private void newPinCode(){
        mpinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                saved_pin = pin;

                if (saved_pin != null){
                    textView_pin.setText("Re Enter To Confirm!");
                    mpinLockView.resetPinLockView();
                    confirmPinCode();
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

    private void confirmPinCode(){
        mpinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onComplete(String pin) {

                new_pin = pin;
                // On a mismatch only a toast is shown and the confirm listener stays in place, so
                // the user can try again.
                if (new_pin.equals(saved_pin)) {

                    // The mode is set to "pin", the pattern file is emptied, and then the PIN is
                    // stored, so only one lock secret stays saved.
                    SharedPreferences.Editor lockmode_editor = Lockmode_preferences.edit();
                    lockmode_editor.clear();
                    lockmode_editor.putString("lockmode","pin");
                    lockmode_editor.apply();

                    SharedPreferences.Editor pattern_editor = pattern_preferences.edit();
                    pattern_editor.clear();
                    pattern_editor.apply();

                    SharedPreferences.Editor pincode_editor = pincode_preferences.edit();
                    pincode_editor.clear();
                    pincode_editor.putString("pincode", pin);
                    pincode_editor.apply();

                    // The checking service is started once a PIN lock exists.
                    startService(new Intent(CreatePinCode.this, AppCheckServices.class));

                    finish();

                } else {
                    Toast.makeText(getApplicationContext(), "Pin not matched!", Toast.LENGTH_LONG).show();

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

    /**
     * Follows the same steps as newPinCode: store the entry, reset the pad, and move to
     * confirmPinCode.
     */
    private void changePincode(){

        mpinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                saved_pin = pin;

                if (saved_pin != null){
                    textView_pin.setText("Re Enter To Confirm!");
                    mpinLockView.resetPinLockView();
                    confirmPinCode();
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
