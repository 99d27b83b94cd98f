/*
 * Shows the bundled theme images in a grid whose column count follows the screen width. onCreate
 * sets up the title bar and a RecyclerView with a GridLayoutManager, then builds
 * ChangeThemeAdapter over an empty list. availableThemes fills that list with six drawable
 * resource ids, in display order, and tells the adapter to refresh.
 */
package com.veltadex.tech.applock.Activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.veltadex.tech.applock.Adapters.ChangeThemeAdapter;
import com.veltadex.tech.applock.R;

import java.util.ArrayList;

public class ThemeChange extends AppCompatActivity {

    ArrayList<Integer> themeList;
    RecyclerView mrecyclerView;
    GridLayoutManager layoutManager;
    RecyclerView.Adapter madapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_change);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.title_bars);

        // set the title to the title bar
        TextView mtitle = (TextView)findViewById(getResources().getIdentifier("tv_titlebar", "id", getPackageName()  ));
        mtitle.setText("Theme");

        mrecyclerView = (RecyclerView)findViewById(R.id.recyclerview_theme);
        // The number of Columns
        int mNoOfColumns = calculateNoOfColumns(getApplicationContext());
        layoutManager = new GridLayoutManager(this,mNoOfColumns);
        mrecyclerView.setLayoutManager(layoutManager);
        // Tells the RecyclerView that its own size does not change when the adapter's content
        // changes.
        mrecyclerView.setHasFixedSize(true);
        themeList = new ArrayList<>();

        madapter = new ChangeThemeAdapter(themeList,this);
        mrecyclerView.setAdapter(madapter);
        // Runs after setAdapter, so the adapter already exists when it is notified.
        availableThemes();


    }
    public void availableThemes (){

        themeList.add(R.drawable.themeone);
        themeList.add(R.drawable.themesecond);
        themeList.add(R.drawable.themethree);
        themeList.add(R.drawable.themefour);
        themeList.add(R.drawable.themefive);
        themeList.add(R.drawable.themesix);


        // The list was empty when the adapter was built, so the adapter is told to refresh once
        // all six ids are added.
        madapter.notifyDataSetChanged();
    }
    public int calculateNoOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Converts the width from pixels to dp; for example, 1080 px at density 3 gives 360 dp.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        int scalingFactor = 140; // You can vary the value held by the scalingFactor
        // variable. The smaller it is the more no. of columns you can display.

        int columnCount = (int) (dpWidth / scalingFactor);

        return columnCount;
    }
}
