/*
 * Lists theme previews, where each item is a drawable resource id that is shown as the image.
 * Tapping an item reveals and checks its checkbox and stores that id under "theme" in the
 * "themechange" preferences. It then shows a toast and starts SettingsActivity with CLEAR_TOP.
 * Each view holder keeps one card's preview image and its checkbox, which starts hidden.
 */
package com.veltadex.tech.applock.Adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.veltadex.tech.applock.Activities.SettingsActivity;
import com.veltadex.tech.applock.R;

import java.util.ArrayList;

public class ChangeThemeAdapter extends RecyclerView.Adapter<ChangeThemeAdapter.mViewhoder> {
    /**
     * Each Integer is a drawable resource id. The same value is shown by setImageResource and
     * saved as the chosen theme.
     */
    ArrayList<Integer> datalist;
    Context ctx;
    private SharedPreferences themePrefernce;

    public ChangeThemeAdapter(ArrayList<Integer> datalist, Context ctx) {
        this.datalist = datalist;
        this.ctx = ctx;

    }

    @NonNull
    @Override
    public mViewhoder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.themeview, parent, false);

        return new mViewhoder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final mViewhoder holder, int position) {
        final int data = datalist.get(position);
        holder.theme.setImageResource(data);
        // A reused row starts hidden again, whatever theme it showed before.
        holder.checkBox.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the tapped row's checkbox is shown. Other rows are not reset, so several
                // can look checked until they are rebound.
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(true);
                themePrefernce = ctx.getSharedPreferences("themechange", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = themePrefernce.edit();
                // clear() removes every key in "themechange", leaving "theme" as its only entry.
                edit.clear();
                edit.putInt("theme", data);
                edit.apply();
                Toast.makeText(ctx, "Theme Changed", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(ctx, SettingsActivity.class);
                // CLEAR_TOP finishes any activities above an existing SettingsActivity in the task
                // instead of stacking a second copy.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ctx.startActivity(i);

            }
        });

    }

    @Override
    public int getItemCount() {
        return datalist.size();
    }

    public static class mViewhoder extends RecyclerView.ViewHolder {
        private ImageView theme;
        private CheckBox checkBox;

        public mViewhoder(View itemView) {
            super(itemView);
            theme = itemView.findViewById(R.id.imageView_theme);
            checkBox = itemView.findViewById(R.id.checkBox_theme);
            // Hidden at creation as well as on each bind, so a fresh card never shows a checkbox
            // before it is tapped.
            checkBox.setVisibility(View.GONE);
        }

    }

}
