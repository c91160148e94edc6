/*
 * Builds the feedback view. On Send it trims the typed text and rejects it with a toast when
 * nothing is left. Otherwise it opens an e-mail app addressed to the feedback address, with the
 * fixed subject and the text as the body.
 */
package com.talvatix.mnewsapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The About screen's Feedback tab: a message box whose text Send hands to an e-mail app.
 */
public class MNFeedbackFragment extends Fragment {

    private static final String TAG = MNFeedbackFragment.class.getSimpleName();

    private EditText mMessage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mn_fragment_feedback, container, false);
        mMessage = (EditText) rootView.findViewById(R.id.feedback_message);
        Button send = (Button) rootView.findViewById(R.id.feedback_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
        return rootView;
    }

    private void sendFeedback() {
        // Trimming first means a message of only spaces or line breaks counts as empty.
        String message = mMessage.getText().toString().trim();
        if (message.length() == 0) {
            Toast.makeText(getActivity(), R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // ACTION_SENDTO with a mailto: URI means only apps that handle mailto links can receive
        // it.
        Intent email = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + getString(R.string.feedback_email)));
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
        email.putExtra(Intent.EXTRA_TEXT, message);
        // startActivity throws ActivityNotFoundException when no app handles mailto; the toast
        // reports that instead of letting the screen crash.
        try {
            startActivity(email);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "No e-mail app found", Toast.LENGTH_SHORT).show();
        }
    }
}
