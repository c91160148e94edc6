/*
 * Supplies rows for a share list, pairing each app name in values with the drawable at the same
 * index in icons and drawing both into the share_menu_item layout. ArrayAdapter takes values as
 * its data, so the row count follows values, and icons must hold at least as many entries or
 * getView fails on the index.
 */
package com.talvatix.mnewsapp.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvatix.mnewsapp.R;

public class MNShareListAdapter  extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;
    Drawable[] icons;
    String[] apps;

    public MNShareListAdapter(Context context, String[] values, Drawable[] icons) {
        super(context, R.layout.share_menu_item, values);
        this.context = context;
        this.values = values;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one and inflates only otherwise; the child
        // views are looked up again on every call because no holder is cached.
        View rowView = convertView;
        if (rowView == null) {
            // Get a new instance of the row layout view
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout params declared on the row's root are not applied.
            rowView = inflater.inflate(R.layout.share_menu_item, null);
        }

        TextView title = (TextView) rowView.findViewById(R.id.menu_share_title);
        ImageView icon = (ImageView) rowView.findViewById(R.id.menu_share_icon);
        String appName = values[position];
        Drawable appIcon = icons[position];
        title.setText(appName);
        icon.setImageDrawable(appIcon);

        return rowView;
    }
}
