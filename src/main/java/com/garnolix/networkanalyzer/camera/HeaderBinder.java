/*
 * Fills a header view with the username and wires its clipboard, email and share buttons.
 * bindHeader shows exactly one of the three, chosen by AppConfig flags: email takes priority over
 * share, and copy is the default. Copying puts the username on the clipboard and shows a
 * confirmation through MessagePresenter. Email opens a mailto chooser, and share opens the
 * configured URL or falls back to copying. All five fields must be set by HeaderBinderFactory
 * before bindHeader or any click runs.
 */
package com.garnolix.networkanalyzer.camera;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garnolix.networkanalyzer.AppSettings;
import com.garnolix.onenz.R;

public class HeaderBinder {
    AppSettings appSettings;
    AppConfig config;
    ClipboardManager clipboardManager;
    MessagePresenter messagePresenter;
    Activity activity;

    public HeaderBinder() {}

    private View.OnClickListener copyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The username serves as both the clip label and its text.
            ClipData myClip = ClipData.newPlainText(appSettings.getUsername(), appSettings.getUsername());
            clipboardManager.setPrimaryClip(myClip);
            messagePresenter.showCopiedMessage();
        }
    };

    private View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Subject and body are URI-encoded so spaces and symbols survive in the mailto query,
            // while the address is inserted unencoded. The body is the prefix, a space, then the
            // username.
            String uriText =
                    "mailto:" + config.getEmailButtonEmail() +
                    "?subject=" + Uri.encode(config.getEmailButtonSubject()) +
                    "&body=" + Uri.encode(config.getEmailButtonBodyPrefix() + " " + appSettings.getUsername());

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriText));
            activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
        }
    };

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = config.getShareButtonUrl();
            // A null URL, from a missing config or a missing shareButtonUrl, skips straight to
            // copying the username.
            if(url != null){
                try{
                    Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(shareIntent);
                    return;
                }
                catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(activity, "Invalid configured URL", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            ClipData myClip = ClipData.newPlainText(appSettings.getUsername(), appSettings.getUsername());
            clipboardManager.setPrimaryClip(myClip);
            messagePresenter.showCopiedMessage();
        }
    };

    public void bindHeader(View headerView) {
        if(headerView == null) return;

        TextView usernameText = headerView.findViewById(R.id.header_text_username);
        View clipboardButton = headerView.findViewById(R.id.header_button_clipboard);
        View emailButton = headerView.findViewById(R.id.header_button_email);
        View shareButton = headerView.findViewById(R.id.header_button_share);
        usernameText.setText(appSettings.getUsername());

        // Priority is email, then share, else copy. For example, with both the email and share
        // flags true, only the email button shows.
        if(config.isEmailButtonEnabled()){
            clipboardButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            emailButton.setVisibility(View.VISIBLE);
            // In the email and copy modes, tapping the username runs the same action as the
            // visible button. In share mode the username text gets no listener.
            usernameText.setOnClickListener(emailClickListener);
        }
        else if (config.isShareButtonEnabled()) {
            clipboardButton.setVisibility(View.GONE);
            emailButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(shareClickListener);
        }
        else{
            clipboardButton.setVisibility(View.VISIBLE);
            emailButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            usernameText.setOnClickListener(copyClickListener);
        }

        // Listeners go on all three buttons whatever the mode, so the hidden buttons are wired
        // too.
        clipboardButton.setOnClickListener(copyClickListener);
        shareButton.setOnClickListener(shareClickListener);
        emailButton.setOnClickListener(emailClickListener);
    }
}
