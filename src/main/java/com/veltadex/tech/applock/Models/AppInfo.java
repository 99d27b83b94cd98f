/*
 * Holds one installed app's label, package name and icon. AppListAdapter shows the label and icon,
 * and uses the package name as the entry it adds to or removes from the saved set of locked apps.
 */
package com.veltadex.tech.applock.Models;

import android.graphics.drawable.Drawable;

public class AppInfo{


    private String App_Name;
    /**
     * Compared by string equality against the saved locked set, so it must match the stored
     * package name exactly.
     */
    private String Package_Name;
    private Drawable App_Icon;

    public AppInfo(String App_Name,String Package_Name, Drawable app_Icon) {
        this.App_Name = App_Name;
        this.Package_Name = Package_Name;

        this.App_Icon = app_Icon;
    }


    public String getPackage_Name() {
        return Package_Name;
    }

    public void setPackage_Name(String package_Name) {
        Package_Name = package_Name;
    }

    public String getApp_Name() {
        return App_Name;
    }

    public void setApp_Name(String app_Name) {
        App_Name = app_Name;
    }

    public Drawable getApp_Icon() {
        return App_Icon;
    }

    public void setApp_Icon(Drawable app_Icon) {
        App_Icon = app_Icon;
    }


}
