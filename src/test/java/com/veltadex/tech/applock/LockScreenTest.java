/*
 * Tests the pattern and PIN lock screens shown at start, with both a pattern and a PIN stored
 * before each test. A wrong entry starts the alarm once the stored attempts threshold is reached,
 * or at once when no threshold is stored. The right entry stops the alarm and finishes the screen.
 * Each screen's player is read by reflection from its mediaPlayer field, and strictLockScreen
 * makes that player's shadow throw on calls made in the wrong state. Some tests loop over both
 * screen classes so the same checks cover each one.
 */
package com.veltadex.tech.applock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.andrognito.patternlockview.PatternLockView;
import com.veltadex.tech.applock.Activities.PatternLockScreen;
import com.veltadex.tech.applock.Activities.PinLockScreen;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Unlocking at start with the pattern or the PIN, and the wrong-entry alarm. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private static final String CHOSEN = "content://media/external/audio/media/7";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void storeCredentialsAndAlarm() {
        // Robolectric plays nothing: it is told that every sound lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The entries below are compared against this pattern and PIN.
        prefs("Lock_Preferences").edit().putString("Lock_pattern", "0125").commit();
        prefs("pincode_preferences").edit().putString("pincode", "1234").commit();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Stores how many wrong entries it takes to sound the alarm.
     */
    private void setThreshold(int attempts) {
        prefs("Patternattempts").edit().putInt("passwordattempts", attempts).commit();
    }

    /**
     * Reads the screen's mediaPlayer field by reflection so the tests can check and configure it.
     */
    private static MediaPlayer alarm(Activity activity) {
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    private static boolean alarmPlaying(Activity activity) {
        return alarm(activity).isPlaying();
    }

    /** A wrong pattern or a wrong PIN, whichever the screen asks for. */
    private static void enterWrong(Activity activity) {
        // "0367" differs from the stored "0125", and "9999" differs from the stored "1234".
        if (activity instanceof PatternLockScreen) draw(activity, "0367");
        else Pads.press(activity.findViewById(R.id.pin_lock_view), "9999");
    }

    /** Each lock screen with its alarm set to throw on a call in the wrong state, as on a device. */
    private static Activity strictLockScreen(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(alarm(activity)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        return activity;
    }

    private static void draw(Activity activity, String dots) {
        Pads.draw((PatternLockView) activity.findViewById(R.id.pattern_lock_view), dots);
    }

    @Test
    public void rightPatternClosesLock() {
        Activity activity = Robolectric.buildActivity(PatternLockScreen.class).setup().get();
        draw(activity, "0125");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPatternsSoundAlarmAtThreshold() {
        setThreshold(2);
        // the screen going away and coming back must not count a draw twice
        Activity activity = Robolectric.buildActivity(PatternLockScreen.class).setup().pause().resume().get();
        PatternLockView pad = activity.findViewById(R.id.pattern_lock_view);
        draw(activity, "0367");
        // A wrong drawing puts the view into WRONG mode, read from its private viewMode field.
        assertEquals(PatternLockView.PatternViewMode.WRONG, ReflectionHelpers.getField(pad, "viewMode"));
        // One miss is below the threshold of two.
        assertFalse(alarmPlaying(activity));
        draw(activity, "0367");
        assertTrue(alarmPlaying(activity));
        assertFalse(activity.isFinishing());
        // The right pattern stops the alarm and closes the screen.
        draw(activity, "0125");
        assertFalse(alarmPlaying(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unsetThresholdSoundsAlarmOnFirstWrongPattern() {
        // No threshold is stored, so one miss is enough to start the alarm.
        Activity activity = Robolectric.buildActivity(PatternLockScreen.class).setup().get();
        draw(activity, "0367");
        assertTrue(alarmPlaying(activity));
    }

    @Test
    public void backOnLockScreensGoesHomeAndSilencesAlarm() {
        for (Class<? extends Activity> screen : Arrays.asList(PatternLockScreen.class, PinLockScreen.class)) {
            // Kept as a controller so the screen can be driven all the way to destroy.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            Activity activity = controller.get();
            MediaPlayer alarm = alarm(activity);
            // Starts the alarm, since no threshold is set.
            enterWrong(activity);
            activity.onBackPressed();
            Intent home = shadowOf(activity).getNextStartedActivity();
            assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
            assertTrue(activity.isFinishing());
            // After destroy, the player is in the END state, the state that release leaves it in.
            controller.pause().stop().destroy();
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarm).getState());
        }
    }

    @Test
    public void chosenAlarmSoundsAgainAfterPlayingToItsEnd() {
        prefs("audio_file").edit().putString("selectedaudiofile", CHOSEN).commit();
        for (Class<? extends Activity> screen : Arrays.asList(PatternLockScreen.class, PinLockScreen.class)) {
            Activity activity = strictLockScreen(screen);
            enterWrong(activity);
            assertTrue(alarmPlaying(activity));
            // Two seconds outlast the one-second sound, so its completion runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // the host keeps a stopped player's place; a device prepares it from the start
            shadowOf(alarm(activity)).setCurrentPosition(0);
            assertFalse(alarmPlaying(activity));
            enterWrong(activity);
            assertTrue(alarmPlaying(activity));
        }
    }

    @Test
    public void unreadableChosenAlarmFallsBackToBundledOne() {
        prefs("audio_file").edit().putString("selectedaudiofile", CHOSEN).commit();
        // Makes setting the chosen Uri as a data source throw an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(CHOSEN)), new IOException("file gone"));
        for (Class<? extends Activity> screen : Arrays.asList(PatternLockScreen.class, PinLockScreen.class)) {
            Activity activity = strictLockScreen(screen);
            enterWrong(activity);
            // The alarm still plays, using the bundled sound.
            assertTrue(alarmPlaying(activity));
        }
    }

    @Test
    public void rightPinClosesLock() {
        Activity activity = Robolectric.buildActivity(PinLockScreen.class).setup().get();
        Pads.press(activity.findViewById(R.id.pin_lock_view), "1234");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPinsToastAndSoundChosenAlarmAtThreshold() {
        setThreshold(2);
        prefs("audio_file").edit().putString("selectedaudiofile", CHOSEN).commit();
        Activity activity = Robolectric.buildActivity(PinLockScreen.class).setup().get();
        Pads.press(activity.findViewById(R.id.pin_lock_view), "9999");
        // The first miss shows a toast but stays below the threshold of two.
        assertEquals("wrong code!", ShadowToast.getTextOfLatestToast());
        assertFalse(alarmPlaying(activity));
        Pads.press(activity.findViewById(R.id.pin_lock_view), "9999");
        // The second miss reaches the threshold and plays the chosen sound.
        assertTrue(alarmPlaying(activity));
        Pads.press(activity.findViewById(R.id.pin_lock_view), "1234");
        // The right PIN silences the alarm and closes the screen.
        assertFalse(alarmPlaying(activity));
        assertTrue(activity.isFinishing());
    }
}
