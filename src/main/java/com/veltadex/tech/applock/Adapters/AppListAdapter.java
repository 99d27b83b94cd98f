/*
 * Shows installed apps as cards, each with a switch that marks the app as locked. The locked
 * package names are loaded once from the "LockedApps" preferences when the adapter is built and
 * kept in memory. On every toggle the whole set is written back under the "appname" key. Turning a
 * switch on first checks usage-stats access through AppOpsManager. If access is missing, it shows
 * a dialog that opens the usage-access settings screen and starts AppCheckServices. The view
 * holder caches each card's name, icon and switch views.
 */
package com.veltadex.tech.applock.Adapters;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.veltadex.tech.applock.Models.AppInfo;
import com.veltadex.tech.applock.R;
import com.veltadex.tech.applock.Services.AppCheckServices;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.mViewhoder>  {
    ArrayList<AppInfo> datalist;
    Context ctx;
    /**
     * In-memory set of locked package names, shared by binding and every click handler. It starts
     * as an empty HashSet so the code below works when nothing was ever saved.
     */
    Set<String> Lockedappslist;

    public AppListAdapter(ArrayList<AppInfo> datalist, Context ctx) {
        this.datalist = datalist;
        this.ctx = ctx;
        Lockedappslist = new HashSet<>();
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("LockedApps",Context.MODE_PRIVATE);
        // The stored set replaces the empty one only when a set exists under "appname"; otherwise
        // the set stays empty.
        if (sharedPreferences.getStringSet("appname",null)!=null)
        Lockedappslist = sharedPreferences.getStringSet("appname",null);
    }

    @Override

    @NonNull
    public mViewhoder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.card,parent,false);
        return new mViewhoder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final mViewhoder holder, int position) {
          final AppInfo data = datalist.get(position);
          holder.app_name.setText(data.getApp_Name());
          holder.icon.setImageDrawable(data.getApp_Icon());

        // The checked state is set on every bind because a recycled holder still shows the switch
        // state of the row it held before.
        if (Lockedappslist != null && Lockedappslist.contains(data.getPackage_Name())) {
            holder.appSwitch.setChecked(true);
        } else {
            holder.appSwitch.setChecked(false);
        }
        // A new listener is attached on each bind, replacing the recycled row's listener, so each
        // click acts on this position's AppInfo.
        holder.appSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the click listener runs, the switch has already flipped, so isChecked()
                // gives the new state.
                if(holder.appSwitch.isChecked()) {
                    // The permission dialog does not block: the app is added and saved right away,
                    // whether or not access is later granted. The service is started only on this
                    // path, when access was missing.
                    if(!isUsageAccessGranted()){
                        getUsageAccess();
                        ctx.startService(new Intent(ctx, AppCheckServices.class));
                    }
                    Lockedappslist.add(data.getPackage_Name());
                    SharedPreferences.Editor edit = ctx.getSharedPreferences("LockedApps",Context.MODE_PRIVATE).edit();
                    // clear() wipes every key in "LockedApps" before the full set is written, so
                    // the stored value always mirrors the in-memory set.
                    edit.clear();
                    edit.putStringSet("appname", Lockedappslist);
                    edit.apply();


                }
                // The switch is not changed by the branch above, so exactly one of the two
                // branches runs per click.
                if(!holder.appSwitch.isChecked()){
                    Lockedappslist.remove(data.getPackage_Name());
                    SharedPreferences.Editor edit = ctx.getSharedPreferences("LockedApps",Context.MODE_PRIVATE).edit();
                    edit.clear();
                    edit.putStringSet("appname", Lockedappslist);
                    edit.apply();
                }
            }
        });

    }




    @Override
    public int getItemCount() {
        return datalist.size();
    }

    /**
     * Returns false if the app's own package lookup throws NameNotFoundException. On KitKat and
     * earlier, mode keeps 0, which is the value of MODE_ALLOWED, so the method returns true there.
     */
    private boolean isUsageAccessGranted() {
        try {
            PackageManager packageManager = ctx.getPackageManager();
            packageManager.getApplicationInfo(ctx.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
            int mode = 0;
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
                mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), ctx.getPackageName());
            }
            return (mode == AppOpsManager.MODE_ALLOWED);

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Does nothing below Lollipop, the level where the usage-access settings action exists. The
     * dialog cannot be cancelled, so only the OK button closes it.
     */
    private void getUsageAccess() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            AlertDialog alert = new AlertDialog.Builder(ctx)
                    .setTitle("Usage Permission")
                    .setMessage("App needs usage permission to run on your device!")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not
                            // an Activity context.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ctx.startActivity(intent);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).create();
            alert.setCancelable(false);
            alert.show();
        }
    }
    /**
     * Looks up the three child views once per inflated card, so binding does not repeat
     * findViewById.
     */
    public static class mViewhoder extends RecyclerView.ViewHolder
    {
        TextView app_name;
        ImageView icon;
        Switch appSwitch;
        public mViewhoder(View view) {
            super(view);
            app_name = view.findViewById(R.id.textView_appname);
            icon = view.findViewById(R.id.imageViewicon);
            appSwitch = view.findViewById(R.id.switch1);


        }
    }
}
