/*
 * Shows the result of a speed test: each direction shows its speed rounded to two decimals, or a
 * did-not-complete text when there is no positive result. setResults and reset may come before or
 * after the view exists; stored values are drawn by setUpViews. Start over calls the callback and
 * then records a user state with analytics.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatTextView;

import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.custom.FieldBinding;
import com.garnolix.networkanalyzer.custom.TypeBinding;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.onenz.R;

@TypeBinding(id = R.layout.fragment_06_speedtest)
public class SpeedTestFragment extends BaseUserFragment {

    @FieldBinding(id = R.id.upload_speed)
    public AppCompatTextView uploadSpeedText;

    @FieldBinding(id = R.id.download_speed)
    public AppCompatTextView downloadSpeedText;

    @FieldBinding(id = R.id.ul_did_not_complete)
    public AppCompatTextView uploadFailedText;

    @FieldBinding(id = R.id.dl_did_not_complete)
    public AppCompatTextView downloadFailedText;

    @FieldBinding(id = R.id.upload_units)
    public AppCompatTextView uploadUnitsText;

    @FieldBinding(id = R.id.download_units)
    public AppCompatTextView downloadUnitsText;

    @FieldBinding(id = R.id.finished_button_start_over)
    public Button startOverButton;

    Context context;

    AppConfig localizer;

    GarnoLixHelper analytics;

    private double uploadSpeed = 0.0;
    private double downloadSpeed = 0.0;

    /**
     * False until setResults; while false both directions show the did-not-complete text.
     */
    private boolean hasResults = false;

    private MainThreadCallback<Void> callback;

    View.OnClickListener startOverListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // callback must be set first; the user state is recorded after the callback returns.
            callback.onResult(null);
            analytics.setUserState("screen-finished-resume");
        }
    };

    @Override
    public void setUpViews() {
        super.setUpViews();

        startOverButton.setOnClickListener(startOverListener);

        // A zero or negative speed counts as not completed. Rounding: 12.3456 * 100 = 1234.56,
        // Math.round gives 1235, divided by 100 gives 12.35; Double.toString drops trailing zeros,
        // so 12.30 shows as 12.3 and 5 as 5.0.
        if (hasResults && uploadSpeed > 0) {
            uploadSpeedText.setText(Double.toString(Math.round(uploadSpeed * 100.0)/100.));
            uploadSpeedText.setVisibility(View.VISIBLE);
            uploadUnitsText.setVisibility(View.VISIBLE);
            uploadFailedText.setVisibility(View.GONE);
        } else {
            uploadSpeedText.setVisibility(View.GONE);
            uploadUnitsText.setVisibility(View.GONE);
            uploadFailedText.setVisibility(View.VISIBLE);
        }

        if (hasResults && downloadSpeed > 0) {
            downloadSpeedText.setText(Double.toString(Math.round(downloadSpeed * 100.0)/100.));
            downloadSpeedText.setVisibility(View.VISIBLE);
            downloadUnitsText.setVisibility(View.VISIBLE);
            downloadFailedText.setVisibility(View.GONE);
        } else {
            downloadSpeedText.setVisibility(View.GONE);
            downloadUnitsText.setVisibility(View.GONE);
            downloadFailedText.setVisibility(View.VISIBLE);
        }
    }

    public void reset() {

        this.hasResults = false;
        this.downloadSpeed = 0;
        this.uploadSpeed = 0;

        // Before the view exists the bound fields are null and the exception from setUpViews is
        // swallowed; the cleared values are drawn on the next setUpViews.
        try {
            this.setUpViews();
        } catch (Exception e) {
        }
    }

    public void setCallback(MainThreadCallback<Void> callback) {
        this.callback = callback;
    }

    public void setResults(Pair<Double, Double> results) {
        // The pair is read as first download, second upload.
        this.downloadSpeed = results.first;
        this.uploadSpeed = results.second;

        this.hasResults = true;

        // Redraws only once both speed views are bound; otherwise onCreateView draws the stored
        // values later.
        if (uploadSpeedText != null && downloadSpeedText != null) {
            this.setUpViews();
        }
    }
}
