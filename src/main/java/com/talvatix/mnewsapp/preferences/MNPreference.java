/*
 * A preference row that keeps the last view it was bound to in the public pView field; the
 * constructors only forward to the base class.
 */
package com.talvatix.mnewsapp.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

public class MNPreference extends Preference {

    public View pView;

    public MNPreference(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context,attrs,defStyle);
    }

    public MNPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public MNPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        // Stays null until the first bind and is replaced on each rebind.
        pView = view;
        super.onBindView(view);
    }
}
