package com.solrobex.app.utils;

import android.content.Context;

import com.talvatix.mnewsapp.utils.MNSettings;

/**
 * The app's settings: the library's MNSettings as they are.
 */
public class BDNSettings extends MNSettings {

    /**
     * Passes the context straight to MNSettings and adds no settings of its own.
     */
    public BDNSettings(Context context) {
        super(context);
    }
}
