/*
 * Robolectric tests of where MainActivity sends the user at launch. Each test may first store a
 * credential in shared preferences, then builds MainActivity and checks two things: the next
 * activity it started, and the next service started on the application. With nothing stored,
 * CreatePattern opens and no service starts; a stored pattern or PIN opens the matching lock
 * screen and starts AppCheckServices.
 */
package com.veltadex.tech.applock;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.veltadex.tech.applock.Activities.CreatePattern;
import com.veltadex.tech.applock.Activities.MainActivity;
import com.veltadex.tech.applock.Activities.PatternLockScreen;
import com.veltadex.tech.applock.Activities.PinLockScreen;
import com.veltadex.tech.applock.Services.AppCheckServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The start opens the screen that the stored credential asks for. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Service starts are recorded on the application's shadow, so the service checks read them
     * from here and not from the activity's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowActivity start() {
        // setup() takes the activity through create, start and resume, so any activity launched in
        // those callbacks is already queued when the test reads it.
        return shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void freshInstallOpensCreatePatternWithoutService() {
        ShadowActivity home = start();
        assertEquals(CreatePattern.class.getName(), className(home.getNextStartedActivity()));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void storedPatternOpensPatternLockAndStartsService() {
        // commit() writes at once, so the value is stored before start() builds the activity.
        // "0125" uses the dot-index form that PatternLockUtils.patternToString produces.
        app.getSharedPreferences("Lock_Preferences", Context.MODE_PRIVATE).edit().putString("Lock_pattern", "0125").commit();
        ShadowActivity home = start();
        assertEquals(PatternLockScreen.class.getName(), className(home.getNextStartedActivity()));
        assertEquals(AppCheckServices.class.getName(), className(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void storedPinOpensPinLockAndStartsService() {
        app.getSharedPreferences("pincode_preferences", Context.MODE_PRIVATE).edit().putString("pincode", "1234").commit();
        ShadowActivity home = start();
        assertEquals(PinLockScreen.class.getName(), className(home.getNextStartedActivity()));
        assertEquals(AppCheckServices.class.getName(), className(shadowOf(app).getNextStartedService()));
    }
}
