package com.garnolix.networkanalyzer;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import com.garnolix.networkanalyzer.base.BaseActivity;
import com.garnolix.networkanalyzer.dialogs.GettingConfigDialog;
import com.garnolix.networkanalyzer.dialogs.IntroMoreInfoDialog;
import com.garnolix.networkanalyzer.dialogs.LocationConfirmationDialog;
import com.garnolix.networkanalyzer.dialogs.LocationDisabledDialog;
import com.garnolix.networkanalyzer.dialogs.LocationPermissionDialog;
import com.garnolix.networkanalyzer.dialogs.LocationStillDisabledDialog;
import com.garnolix.networkanalyzer.dialogs.NoInternetDialog;
import com.garnolix.networkanalyzer.dialogs.NoInternetHealthCheckDialog;
import com.garnolix.networkanalyzer.dialogs.NoWifiDialog;
import com.garnolix.networkanalyzer.dialogs.PhotoPreviewCannotSubmitDialog;
import com.garnolix.networkanalyzer.dialogs.SavingDataDialog;
import com.garnolix.networkanalyzer.dialogs.SavingProblemsDialog;

/**
 * Debug screen: one button per dialog, each showing its injected dialog.
 */
public class DialogTestActivity extends BaseActivity {
    GettingConfigDialog gettingConfigDialog;
    IntroMoreInfoDialog introMoreInfoDialog;
    LocationPermissionDialog locationPermissionDialog;
    LocationDisabledDialog locationDisabledDialog;
    LocationStillDisabledDialog locationStillDisabledDialog;
    NoInternetDialog noInternetDialog;
    NoInternetHealthCheckDialog noInternetHealthCheckDialog;
    NoWifiDialog noWifiDialog;
    LocationConfirmationDialog locationConfirmationDialog;
    SavingDataDialog savingDataDialog;
    SavingProblemsDialog savingProblemsDialog;
    PhotoPreviewCannotSubmitDialog photoPreviewCannotSubmitDialog;

    private LinearLayout buttons;

    private void addDialogButton(final DialogFragment dialog, final String tag) {
        Button button = new Button(this);
        button.setText(tag);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dialog.isAdded()) {
                    dialog.show(getSupportFragmentManager(), tag);
                }
            }
        });
        buttons.addView(button);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getComponent().injectDialogTestActivity(this);

        buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        addDialogButton(gettingConfigDialog, "Dialog01GettingConfig");
        addDialogButton(introMoreInfoDialog, "Dialog01IntroMoreInfo");
        addDialogButton(locationPermissionDialog, "Dialog01LocationPermission");
        addDialogButton(locationDisabledDialog, "Dialog03LocationDisabled");
        addDialogButton(locationStillDisabledDialog, "Dialog03LocationStillDisabled");
        addDialogButton(noInternetDialog, "Dialog03NoInternet");
        addDialogButton(noInternetHealthCheckDialog, "Dialog03NoInternetHealthCheckDialog");
        addDialogButton(noWifiDialog, "Dialog03NoWifi");
        addDialogButton(locationConfirmationDialog, "PhoneLocationConfirmation");
        addDialogButton(savingDataDialog, "Dialog04SavingData");
        addDialogButton(savingProblemsDialog, "SavingProblemsDialog");
        addDialogButton(photoPreviewCannotSubmitDialog, "DialogPhotoPreviewCannotSubmit");

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(buttons);
        setContentView(scrollView);
    }
}
