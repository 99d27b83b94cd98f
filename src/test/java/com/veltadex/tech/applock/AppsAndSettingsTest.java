/*
 * Drives the app-list, settings and theme screens under Robolectric: it seeds SharedPreferences
 * files and fake installed packages, builds a screen, and then reads back the files the screen
 * writes. Every helper uses the same application context, so prefs opens the same private files
 * the activities use. install registers packages with the shadow package manager, and appList has
 * to run after any install or preference seeding because the list is read while the activity is
 * set up. After dialog clicks and spinner selections the tests idle the main looper, because that
 * work is posted rather than run at once. Started activities and services are read from the shadow
 * queues, and each get call removes the entry it returns.
 */
package com.veltadex.tech.applock;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.veltadex.tech.applock.Activities.AppsActivity;
import com.veltadex.tech.applock.Activities.CreatePattern;
import com.veltadex.tech.applock.Activities.CreatePinCode;
import com.veltadex.tech.applock.Activities.SettingsActivity;
import com.veltadex.tech.applock.Activities.ThemeChange;
import com.veltadex.tech.applock.Services.AppCheckServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing apps to lock, the settings, and the theme. */
@RunWith(RobolectricTestRunner.class)
public class AppsAndSettingsTest {

    /**
     * The application Robolectric creates for each test. The activities built here share its
     * preferences and package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Seeding writes use commit, which returns only after the value is written, so a screen built
     * on the next line already sees it.
     */
    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Runs every task already queued on the paused main looper. Dialog button clicks and spinner
     * selections reach their listeners only through that queue.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers a package with a label and its own icon, and returns that icon. The icon is a
     * ColorDrawable seeded from the label's hash, so each package gets a separate instance that a
     * test can match with assertSame.
     */
    private Drawable install(String packageName, String label, boolean launchable) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        Drawable icon = new ColorDrawable(label.hashCode());
        packages.setApplicationIcon(packageName, icon);
        // Only launchable packages get a main activity with an ACTION_MAIN plus CATEGORY_LAUNCHER
        // filter, which is what a launcher query finds.
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            packages.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(main, filter);
        }
        return icon;
    }

    private RecyclerView appList() {
        // Makes AsyncTask work run inline on the calling thread, so loading the app list finishes
        // during setup. The override has to come before the activity is built, and the idle then
        // delivers whatever the task posts back.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Activity activity = Robolectric.buildActivity(AppsActivity.class).setup().get();
        idle();
        return activity.findViewById(R.id.recyclerview_applist);
    }

    /**
     * The row index is a child position. It matches the adapter position only while every row is
     * laid out without scrolling, as with the two rows in these tests.
     */
    private static Switch switchOf(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.switch1);
    }

    @Test
    public void appListShowsLaunchableAppsSortedAndSwitchesLockThem() throws Exception {
        install("org.example.zebra", "zebra", true);
        Drawable mapsIcon = install("org.example.maps", "Maps", true);
        // This package has no launcher activity, so it must stay out of the list, which is why two
        // rows are expected below.
        install("org.example.hidden", "A hidden service", false);
        // Pre-locks zebra so that its switch starts out checked.
        prefs("LockedApps").edit().putStringSet("appname", new HashSet<>(Collections.singleton("org.example.zebra"))).commit();
        RecyclerView list = appList();

        assertEquals(2, list.getChildCount());
        // Rows are expected in label order: Maps comes first even though it was installed second.
        assertEquals("Maps", ((TextView) list.getChildAt(0).findViewById(R.id.textView_appname)).getText().toString());
        // The row shows the very icon object registered for the package, not a copy.
        assertSame(mapsIcon, ((ImageView) list.getChildAt(0).findViewById(R.id.imageViewicon)).getDrawable());
        assertEquals("zebra", ((TextView) list.getChildAt(1).findViewById(R.id.textView_appname)).getText().toString());
        assertFalse(switchOf(list, 0).isChecked());
        assertTrue(switchOf(list, 1).isChecked());

        // Clicking locks Maps and unlocks zebra, so the stored set ends up holding Maps alone.
        switchOf(list, 0).performClick();
        switchOf(list, 1).performClick();
        assertEquals(Collections.singleton("org.example.maps"), prefs("LockedApps").getStringSet("appname", null));
        // Usage access is left at the host's default here, and with that default no prompt is
        // shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void lockingWithoutUsageAccessAsksForIt() {
        install("org.example.maps", "Maps", true);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Marks the usage-stats app op as ignored for this app's uid and package. This is the
        // state that makes locking ask for access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        RecyclerView list = appList();
        switchOf(list, 0).performClick();

        // The lock service starts at the click, before access has been granted.
        assertEquals(AppCheckServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button's handler reaches the activity through the main looper, so the idle
        // must come before the started activity is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Asking for usage access does not undo the lock that was just chosen.
        assertEquals(Collections.singleton("org.example.maps"), prefs("LockedApps").getStringSet("appname", null));
    }

    /**
     * Returns the class of the next started activity and takes it off the shadow queue, so
     * successive calls see successive starts.
     */
    private static String nextScreen(Application app) {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsFollowTheStoredCredential() {
        // With only a PIN stored, the PIN radio is checked and the button offers to change the
        // PIN.
        prefs("pincode_preferences").edit().putString("pincode", "1234").commit();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Button change = settings.findViewById(R.id.btn_changepattern);
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_btn_pin)).isChecked());
        assertEquals("Change Pin Code", change.getText().toString());
        change.performClick();
        assertEquals(CreatePinCode.class.getName(), nextScreen(app));

        // A pattern is now stored beside the PIN, and the rebuilt screen reports the pattern, so
        // the pattern takes precedence when both exist.
        prefs("Lock_Preferences").edit().putString("Lock_pattern", "0125").commit();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        change = settings.findViewById(R.id.btn_changepattern);
        assertEquals("Change Pattern", change.getText().toString());
        change.performClick();
        assertEquals(CreatePattern.class.getName(), nextScreen(app));
        // Clicking the PIN radio while a pattern is set opens PIN creation.
        settings.findViewById(R.id.radio_btn_pin).performClick();
        assertEquals(CreatePinCode.class.getName(), nextScreen(app));
        settings.findViewById(R.id.btn_changetheme).performClick();
        assertEquals(ThemeChange.class.getName(), nextScreen(app));
    }

    @Test
    public void attemptsSpinnerSavesAndDefaultClears() {
        // Kept as a controller so the same activity can be paused and resumed later.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        Spinner spinner = controller.get().findViewById(R.id.spinner_attempts);
        // Position 3 is saved as the integer 3. The idle delivers the selection to the spinner's
        // listener.
        spinner.setSelection(3);
        idle();
        assertEquals(3, prefs("Patternattempts").getInt("passwordattempts", 0));
        // After a pause and resume, the spinner shows the stored position again.
        controller.pause().resume();
        idle();
        assertEquals(3, spinner.getSelectedItemPosition());
        // Choosing position 0 leaves the attempts file with no entries at all, rather than storing
        // 0.
        spinner.setSelection(0);
        idle();
        assertTrue(prefs("Patternattempts").getAll().isEmpty());
    }

    @Test
    public void selectFileAsksPermissionThenStoresThePick() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Button select = settings.findViewById(R.id.btn_select_file);
        // Without the storage permission, the click requests it. Robolectric records that request
        // as a started activity with this action.
        select.performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(settings).getNextStartedActivity().getAction());
        // The denial is answered with a toast.
        settings.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("GET_ACCOUNTS Denied", ShadowToast.getTextOfLatestToast());

        // Once the permission is granted, the same click opens a chooser that wraps an ACTION_PICK
        // intent.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        select.performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // A cancelled pick leaves the audio_file preferences empty.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(prefs("audio_file").getAll().isEmpty());

        // Inserting a row into the host's media store yields a content Uri that carries a display
        // name.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "siren.mp3");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/");
        Uri song = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // the pick comes back to Settings made anew while the picker was open, before it resumes
        ActivityController<SettingsActivity> remade = Robolectric.buildActivity(SettingsActivity.class).create().start();
        remade.get().onActivityResult(1234, Activity.RESULT_OK, new Intent().setData(song));
        remade.resume();
        // The Uri is stored as its string. The display name goes into a separate file and appears
        // on the button after resume.
        assertEquals(song.toString(), prefs("audio_file").getString("selectedaudiofile", null));
        // the host's media store keeps the name unique, e.g. siren--1926668422.mp3
        String name = prefs("file_name").getString("filename", "");
        // Only the stem and the extension are checked. The name itself is passed as the failure
        // message.
        assertTrue(name, name.startsWith("siren") && name.endsWith(".mp3"));
        assertEquals(name, ((Button) remade.get().findViewById(R.id.btn_select_file)).getText().toString());
    }

    @Test
    public void tappingAThemeSavesItAndReturnsToSettings() {
        Activity activity = Robolectric.buildActivity(ThemeChange.class).setup().get();
        // The idle lets the theme grid bind its items.
        idle();
        RecyclerView grid = activity.findViewById(R.id.recyclerview_theme);
        assertEquals(6, grid.getAdapter().getItemCount());
        // Tapping the third item, index 2, checks its box and stores the themethree drawable id. A
        // toast follows, and then Settings is opened.
        grid.getChildAt(2).performClick();
        assertTrue(((CheckBox) grid.getChildAt(2).findViewById(R.id.checkBox_theme)).isChecked());
        assertEquals(R.drawable.themethree, prefs("themechange").getInt("theme", 0));
        assertEquals("Theme Changed", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
