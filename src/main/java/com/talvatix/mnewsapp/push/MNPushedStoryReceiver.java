/*
 * Shows an alert dialog for each pushed-story broadcast, with the story title as its message, and
 * passes the story id to the host activity when the user picks the show button. The host is fixed
 * at construction, so each receiver instance serves one activity.
 */
package com.talvatix.mnewsapp.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.talvatix.mnewsapp.R;

public class MNPushedStoryReceiver extends BroadcastReceiver{


    MNPushedStoryReceiverActivity hostActivity;

    public MNPushedStoryReceiver (MNPushedStoryReceiverActivity activity) {
        hostActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // sid is final because the click listener below captures it, and it is passed on as is,
        // even when null.
        final String sid = intent.getStringExtra("com.mnewsapp.push.EXTRA_SID");
        String newsTitle = intent.getStringExtra("com.selliyal.push.EXTRA_TITLE");


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alertDialog= builder.setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.ui_new_story)
                .setPositiveButton(R.string.ui_new_story_show, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hostActivity.showPushedStory(sid);
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.ui_new_story_later),null)
                .setMessage(newsTitle)
                .show();


        //Set custom font
        TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);


        // The message view is looked up only after show(), once the dialog's content views exist.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.custom_font_path));

        messageText.setTypeface(tf);



        // mark that the message was handled
        getResultExtras(true).putInt("com.mnewsapp.push.HANDLED_MESSAGE", 1);

    }
}
