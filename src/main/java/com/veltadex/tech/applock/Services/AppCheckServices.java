/*
 * Watches which app is in the foreground and covers locked apps with a full-screen pattern or PIN
 * dialog, sounding an alarm after repeated wrong entries. onCreate adds a hidden overlay view
 * whose post() carries work onto the main thread. onStartCommand rereads the saved lock, attempt
 * limit and alarm sound, then starts a one-second timer. Each tick, RuningApp reads recent usage
 * stats, checks the newest package against the locked set kept in preferences, and shows or hides
 * the dialog. previous_foreground records the app a lock was opened for, so a lock opens once per
 * visit and closes when another app comes to the front.
 */
package com.veltadex.tech.applock.Services;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.veltadex.tech.applock.R;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * A started, sticky service; binding is not offered, as onBind returns null.
 */
public class AppCheckServices extends Service
{

    private Context context=null;
    private PackageManager pm;
    /**
     * Package names to lock, replaced on every tick by the set stored under "appname", and null
     * when nothing is stored.
     */
    private Set<String> apps;
    private SharedPreferences pattern_preferences;
    private SharedPreferences preferences;
    /**
     * Package the lock was last opened for; null means no lock is pending, which lets the next
     * tick that sees a locked app open one.
     */
    private String previous_foreground;
    /**
     * attempts counts wrong entries on the current dialog and resets when a dialog opens or the
     * alarm starts; userattempts is the stored count of misses that starts the alarm.
     */
    private int userattempts,attempts;
    private PatternLockView mPatternLockView;
    private WindowManager windowManager;
    /**
     * Hidden overlay view, used as a handle whose post() runs tick results on the main thread.
     */
    private ImageView imageView;
    /**
     * Set when the foreground notification starts and cleared in onDestroy, so
     * startServiceWithNotification does its work once per service life.
     */
    public static boolean isServiceRunning;
    static final int NOTIFICATION_ID = 543;
    private AdView patternAdView;
    private AdView pindAdView;
    private AdRequest madRequest;
    /**
     * Window type shared by the overlay view and both lock dialogs, chosen by API level in
     * onCreate.
     */
    private int CUSTOM_FLAG;
    /**
     * The lock dialog currently in use; each show call replaces the reference.
     */
    private Dialog dialog;
    /**
     * Newest package found by the last tick; the lock screens load its icon.
     */
    private String currentApp;
    private SharedPreferences pincode_preferences;
    /**
     * Credentials read in onStartCommand; when both are saved the pattern screen is used.
     */
    private String saved_pattern,saved_pin;
    private SharedPreferences pattern_attempt_preferences;
    private ImageView appicon;
    private PinLockView mPinLockView;
    private IndicatorDots indicatorDots;
    private MediaPlayer mediaPlayer;
    /**
     * Non-null only while a user-chosen file backs mediaPlayer; null marks the bundled alarm, and
     * the unlock listeners branch on it.
     */
    private Uri audiofileuri;
    private SharedPreferences audio_file_preferences;
    private SharedPreferences themePrefernce;
    /**
     * Background resource for the lock screens; 0 keeps the layout's own background.
     */
    private int themeid;
    private Timer timer;




    public AppCheckServices()
    {

    }

