package com.solrobex.app.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.talvatix.mnewsapp.push.GCMBroadcastReceiver;

/**
 * Routes incoming push broadcasts to BDNIntentService by setting an explicit component on the
 * received intent before handing it on.
 */
public class BDNBroadcastReceiver extends GCMBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that BDNIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), BDNIntentService.class.getName());

        // Start BDN service and keep the device awake while it's working.
        startWakefulService(context, (intent.setComponent(comp)));
        // RESULT_OK tells the ordered broadcast that this receiver accepted the message.
        setResultCode(Activity.RESULT_OK);

    }
}
