/*
 * Builds an alphabetical list of launchable installed apps for the user to pick which ones to
 * lock. onCreate sets up the custom title bar, shows a progress bar, hides the list and binds an
 * AppListAdapter built from applist. appinfo then refills that same applist on a background
 * thread. onPostExecute hides the progress bar, shows the list and tells the adapter its data
 * changed.
 */
package com.veltadex.tech.applock.Activities;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltadex.tech.applock.Adapters.AppListAdapter;
import com.veltadex.tech.applock.Models.AppInfo;
import com.veltadex.tech.applock.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsActivity extends AppCompatActivity {

    PackageManager pm;
    RecyclerView mrecyclerView;
    ArrayList<AppInfo> applist;
    RecyclerView.Adapter madapter;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);


        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.title_bars);

        // The title TextView sits inside the custom action bar layout, so its id is looked up by
        // name at runtime.
        TextView abTitle = (TextView) findViewById(getResources().getIdentifier("tv_titlebar", "id", getPackageName()));
        abTitle.setText("Lock Apps");

        progressBar = (ProgressBar)findViewById(R.id.progressbar_main);
        progressBar.setVisibility(View.VISIBLE);

        pm = getPackageManager();
        mrecyclerView = (RecyclerView) findViewById(R.id.recyclerview_applist);
        // Hidden until the background load completes and onPostExecute reveals it.
        mrecyclerView.setVisibility(View.GONE);
        mrecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mrecyclerView.setHasFixedSize(true);
        applist = new ArrayList<>();
        madapter = new AppListAdapter(applist, this);
        mrecyclerView.setAdapter(madapter);
        appinfo(0);

    }

    /**
     * Querying the package manager and loading a label and icon for every installed app runs in
     * doInBackground, off the main thread; only the view updates run back on the main thread in
     * onPostExecute.
     */
    public void appinfo(int i){
        new AsyncTask<Integer, Void, Void>(){

            @Override
            protected Void doInBackground(Integer... integers) {

                final List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                // Emptied first so that calling appinfo again rebuilds the list instead of
                // appending duplicates.
                applist.clear();
                for(ApplicationInfo appInfo: apps){
                    // only apps that can be launched from the home screen
                    if(pm.getLaunchIntentForPackage(appInfo.packageName) != null){
                        Drawable appicon = pm.getApplicationIcon(appInfo);
                        String appname = pm.getApplicationLabel(appInfo).toString();
                        String pkgname = appInfo.packageName;
                        AppInfo app = new AppInfo(appname,pkgname,appicon);

                        // This app's own package passes the launcher check but is left out, so it
                        // never appears in its own lock list.
                        if (!appInfo.packageName.equals(getPackageName())) {
                            applist.add(app);
                        }

                        // The list is re-sorted after every qualifying app, so it ends up ordered
                        // by label ignoring case, e.g. "camera" before "Maps".
                        Collections.sort(applist,new Comparator<AppInfo>() {
                            @Override
                            public int compare(AppInfo appInfo, AppInfo appInfo2) {
                                return appInfo.getApp_Name().compareToIgnoreCase(appInfo2.getApp_Name());
                            }
                        });
                    }
                }
                return null;

            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressBar.setVisibility(View.GONE);
                mrecyclerView.setVisibility(View.VISIBLE);
                // Runs only after the background loop has finished filling applist.
                madapter.notifyDataSetChanged();
            }
        }.execute(i);
    }



}