    /**
     * Runs once per service instance before any start command; it sets the window type and adds
     * the hidden view, leaving preferences and the player to onStartCommand.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
       context=getApplicationContext();


       // From Android O, overlay windows from apps must use TYPE_APPLICATION_OVERLAY; earlier
       // versions use TYPE_SYSTEM_ALERT.
       if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
       {

           CUSTOM_FLAG=WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
       }
       else
           {
           CUSTOM_FLAG=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
               }

        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        imageView = new ImageView(context);
        imageView.setVisibility(View.GONE);
        // FLAG_NOT_FOCUSABLE keeps the hidden view from taking key input away from the app beneath
        // it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                CUSTOM_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT

        );


        params.gravity = Gravity.TOP | Gravity.CENTER;
        params.x = context.getResources().getDisplayMetrics().widthPixels / 2;
        params.y = context.getResources().getDisplayMetrics().heightPixels /2 ;

        // Add the view to the window
        windowManager.addView(imageView, params);

        // Both start null, so the first tick that sees a locked app opens the lock.
        previous_foreground=null;
        currentApp=null;
        apps = new HashSet<String>();
        pm=getPackageManager();






    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (context==null)
        {
            context=getApplicationContext();
        }
        MobileAds.initialize(context,"ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        // From Android O a service started in the background must move to the foreground, which is
        // done here through a notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startServiceWithNotification();
        }
        // Every start command rereads these preferences, so a changed theme, lock or attempt limit
        // takes effect after the next start.
        themePrefernce=getSharedPreferences("themechange",MODE_PRIVATE);
        themeid=themePrefernce.getInt("theme",0);
        pattern_preferences=getSharedPreferences("Lock_Preferences",MODE_PRIVATE);
        audio_file_preferences=getSharedPreferences("audio_file",MODE_PRIVATE);
        pattern_attempt_preferences=getSharedPreferences("Patternattempts",MODE_PRIVATE);
        saved_pattern=pattern_preferences.getString("Lock_pattern",null);
        pincode_preferences=getSharedPreferences("pincode_preferences",MODE_PRIVATE);
        saved_pin=pincode_preferences.getString("pincode",null);
        // Defaults to 0, which both lock screens treat as starting the alarm on the first wrong
        // entry.
        userattempts =pattern_attempt_preferences.getInt("passwordattempts",0);
        String filepath = audio_file_preferences.getString("selectedaudiofile", null);
        // A player from an earlier start is released before being replaced, freeing its native
        // resources.
        if (mediaPlayer!=null)
        {
            mediaPlayer.release();
        }
        if (filepath != null)
        {
           mediaPlayer=new MediaPlayer();
            // The player is left unprepared here; the first alarm calls prepare() before start().
            audiofileuri = Uri.parse(audio_file_preferences.getString("selectedaudiofile", null));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Stopped at its end, so the next alarm can prepare it again.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    mp.stop();
                }
            });
            try
            {
                mediaPlayer.setDataSource(context,audiofileuri);
            } catch (IOException e)
            {
                e.printStackTrace();
                // An unreadable file leaves the bundled alarm.
                mediaPlayer.release();
                // MediaPlayer.create returns a prepared player, so the listeners can start it
                // without prepare(); the null URI routes them to the bundled branch.
                mediaPlayer=MediaPlayer.create(context, R.raw.alarm);
                audiofileuri=null;
            }

        }else
            {
                // No file chosen: the bundled alarm, already prepared by create.
                mediaPlayer=MediaPlayer.create(context, R.raw.alarm);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }



         // Each start command cancels the previous timer and starts a new one, so only one timer
         // runs at a time.
         startTimer();
         // START_STICKY asks the system to recreate the service after it is killed and call
         // onStartCommand again, which rebuilds the timer and player.
         return Service.START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Cleared so a new instance of the service sets up its foreground notification again.
        isServiceRunning=false;


        super.onDestroy();
        // Cancelling first stops further ticks from posting to the overlay view that is removed
        // below.
        if (timer!=null)
        {
            timer.cancel();
        }
        if (mediaPlayer!=null)
        {
            mediaPlayer.release();
        }
        if (imageView!=null)
        windowManager.removeView(imageView);
        // Any exception from dismissing is logged rather than thrown out of onDestroy.
        try {
            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }







    private void startTimer()
    {
        // Ticks run on the Timer's own background thread every 1000 ms, starting immediately. That
        // is why view work below is posted to imageView. Each start command replaces the timer.
        if (timer!=null)
        {
            timer.cancel();
        }
        timer=new Timer();
        timer.scheduleAtFixedRate(new TimerTask()
        {
            public void run()
            {
              RuningApp();
            }
        }, 0, 1000);
    }


    /**
     * Runs on the timer thread once per tick. It rereads the locked set, queries usage stats and
     * takes the package with the greatest last-used time as the foreground app; for example, A
     * used at 1000 and B at 1500 give currentApp B. Dialog work is posted to imageView so views
     * are touched only on the main thread.
     */
    public void RuningApp()
    {
        // Usage stats need Lollipop; on older versions each tick does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            preferences=getSharedPreferences("LockedApps",MODE_PRIVATE);
            apps=preferences.getStringSet("appname",null);
            long time = System.currentTimeMillis();
            UsageStatsManager mUsageStatsManager=(UsageStatsManager)getSystemService(Context.USAGE_STATS_SERVICE);
            // Daily buckets overlapping the last second are returned; a null or empty list leaves
            // the tick without effect.
            List<UsageStats> appList = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    time - 1000, time);
            if (appList != null && appList.size() > 0)
            {
                // Keyed by last-used time, so lastKey() is the newest package; entries with equal
                // times overwrite one another.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                for (UsageStats usageStats : appList)
                {
                    mySortedMap.put(usageStats.getLastTimeUsed(),
                            usageStats);
                }
                if (!mySortedMap.isEmpty())
                {
                    currentApp = mySortedMap.get(
                            mySortedMap.lastKey()).getPackageName();

                    if (apps!=null)
                    {
                        // A lock opens only when none is pending, so an app that stays in front is
                        // not locked again every second.
                        if (previous_foreground==null && apps.contains(currentApp) && imageView!=null  )
                        {
                            imageView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // With neither credential saved nothing is shown and
                                    // previous_foreground stays null.
                                    if (saved_pattern!=null)
                                    {

                                        previous_foreground=currentApp;
                                        showPatternLock();
                                    }else if(saved_pin!=null)
                                    {

                                        previous_foreground=currentApp;
                                        showPinLock();
                                    }



                                }
                            });
                        }else if(previous_foreground!=null && !previous_foreground.equals(currentApp) && imageView!=null)
                        {
                            // Another package came to the front after the lock opened: the pending
                            // state is cleared and the dialog closed, so returning to the locked
                            // app locks it again.
                            imageView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    previous_foreground=null;
                                    hideUnlockDialog();

                                }
                            });
                        }

                    }

                }
            }
        }}









    /**
     * Closes the lock dialog if it is showing; an exception while dismissing is logged and
     * dropped.
     */
    void hideUnlockDialog()
    {
        try {
            if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }




    /**
     * Builds a full-screen overlay dialog with the pattern view, the locked app's icon and a
     * banner ad, then checks each finished pattern against saved_pattern. A match silences the
     * alarm and dismisses the dialog; a miss counts toward userattempts and may start the alarm.
     * It must run on the main thread, which the post in RuningApp ensures.
     */
    private void showPatternLock()
    {
        if (context==null)
        {
            context=getApplicationContext();
        }

        // Wrong entries are counted afresh for each dialog.
        attempts=0;
        View popuview=LayoutInflater.from(context).inflate(R.layout.activity_pattern_lock_screen,null,false);
        if (themeid!=0)
        {
            popuview.setBackgroundResource(themeid);
        }

        mPatternLockView=(PatternLockView) popuview.findViewById(R.id.pattern_lock_view);
        appicon=(ImageView)popuview.findViewById(R.id.imageView_appiconpattern);
        try
        {
            // If the package is no longer installed, the icon keeps what the layout sets.
            appicon.setImageDrawable(pm.getApplicationIcon(currentApp));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        patternAdView=(AdView) popuview.findViewById(R.id.adView_patternlock);
        madRequest=new AdRequest.Builder().build();
        patternAdView.loadAd(madRequest);

        dialog=new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The overlay window type lets a dialog built on the application context show above
            // other apps.
            dialog.getWindow().setType(CUSTOM_FLAG);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.setContentView(popuview);
        dialog.show();
        dialog.setOnKeyListener(new Dialog.OnKeyListener()
        {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event)
            {
                // Back key sends the user to the home screen instead of closing the lock
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                {
                          Intent intent=new Intent(Intent.ACTION_MAIN);
                          intent.addCategory(Intent.CATEGORY_HOME);
                          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                          startActivity(intent);


                }
                // Returning true consumes every key, so no key, back included, closes the lock.
                return true;
            }
        });
        mPatternLockView.addPatternLockListener(new PatternLockViewListener()
        {
            @Override
            public void onStarted() {

            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {

            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern)
            {

                // The drawn pattern is turned into PatternLockUtils' string form before comparing
                // it with saved_pattern.
                if (PatternLockUtils.patternToString(mPatternLockView, pattern).equals(saved_pattern))
                {
                    // Correct pattern with a custom file: the player is stopped, so the miss
                    // branch must call prepare() before it plays again.
                    if (mediaPlayer.isPlaying()&& audiofileuri!=null)
                    {
                        attempts=0;
                        mediaPlayer.stop();
                    } else if(mediaPlayer.isPlaying()&& audiofileuri==null)
                    {
                        // The bundled player lives on for later locks and is started without
                        // prepare, so it is paused and rewound rather than stopped.
                        attempts=0;
                        mediaPlayer.pause();
                        mediaPlayer.seekTo(0);
                    }
                    mPatternLockView.clearPattern();
                    dialog.dismiss();
                } else
                    {
                    // Example with a custom file and userattempts 3: misses raise attempts to 1,
                    // 2, 3; the third prepares and starts the alarm and resets attempts to 0, so
                    // three more misses are needed for the next. While the alarm plays, misses
                    // still count but start nothing.
                    mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                    attempts++;
                    if (!mediaPlayer.isPlaying() && audiofileuri!=null)
                    {
                        if (attempts>=userattempts)
                        {
                            try {
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                                attempts=0;

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    } else if(!mediaPlayer.isPlaying() && audiofileuri==null)
                    {
                        // For the bundled alarm a limit of 0 is handled apart, as the first miss,
                        // since attempts>=0 would hold for any count.
                        if (attempts>=userattempts &&userattempts!=0)
                        {

                            mediaPlayer.start();
                            attempts=0;

                        } else if(attempts==1 && userattempts==0)
                        {
                            mediaPlayer.start();
                            attempts=0;
                        }
                    }
                    }



            }

            @Override
            public void onCleared() {

            }
        });

    }






    /**
     * Same flow as showPatternLock, with a PIN pad whose indicator dots follow the entry; each
     * finished PIN is compared with saved_pin.
     */
    private void showPinLock()
    {
        if (context==null)
        {
            context=getApplicationContext();
        }

        attempts=0;
        View popuview=LayoutInflater.from(context).inflate(R.layout.activity_pin_lock_screen,null,false);
        if (themeid!=0)
        {
            popuview.setBackgroundResource(themeid);
        }
        mPinLockView=(PinLockView)popuview.findViewById(R.id.pin_lock_view);
        indicatorDots=(IndicatorDots)popuview.findViewById(R.id.indicatorDots3);
        appicon=(ImageView)popuview.findViewById(R.id.imageView_appicon);
        try
        {
            appicon.setImageDrawable(pm.getApplicationIcon(currentApp));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        pindAdView=(AdView)popuview.findViewById(R.id.adView_pinlock_screen);
        madRequest=new AdRequest.Builder().build();
        pindAdView.loadAd(madRequest);
        mPinLockView.attachIndicatorDots(indicatorDots);
        dialog=new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setType(CUSTOM_FLAG);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setContentView(popuview);
        dialog.show();
        dialog.setOnKeyListener(new Dialog.OnKeyListener()
        {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
            {
                // Back key sends the user to the home screen instead of closing the lock
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                {
                    Intent intent=new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);



                }
                return true;
            }
        });


        mPinLockView.setPinLockListener(new PinLockListener()
        {
            @Override
            public void onComplete(String pin)
            {
                if (pin.equals(saved_pin))
                {
                    if (mediaPlayer.isPlaying()&& audiofileuri!=null)
                    {
                        attempts=0;

                        mediaPlayer.stop();
                    } else if(mediaPlayer.isPlaying()&& audiofileuri==null)
                    {

                        mediaPlayer.pause();
                        mediaPlayer.seekTo(0);
                    }


                    mPinLockView.resetPinLockView();
                    dialog.dismiss();

                } else
                {
                    // On a miss the pad's text takes the wrong-entry color and the pad clears for
                    // the next try.
                    mPinLockView.setTextColor(getResources().getColor(R.color.patternwroncolor));
                    mPinLockView.resetPinLockView();
                    attempts++;
                    // Same alarm rule as the pattern screen, including the handling of a limit of
                    // 0.
                    if (!mediaPlayer.isPlaying() && audiofileuri!=null)
                    {
                        if (attempts>=userattempts)
                        {
                            try {
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                                attempts=0;

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    } else if(!mediaPlayer.isPlaying() && audiofileuri==null)
                    {
                        if (attempts>=userattempts &&userattempts!=0)
                        {

                            mediaPlayer.start();
                            attempts=0;

                        } else if(attempts==1 && userattempts==0)
                        {
                            mediaPlayer.start();
                            attempts=0;
                        }
                    }

                }

            }

            @Override
            public void onEmpty()
            {

            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin)
            {

            }
        });






    }





    /**
     * Runs its body once while isServiceRunning is set: it creates a notification channel with
     * IMPORTANCE_NONE and moves the service to the foreground with an ongoing notification under
     * NOTIFICATION_ID.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startServiceWithNotification() {
        if (isServiceRunning) return;
        isServiceRunning = true;


        String NOTIFICATION_CHANNEL_ID="com.veltadex.tech.applock";
        String NOTIFICATION_CHANNEL_NAME="My Background Service";
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.createNotificationChannel(notificationChannel);

        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setOngoing(true).setContentTitle("AppLock is protecting your Apps").setPriority(NotificationCompat.PRIORITY_MAX).setCategory(Notification.CATEGORY_SERVICE).build());



    }







}
