/*
 * Shows analysis progress as four steps, each with an icon, a label and a bar, using views from
 * the fields tagged with FieldBinding ids. updateProgress redraws every step from one fraction
 * between 0 and 1. Steps before the current one are marked done and full, the current one active
 * with a partial bar, and later ones dimmed and disabled. showCompleted marks all four done, while
 * resetProgress empties only the bars. setUpViews hides the large logo on short displays and sets
 * the bars' background tint mode on newer API levels.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.custom.FieldBinding;
import com.garnolix.networkanalyzer.custom.TypeBinding;
import com.garnolix.onenz.R;

@TypeBinding(id = R.layout.fragment_04_analysis)
public class AnalysisFragment extends BaseUserFragment {

	Context context;

	GarnoLixHelper garnoLixHelper;

	@FieldBinding(id = R.id.large_logo)
	public View largeLogo;

	@FieldBinding(id = R.id.analysis_image_step_1)
	public ImageView imageStep1;

	@FieldBinding(id = R.id.analysis_text_step_1)
	public TextView textStep1;

	@FieldBinding(id = R.id.analysis_progress_bar_step_1)
	public ProgressBar progressBarStep1;


	@FieldBinding(id = R.id.analysis_image_step_2)
	public ImageView imageStep2;

	@FieldBinding(id = R.id.analysis_text_step_2)
	public TextView textStep2;

	@FieldBinding(id = R.id.analysis_progress_bar_step_2)
	public ProgressBar progressBarStep2;


	@FieldBinding(id = R.id.analysis_image_step_3)
	public ImageView imageStep3;

	@FieldBinding(id = R.id.analysis_text_step_3)
	public TextView textStep3;

	@FieldBinding(id = R.id.analysis_progress_bar_step_3)
	public ProgressBar progressBarStep3;


	@FieldBinding(id = R.id.analysis_image_step_4)
	public ImageView imageStep4;

	@FieldBinding(id = R.id.analysis_text_step_4)
	public TextView textStep4;

	@FieldBinding(id = R.id.analysis_progress_bar_step_4)
	public ProgressBar progressBarStep4;

    @Override
    public void setUpViews(){
        super.setUpViews();

		// Display height in pixels; below 850 the logo is set to GONE, so it also gives up its
		// layout space.
		if(getActivity().getWindowManager().getDefaultDisplay().getHeight() < 850) {
			largeLogo.setVisibility(View.GONE);
		} else {
			largeLogo.setVisibility(View.VISIBLE);
		}

		// Runs only on API 23 and above, since the check is strictly greater than LOLLIPOP_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			progressBarStep1.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_OVER);
			progressBarStep2.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_OVER);
			progressBarStep3.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_OVER);
			progressBarStep4.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_OVER);
		}
	}

	// each of the four steps covers a quarter of the overall progress
	public void updateProgress(float progress){
		// Every call first resets all four steps, so the display depends only on this value and
		// progress may move backwards.
		try {
			progressBarStep1.setProgress(0);
			progressBarStep2.setProgress(0);
			progressBarStep3.setProgress(0);
			progressBarStep4.setProgress(0);
			// 0.4 alpha dims the labels of steps not reached yet.
			textStep1.setAlpha(0.4f);
			textStep2.setAlpha(0.4f);
			textStep3.setAlpha(0.4f);
			textStep4.setAlpha(0.4f);
			imageStep1.setImageDrawable(getResources().getDrawable(R.drawable.analysis_disabled));
			imageStep2.setImageDrawable(getResources().getDrawable(R.drawable.analysis_disabled));
			imageStep3.setImageDrawable(getResources().getDrawable(R.drawable.analysis_disabled));
			imageStep4.setImageDrawable(getResources().getDrawable(R.drawable.analysis_disabled));

			// Step 1 is always at least active, even at progress 0.
			textStep1.setAlpha(1f);
			imageStep1.setImageDrawable(getResources().getDrawable(R.drawable.analysis_active));

			// Boundaries belong to the lower step: exactly 0.25 leaves step 1 active with a full
			// bar and step 2 still disabled.
			if (progress <= 0.25f) {
				progressBarStep1.setProgress((int) (progress / 0.25f * 100));
				return;
			} else {
				imageStep1.setImageDrawable(getResources().getDrawable(R.drawable.analysis_done));
				imageStep2.setImageDrawable(getResources().getDrawable(R.drawable.analysis_active));
				progressBarStep1.setProgress(100);
				textStep2.setAlpha(1f);
			}
			if (progress <= 0.5f) {
				progressBarStep2.setProgress((int) (((progress - 0.25f) / 0.25f) * 100));
				return;
			} else {
				imageStep2.setImageDrawable(getResources().getDrawable(R.drawable.analysis_done));
				imageStep3.setImageDrawable(getResources().getDrawable(R.drawable.analysis_active));
				progressBarStep2.setProgress(100);
				textStep3.setAlpha(1f);
			}
			if (progress <= 0.75f) {
				// Example: progress 0.6 marks steps 1 and 2 done and sets bar 3 to (0.6 - 0.5) /
				// 0.25 * 100 = 40.
				progressBarStep3.setProgress((int) (((progress - 0.5f) / 0.25f) * 100));
				return;
			} else {
				imageStep3.setImageDrawable(getResources().getDrawable(R.drawable.analysis_done));
				imageStep4.setImageDrawable(getResources().getDrawable(R.drawable.analysis_active));
				progressBarStep3.setProgress(100);
				textStep4.setAlpha(1f);
			}

			// Progress 1.0 gives 100 here; values above 1 give more than 100.
			progressBarStep4.setProgress((int) (((progress - 0.75f) / 0.25f) * 100));
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}

	}

	/**
	 * Shows a run that has just started: step 1 active, all bars empty, steps 2-4 dimmed.
	 */
	public void showRunning(){
		updateProgress(0f);
	}

	/**
	 * Only the bars are cleared; icons and label alpha keep their previous state, unlike
	 * updateProgress(0).
	 */
	public void resetProgress(){
		progressBarStep1.setProgress(0);
		progressBarStep2.setProgress(0);
		progressBarStep3.setProgress(0);
		progressBarStep4.setProgress(0);
	}

	public void showCompleted(){
		// Any exception is swallowed silently, so a failure partway leaves the steps partly
		// updated.
		try {
			imageStep1.setImageDrawable(getResources().getDrawable(R.drawable.analysis_done));
			imageStep2.setImageDrawable(getResources().getDrawable(R.drawable.analysis_done));
			imageStep3.setImageDrawable(getResources().getDrawable(R.drawable.analysis_done));
			imageStep4.setImageDrawable(getResources().getDrawable(R.drawable.analysis_done));

			textStep1.setAlpha(1f);
			textStep2.setAlpha(1f);
			textStep3.setAlpha(1f);
			textStep4.setAlpha(1f);

			progressBarStep1.setProgress(100);
			progressBarStep2.setProgress(100);
			progressBarStep3.setProgress(100);
			progressBarStep4.setProgress(100);
		} catch(Exception e){}
	}
}
