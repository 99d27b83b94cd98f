/*
 * Tests the foreground lock service and the scheduled job that restarts it, using Robolectric's
 * usage stats to decide which package is in front. Each test seeds preferences, marks a package as
 * most recently used with bringToFront, and starts the service through a controller kept in a
 * field. It then polls with waitFor while the service's timer checks the front app and raises an
 * overlay on the main looper. overlay only reports a dialog that is still showing, so a dismissed
 * lock counts as none. The @After method destroys whatever service the field still holds, so no
 * timer outlives its test.
 */
package com.veltadex.tech.applock;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.veltadex.tech.applock.Activities.MainActivity;
import com.veltadex.tech.applock.Services.AppCheckServices;
import com.veltadex.tech.applock.Services.checkServiceRuning;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service that locks chosen apps, and the job that keeps it alive. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLockTest {

    /**
     * LOCKED is the only package placed in the locked set. OTHER is never locked.
     */
    private static final String LOCKED = "org.example.bank";
    private static final String OTHER = "org.example.maps";
    /**
     * A media-store style Uri stored as the chosen alarm. ShadowMediaPlayer answers for it through
     * the provider set in lockOneApp.
     */
    private static final String CHOSEN = "content://media/external/audio/media/7";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AppCheckServices> service;
    /**
     * Timestamp written by the most recent bringToFront. It starts at 1000 and each call adds
     * 1000, so the first call records 2000 and the next 3000, newer than every earlier entry.
     */
    private long lastUsed = 1000;

    @Before
    public void lockOneApp() {
        // Gives every data source media info with a 1000 ms length and no preparation delay, so
        // the player can prepare whatever sound the service picks.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        prefs("LockedApps").edit().putStringSet("appname", new HashSet<>(Collections.singleton(LOCKED))).commit();
    }

    /**
     * The field is null when a test has already destroyed the service itself, which keeps the
     * service from being destroyed twice.
     */
    @After
    public void stopService() {
        // The service's own onDestroy detaches the view its timer posts through.
        if (service != null) service.destroy();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Installs a package with no label, only an icon instance unique to that package, so
     * assertSame can match it.
     */
    private Drawable install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        Drawable icon = new ColorDrawable(packageName.hashCode());
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, icon);
        return icon;
    }

    /** Usage stats now say that this package was used last. */
    private void bringToFront(String packageName) {
        lastUsed += 1000;
        // The stats span from 0 to Long.MAX_VALUE, so the entry falls inside whatever time range
        // the service queries.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(lastUsed).build());
    }

    private AppCheckServices startService() {
        // Creates the service and then delivers a start with flags 0 and start id 1. The
        // controller goes into the field so teardown can destroy it.
        service = Robolectric.buildService(AppCheckServices.class).create().startCommand(0, 1);
        return service.get();
    }

    /** Lets the service's timer tick, a second apart, until the condition holds or three seconds pass. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 60 rounds of 50 ms, three seconds in all. Each round idles the main looper so
        // that anything the timer posted runs before the condition is read again.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is read once more after the loop, so a change made during the last idle
        // still counts.
        return condition.getAsBoolean();
    }

    private static Set<Thread> timerThreads() {
        // java.util.Timer names its threads Timer- followed by a number, so this returns every
        // such thread alive at that moment.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    private static Dialog overlay() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void lockedAppInFrontIsCoveredUntilRightPattern() throws Exception {
        // Seeds the pattern, theme and chosen sound before the service starts.
        prefs("Lock_Preferences").edit().putString("Lock_pattern", "0125").commit();
        prefs("themechange").edit().putInt("theme", R.drawable.themefour).commit();
        prefs("audio_file").edit().putString("selectedaudiofile", CHOSEN).commit();
        Drawable icon = install(LOCKED);
        bringToFront(LOCKED);
        AppCheckServices running = startService();
        // The service runs in the foreground under this notification title.
        assertEquals("AppLock is protecting your Apps",
                shadowOf(running).getLastForegroundNotification().extras.getString("android.title"));

        assertTrue(waitFor(() -> overlay() != null));
        Dialog dialog = overlay();
        PatternLockView pad = dialog.findViewById(R.id.pattern_lock_view);
        // The overlay shows the locked app's own icon instance and the stored theme drawable
        // behind the pattern view.
        assertSame(icon, ((ImageView) dialog.findViewById(R.id.imageView_appiconpattern)).getDrawable());
        assertEquals(R.drawable.themefour, shadowOf(((View) pad.getParent()).getBackground()).getCreatedFromResId());

        // Pressing back on the overlay sends the user to the home screen.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // The player is read from the service's mediaPlayer field so its shadow can be configured.
        MediaPlayer alarm = ReflectionHelpers.getField(running, "mediaPlayer");
        // a call in the wrong state throws, as on a device
        shadowOf(alarm).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // No attempts threshold is stored, so a single wrong pattern is expected to start the
        // alarm.
        Pads.draw(pad, "0367");
        assertTrue(alarm.isPlaying());
        // the chosen alarm plays to its end and sounds again on the next miss
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the host keeps a stopped player's place; a device prepares it from the start
        shadowOf(alarm).setCurrentPosition(0);
        assertFalse(alarm.isPlaying());
        Pads.draw(pad, "0367");
        assertTrue(alarm.isPlaying());
        // A wrong pattern leaves the overlay up. Only the stored pattern dismisses it and stops
        // the alarm.
        assertTrue(dialog.isShowing());
        Pads.draw(pad, "0125");
        assertFalse(alarm.isPlaying());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pinOverlayCountsWrongEntriesAndAnotherAppHidesIt() throws Exception {
        prefs("pincode_preferences").edit().putString("pincode", "1234").commit();
        // With a threshold of 2, the alarm waits for the second wrong entry.
        prefs("Patternattempts").edit().putInt("passwordattempts", 2).commit();
        // a chosen sound that can't be read leaves the bundled alarm
        prefs("audio_file").edit().putString("selectedaudiofile", CHOSEN).commit();
        // Makes setting the chosen Uri as a data source throw an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(CHOSEN)), new IOException("file gone"));
        bringToFront(LOCKED);
        AppCheckServices running = startService();
        MediaPlayer alarm = ReflectionHelpers.getField(running, "mediaPlayer");
        shadowOf(alarm).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        assertTrue(waitFor(() -> overlay() != null));
        Dialog first = overlay();
        View keypad = first.findViewById(R.id.pin_lock_view);
        Pads.press(keypad, "9999");
        // After one wrong PIN the keys turn the wrong-entry colour, checked here on the key
        // labelled 1. One miss is still below the threshold.
        assertEquals(app.getResources().getColor(R.color.patternwroncolor), ((TextView) Pads.find(keypad, "1")).getCurrentTextColor());
        assertFalse(alarm.isPlaying());
        Pads.press(keypad, "9999");
        // The second miss reaches the threshold, and the fallback sound plays.
        assertTrue(alarm.isPlaying());
        Pads.press(keypad, "1234");
        assertFalse(alarm.isPlaying());
        assertFalse(first.isShowing());

        // the app locks again once another has been in front, and the alarm sounds again
        bringToFront(OTHER);
        // This condition never holds, so the call waits the full three seconds while the timer
        // sees OTHER in front.
        waitFor(() -> false);
        bringToFront(LOCKED);
        // A new dialog, not the dismissed one, shows that the lock was raised again.
        assertTrue(waitFor(() -> overlay() != null && overlay() != first));
        Dialog second = overlay();
        // Eight nines make two wrong four-digit entries, enough to reach the threshold of two
        // again.
        Pads.press(second.findViewById(R.id.pin_lock_view), "99999999");
        assertTrue(alarm.isPlaying());
        bringToFront(OTHER);
        // Another app coming to the front hides the overlay without unlocking.
        assertTrue(waitFor(() -> !second.isShowing()));
    }

    @Test
    public void appNotInTheSetNeverLocksAndTimersEndWithTheService() throws Exception {
        prefs("Lock_Preferences").edit().putString("Lock_pattern", "0125").commit();
        bringToFront(OTHER);
        // Snapshot taken before the start, so Timer threads left over from elsewhere are not
        // charged to this service.
        Set<Thread> before = timerThreads();
        startService();
        // A second start command, with start id 2, is delivered as well, and its timers must also
        // end with destroy.
        service.startCommand(0, 2);
        // Runs the full three seconds and must come back false, because OTHER is not in the locked
        // set.
        assertFalse(waitFor(() -> overlay() != null));
        service.destroy();
        // Cleared so that the @After method does not destroy the service again.
        service = null;
        // Timer threads can take a moment to exit, which is why this polls instead of checking
        // once.
        assertTrue(waitFor(() -> before.containsAll(timerThreads())));
    }

    @Test
    public void restartSchedulesJobThatStartsServiceOnlyWhenStopped() throws Exception {
        // Stopping and then restarting MainActivity schedules the periodic check job.
        Robolectric.buildActivity(MainActivity.class).setup().stop().restart();
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(2);
        assertEquals(checkServiceRuning.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());

        checkServiceRuning check = Robolectric.buildService(checkServiceRuning.class).create().get();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, AppCheckServices.class);
        // Lists AppCheckServices as running, the case in which the job must not start it again.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        // the job stays open, holding its wakelock, until the check is done
        assertTrue(check.onStartJob(null));
        assertTrue(waitFor(() -> shadowOf(check).getIsJobFinished()));
        // With the service already running, the job starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        check.onStartJob(null);
        // peek leaves the entry on the queue, so the get on the next line still finds it.
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedService() != null));
        assertEquals(AppCheckServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
