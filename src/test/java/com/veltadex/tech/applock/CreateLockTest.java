/*
 * Tests the pattern and PIN creation screens. An entry has to be given twice, and match, before it
 * is written. Saving wipes the other credential, records the lock mode, starts the lock service
 * and finishes the screen. The error paths check the toast that is shown and that nothing is
 * stored. createPattern grants the overlay permission first, because without it the pattern screen
 * opens a dialog at setup; a separate test covers that dialog.
 */
package com.veltadex.tech.applock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.andrognito.patternlockview.PatternLockView;
import com.veltadex.tech.applock.Activities.CreatePattern;
import com.veltadex.tech.applock.Activities.CreatePinCode;
import com.veltadex.tech.applock.Services.AppCheckServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a pattern or a PIN, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class CreateLockTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private Activity createPattern() {
        // Grants the overlay permission before setup, so no dialog covers the pattern view.
        ShadowSettings.setCanDrawOverlays(true);
        return Robolectric.buildActivity(CreatePattern.class).setup().get();
    }

    private static void draw(Activity activity, String dots) {
        Pads.draw((PatternLockView) activity.findViewById(R.id.pattern_lock_view), dots);
    }

    @Test
    public void patternDrawnTwiceIsSavedAndWipesPin() {
        // A stored PIN that saving a pattern has to clear.
        prefs("pincode_preferences").edit().putString("pincode", "1234").commit();
        Activity activity = createPattern();
        draw(activity, "0125");
        draw(activity, "0125");
        assertEquals("0125", prefs("Lock_Preferences").getString("Lock_pattern", null));
        assertEquals("pattern", prefs("Lockmode_preferences").getString("lockmode", null));
        // The whole PIN preferences file ends up empty, not just the pincode key.
        assertTrue(prefs("pincode_preferences").getAll().isEmpty());
        // Saving starts the lock service right away.
        assertEquals(AppCheckServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortOrMismatchedPatternSavesNothingUntilRightRedraw() {
        Activity activity = createPattern();
        // Three dots are rejected and do not count as the first drawing.
        draw(activity, "012");
        assertEquals("Please connect at least 4 dots!", ShadowToast.getTextOfLatestToast());
        draw(activity, "0125");
        // A valid first drawing followed by a different second one.
        draw(activity, "0367");
        assertEquals("Pattern not matched to your previous drawn pattern !", ShadowToast.getTextOfLatestToast());
        // After the mismatch nothing is saved and the screen stays open.
        assertNull(prefs("Lock_Preferences").getString("Lock_pattern", null));
        assertFalse(activity.isFinishing());
        // Drawing the first pattern once more completes creation, so the first drawing survives a
        // mismatch.
        draw(activity, "0125");
        assertEquals("0125", prefs("Lock_Preferences").getString("Lock_pattern", null));
    }

    @Test
    public void withoutOverlayPermissionDialogOpensOverlaySettings() {
        // Denies the overlay permission before setup, which makes the screen show the dialog.
        ShadowSettings.setCanDrawOverlays(false);
        Activity activity = Robolectric.buildActivity(CreatePattern.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button handler runs through the main looper, so the idle must come before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The settings page is opened for this app through a package: Uri.
        assertEquals(Uri.parse("package:" + app.getPackageName()), intent.getData());
    }

    @Test
    public void pinEnteredTwiceIsSavedAndWipesPattern() {
        // A stored pattern that saving a PIN has to clear.
        prefs("Lock_Preferences").edit().putString("Lock_pattern", "0125").commit();
        Activity activity = Robolectric.buildActivity(CreatePinCode.class).setup().get();
        Pads.press(activity.findViewById(R.id.createpin_lock_view), "1234");
        Pads.press(activity.findViewById(R.id.createpin_lock_view), "1234");
        assertEquals("1234", prefs("pincode_preferences").getString("pincode", null));
        assertEquals("pin", prefs("Lockmode_preferences").getString("lockmode", null));
        assertTrue(prefs("Lock_Preferences").getAll().isEmpty());
        assertEquals(AppCheckServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mismatchedPinSavesNothing() {
        Activity activity = Robolectric.buildActivity(CreatePinCode.class).setup().get();
        Pads.press(activity.findViewById(R.id.createpin_lock_view), "1234");
        // A second PIN that differs from the first.
        Pads.press(activity.findViewById(R.id.createpin_lock_view), "5678");
        assertEquals("Pin not matched!", ShadowToast.getTextOfLatestToast());
        assertNull(prefs("pincode_preferences").getString("pincode", null));
        assertFalse(activity.isFinishing());
    }
}
