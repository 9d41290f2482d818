/*
 * Shows the stored username with a next button that calls the callback, and hides the large logo
 * on short displays. setUsername works before or after the view exists: the value is kept and
 * applied in setUpViews.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.custom.FieldBinding;
import com.garnolix.networkanalyzer.custom.TypeBinding;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.MessagePresenter;
import com.garnolix.onenz.R;

@TypeBinding(id = R.layout.fragment_01_5_no_username)
public class NoUsernameFragment extends BaseFragment {

    @FieldBinding(id = R.id.no_username_text_username)
    public TextView usernameText;

    @FieldBinding(id = R.id.no_username_button_next)
    public Button nextButton;

    @FieldBinding(id = R.id.large_logo)
    public View logoView;

    Context context;

    ClipboardManager clipboardManager;

    MessagePresenter messagePresenter;

    /**
     * Not the BaseFragment localizer that translates the layout.
     */
    AppConfig localizer;

    private MainThreadCallback<Void> callback;

    String username;

    View.OnClickListener nextListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // setCallback must have been called before the button is tapped.
            callback.onResult(null);
        }
    };

    @Override
    public void setUpViews() {

        usernameText.setText(username);
        nextButton.setOnClickListener(nextListener);


        // Display height in pixels; under 850 hides the logo, e.g. 800 gives GONE and 1920 gives
        // VISIBLE.
        int screensize = getActivity().getWindowManager().getDefaultDisplay().getHeight();

        if (screensize < 850) {
            logoView.setVisibility(View.GONE);
        } else {
            logoView.setVisibility(View.VISIBLE);
        }
    }

    public void setCallback(MainThreadCallback<Void> callback) {
        this.callback = callback;
    }

    public void setUsername(String username) {
        this.username = username;

        // Before onCreateView binds the fields usernameText is null, so only the stored value
        // changes.
        if(usernameText != null) {
            usernameText.setText(username);
        }
    }

}
