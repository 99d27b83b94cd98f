/*
 * Lets the user choose the lock type, the number of wrong attempts before the alarm, the alarm
 * track and the theme, and stores each choice in shared preferences. onResume reads the saved
 * values back into the spinner, the file button label and the radio buttons. It also labels the
 * change button according to which of "Lock_Preferences" or "pincode_preferences" has entries.
 * Picking a track first passes a storage permission check; the system chooser then returns a media
 * URI to onActivityResult, which saves the URI and the file's name. AppCheckServices is started
 * again on each resume and after a numeric limit or a track is saved.
 */
package com.veltadex.tech.applock.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veltadex.tech.applock.R;
import com.veltadex.tech.applock.Services.AppCheckServices;

import java.io.File;

public class SettingsActivity extends AppCompatActivity {


    private Spinner dropdown;
    /**
     * The saved attempt limit read in onResume; it is 0 when no limit is stored.
     */
    private int Attempts;
    /**
     * pattern_attempt_preferences is assigned only in onResume, so the spinner listener depends on
     * onResume having run before a selection is made.
     */
    private SharedPreferences pattern_preferences,audio_file_preferences,pincode_preferences,pattern_attempt_preferences,filename_prefrences;
    private RadioButton btn_pattern,btn_pin;


    private Button button_change_pattern,button_select_file,Change_theme;
    private String FileName;
    private Uri audioFileUri;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Fetched here, as onActivityResult can run before onResume when the screen is made anew.
        audio_file_preferences = getSharedPreferences("audio_file",Context.MODE_PRIVATE);
        filename_prefrences = getSharedPreferences("file_name",Context.MODE_PRIVATE);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.title_bars);

        // set the title to the title bar
        TextView mtitle = (TextView)findViewById(getResources().getIdentifier("tv_titlebar", "id", getPackageName()  ));
        mtitle.setText("Settings");

        button_change_pattern = (Button)findViewById(R.id.btn_changepattern);
        button_select_file = (Button)findViewById(R.id.btn_select_file);
        Change_theme = (Button)findViewById(R.id.btn_changetheme);

        dropdown = (Spinner)findViewById(R.id.spinner_attempts);
        btn_pattern = (RadioButton)findViewById(R.id.radio_btn_pattern);
        btn_pin = (RadioButton)findViewById(R.id.radio_btn_pin);

        //For the drop down menu to determine how many attempts user has before audio alarm goes off
        String[] items = new String[]{"Default", "1", "2", "3","4"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
        dropdown.setAdapter(adapter);


        button_change_pattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The label set in onResume decides the editor. If neither preference file has
                // entries, the label stays as the layout set it, and a click opens neither editor
                // unless that label matches one of these two strings.
                if (button_change_pattern.getText().equals("Change Pattern"))
                {
                    startActivity(new Intent(getApplicationContext(),CreatePattern.class));
                }
                else if (button_change_pattern.getText().equals("Change Pin Code"))
                {
                    startActivity(new Intent(getApplicationContext(),CreatePinCode.class));
                }
            }
        });

        button_select_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The picker opens only when the permission is already granted; after a grant, the
                // user must tap again.
                if(checkPermissionREAD_EXTERNAL_STORAGE(SettingsActivity.this))
                {
                    setAudioFilePath();
                }
            }
        });

        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Clearing removes the key, so readers fall back to 0. PinLockScreen treats 0 as
                // sounding the alarm on the first wrong PIN.
                if (position == 0)
                {
                    //Remove all Shared preferences
                    SharedPreferences.Editor editor = pattern_attempt_preferences.edit();
                    editor.clear();
                    editor.apply();
                }
                else {
                    // Positions 1 to 4 hold the digit strings 1 to 4, so parsing these items
                    // cannot fail.
                    int selectedItem = Integer.parseInt(dropdown.getSelectedItem().toString());
                    SharedPreferences.Editor editor = pattern_attempt_preferences.edit();
                    // clear also drops any other keys in the file before the new limit is written.
                    editor.clear();
                    editor.putInt("passwordattempts", selectedItem);
                    editor.apply();

                    // To refresh Services when changing the settings
                    startService(new Intent(SettingsActivity.this, AppCheckServices.class));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        Change_theme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),ThemeChange.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These are fetched here rather than in onCreate. onResume runs before the user can
        // interact, so the listeners find them set.
        FileName = filename_prefrences.getString("filename",null);

        pattern_preferences = getSharedPreferences("Lock_Preferences",Context.MODE_PRIVATE);
        pincode_preferences = getSharedPreferences("pincode_preferences",Context.MODE_PRIVATE);

        pattern_attempt_preferences = getSharedPreferences("Patternattempts",Context.MODE_PRIVATE);
        Attempts = pattern_attempt_preferences.getInt("passwordattempts",0);
        // A stored 0 leaves the spinner at its current position.
        if (Attempts != 0)
        {
            dropdown.setSelection(Attempts);
        }
        if (FileName != null)
        {
            button_select_file.setText(FileName);
        }

        //If there is a saved setting preference for pattern password then make it checked
        if (pattern_preferences.getAll().size() != 0)
        {
            btn_pattern.setChecked(true);
            button_change_pattern.setText("Change Pattern");
        }
        else if (pincode_preferences.getAll().size() != 0)
        {
            btn_pin.setChecked(true);
            button_change_pattern.setText("Change Pin Code");
        }


        startService(new Intent(SettingsActivity.this, AppCheckServices.class));

    }

    private void setAudioFilePath(){
        // ACTION_PICK over external audio media is wrapped in a chooser, and onActivityResult
        // matches request code 1234.
        startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK,
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI),
                "Choose Audio Track"), 1234);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI is ignored.
        if (requestCode == 1234 && resultCode == RESULT_OK
                && data != null && data.getData() != null){
            audioFileUri = data.getData();

            // The path from the _data column is used only to show the file's name on the button;
            // the URI is what gets stored.
            File file = new File(getRealPathFromURI_API19(getApplicationContext(),audioFileUri));
            SharedPreferences.Editor editor = filename_prefrences.edit();
            // Each editor clears its file first, so only one file name and one audio URI are ever
            // kept.
            editor.clear();
            editor.putString("filename",file.getName());
            editor.apply();
            SharedPreferences.Editor editor2= audio_file_preferences.edit();
            editor2.clear();
            editor2.putString("selectedaudiofile",audioFileUri.toString());
            editor2.apply();
            startService(new Intent(SettingsActivity.this, AppCheckServices.class));
        }

    }
    public static String getRealPathFromURI_API19(Context context, Uri result){
        // Stays at this initial value if the query returns no cursor or no rows.
        String filePath = "";
        String[] column = { "_data" };

        Cursor cursor = context.getContentResolver().
                query(result, column, null, null, null);

        if (cursor != null) {
            // Throws IllegalArgumentException if the provider's result has no _data column.
            int columnIndex = cursor.getColumnIndexOrThrow("_data");

            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return filePath;
    }
    // This section of the code is used to request permission for External Storage r/w
    public boolean checkPermissionREAD_EXTERNAL_STORAGE( final Context context) {
        // Returns true below API 23 (M) or when the permission is granted. Otherwise it starts a
        // request and returns false, and the outcome later arrives in onRequestPermissionsResult.
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if(currentAPIVersion>= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // A rationale dialog is shown when the system says one is due, otherwise the
                // request is made directly; both paths use request code 123.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showDialog("External storage", context, Manifest.permission.READ_EXTERNAL_STORAGE);

                } else {
                    ActivityCompat
                            .requestPermissions(
                                    (Activity) context,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    123);
                }
                return false;
            } else {

                return true;
            }
        }
        else
        {
            return true;
        }
    }

    public void showDialog(final String msg, final Context context,final String permission) {
        // context must be an Activity because of the cast below. Tapping Yes repeats the request
        // with code 123, and dismissing the dialog makes no request.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setCancelable(true);
        alertBuilder.setTitle("Permission necessary");
        alertBuilder.setMessage(msg + " permission is necessary");
        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{permission},123);
            }
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 123:{
                // An empty grantResults array shows nothing. A grant does nothing further here, so
                // the user taps the file button again.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(SettingsActivity.this, "GET_ACCOUNTS Denied",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens the editor for whichever type the clicked radio button now selects; onResume later
     * rechecks the radio buttons from the saved preferences.
     */
    public void onRadioButtonClicked(View v) {
        // Is the button now checked?
        boolean checked = ((RadioButton) v).isChecked();

        // Check which radio button was clicked
        switch(v.getId()) {
            case R.id.radio_btn_pattern:
                if (checked)
                {
                    startActivity(new Intent(getApplicationContext(),CreatePattern.class));
                }
                break;
            case R.id.radio_btn_pin:
                if (checked)
                {
                    startActivity(new Intent(getApplicationContext(),CreatePinCode.class));
                }
                break;
        }
    }


}
