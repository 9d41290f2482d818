/*
 * Shows the intro screen: setUpViews builds the welcome line, wires the details link, the EULA
 * link and the next button, and gives the more-info dialog a dismiss callback. A details tap
 * removes the link's own listener, opens the dialog and sets detailsOpened; the dismiss callback
 * clears the flag and puts the listener back. EULA and next taps are passed to callbacks the host
 * sets, and the EULA tap also opens the EULA address in a browser. moreDetailsDialog and tracker
 * are used without null checks, so they must be injected before setUpViews runs or any click
 * arrives.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garnolix.androidsdk.http.ServerSetting;
import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.custom.FieldBinding;
import com.garnolix.networkanalyzer.custom.TypeBinding;
import com.garnolix.networkanalyzer.dialogs.IntroMoreInfoDialog;
import com.garnolix.onenz.R;

@TypeBinding(id = R.layout.fragment_01_intro)
public final class IntroFragment extends BaseFragment {

  @FieldBinding(id = R.id.intro_button_next)
  public Button nextButton;

  Context context;

  @FieldBinding(id = R.id.intro_text_details)
  public View detailsView;

  @FieldBinding(id = R.id.intro_text_eula)
  public View eulaView;

  IntroMoreInfoDialog moreDetailsDialog;
  GarnoLixHelper tracker;


  private String welcomeText;

  private MainThreadCallback<Void> nextCallback;
  private MainThreadCallback<Void> eulaCallback;

  /**
   * True from a details tap until the dialog's dismiss callback runs; isDetailsOpened exposes it
   * to the host.
   */
  private Boolean detailsOpened = false;

  @Override public void setUpViews() {

    // Without this callback the details link would stay dead after the first tap, because the
    // click listener removes itself.
    moreDetailsDialog.setDismissCallback(new MainThreadCallback<Void>() {
      @Override
      public void onResult(Void value) {
        detailsOpened = false;
        detailsView.setOnClickListener(detailsClickListener);
      }
    });

    TextView text = getRootView().findViewById(R.id.intro_welcome);
    // Joins intro_text_1, a space, the app name and intro_text_3 with no separator, so
    // intro_text_3 must carry any leading space or punctuation it needs.
    welcomeText = getString(R.string.intro_text_1) + " " + getString(R.string.app_name)
            + getString(R.string.intro_text_3);

    text.setText(welcomeText);

    detailsView.setOnClickListener(detailsClickListener);
    eulaView.setOnClickListener(eulaClickListener);
    nextButton.setOnClickListener(nextClickListener);
  }

  public void showNextButton() {
    // Undoes hideNextButton, which only dims to half alpha and disables the button; it never
    // changes visibility, so VISIBLE is set here in case other code hid it.
    nextButton.setVisibility(View.VISIBLE);
    nextButton.setAlpha(1.0f);
    nextButton.setEnabled(true);
  }

  public void hideNextButton() {
    nextButton.setAlpha(0.5f);
    nextButton.setEnabled(false);
  }

  /**
   * Shows the intro as busy once the EULA is accepted, while config, permission or code entry
   * runs; showNextButton undoes it.
   */
  public void markEulaAccepted() {
    hideNextButton();
  }

  public boolean isDetailsOpened() {
    return detailsOpened;
  }

  public void setEulaCallback(MainThreadCallback<Void> eulaCallback) {
    this.eulaCallback = eulaCallback;
  }

  public void setNextCallback(MainThreadCallback<Void> nextCallback) {
    this.nextCallback = nextCallback;
  }

  private View.OnClickListener detailsClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Removing the listener first stops a second quick tap from showing the dialog again while
      // it is already up.
      detailsView.setOnClickListener(null);
      moreDetailsDialog.show(getFragmentManager(), "MoreDetails");
      tracker.setUserState("details-click");
      detailsOpened = true;
    }
  };

  private View.OnClickListener eulaClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      tracker.setUserState("eula-click");

      // The callback is optional; the browser opens either way.
      if (eulaCallback != null) {
        eulaCallback.onResult(null);
      }

      // The address is built by passing the url_eula string through ServerSetting.url, and
      // ACTION_VIEW lets whatever app handles that URI show it.
      String eula = ServerSetting.url(getString(R.string.url_eula));
      Intent browserIntent = new Intent(Intent.ACTION_VIEW);
      browserIntent.setData(Uri.parse(eula));
      startActivity(browserIntent);
    }
  };

  private final View.OnClickListener nextClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      Log.v("Fragment01Intro", "Next Button Tapped");

      // With no next callback set, a tap only writes the log line.
      if (nextCallback != null) {

        nextCallback.onResult(null);
      }
    }
  };
}
