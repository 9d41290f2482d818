/*
 * Shows the screen before analysis starts: a title from the translated instruction text, a device
 * or router image, and a next button that swaps places with a loading spinner. The injected helper
 * supplies the instruction text and the next-to-router flag through refreshContent, which
 * setUpViews runs after the base setup. Callers switch between showLoading and showNextButton,
 * which also dim or restore the back button. showLoadingText adds the loading text later on the
 * main thread, and only if the spinner is still up. Pressing next destroys the helper and reports
 * completion through the listener given to setCompletionListener.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;

import com.garnolix.networkanalyzer.AppSettings;
import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.custom.FieldBinding;
import com.garnolix.networkanalyzer.custom.ProximaTextView;
import com.garnolix.networkanalyzer.custom.TypeBinding;
import com.garnolix.onenz.R;

/**
 * Intro screen before analysis; its title and image depend on garnoLixHelper's instruction text and
 * whether the device is next to the router.
 */
@TypeBinding(id=R.layout.fragment_03_analysis_intro)
public class AnalysisIntroFragment extends BaseUserFragment {
    GarnoLixHelper garnoLixHelper;
    Context context;
    AppSettings appSettings;
    AppConfig appConfig;
    @FieldBinding(id=R.id.analysis_intro_button_next) public Button nextButton;
    @FieldBinding(id=R.id.analysis_intro_progress_bar) public ProgressBar loadingProgressBar;
    @FieldBinding(id=R.id.analysis_intro_loading_text) public View loadingText;
    @FieldBinding(id=R.id.analysis_intro_title) public ProximaTextView titleText;
    @FieldBinding(id=R.id.analysis_intro_image_device) public AppCompatImageView deviceImage;
    @FieldBinding(id=R.id.analysis_intro_image_router) public AppCompatImageView routerImage;
    @FieldBinding(id=R.id.analysis_intro_back_button) public AppCompatImageView backButton;
    @FieldBinding(id=R.id.large_logo) public View largeLogo;


    private MainThreadCallback<Void> completionListener;

    /**
     * Read only by refreshContent, so setBackButtonVisible alone does not change the view: set it
     * before the views are set up, or call refreshContent afterwards.
     */
    private boolean backButtonVisible = false;

    public AnalysisIntroFragment() {

    }

    @Override
    public void setUpViews() {
        super.setUpViews();
        refreshContent();
        // Listeners are attached only when all three views are bound; otherwise the buttons get no
        // click handling and the logo keeps its layout visibility.
        if(largeLogo != null && nextButton != null && backButton != null){
            // Display height in pixels; the large logo is shown only from 850 upward, so an
            // 800-pixel-tall display hides it.
            int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
            largeLogo.setVisibility(height >= 850 ? View.VISIBLE : View.GONE);
            nextButton.setOnClickListener(onNextClick);
            backButton.setOnClickListener(onBackClick);
        }
    }

    public boolean isBackButtonVisible() {
        return backButtonVisible;
    }

    /**
     * Reads the view directly, so the back button must already be bound.
     */
    public boolean isBackButtonEnabled(){
        return backButton.isEnabled();
    }

    public void setBackButtonVisible(boolean backButtonVisible) {
        this.backButtonVisible = backButtonVisible;
    }

    private final View.OnClickListener onNextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // garnoLixHelper is destroyed before the completion listener runs, so the listener sees
            // it already torn down.
            garnoLixHelper.destroy();
            completionListener.onResult(null);
        }
    };

    private final View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored while showLoading has disabled the button, until showNextButton
            // enables it again.
            if(!backButton.isEnabled()) return;
            getActivity().onBackPressed();

        }
    };

    public void setCompletionListener(MainThreadCallback<Void> completionListener) {
        this.completionListener = completionListener;
    }

    /**
     * Touches views directly, so it must run on the main thread; the lock keeps it from
     * interleaving with showLoading and the posted check in showLoadingText.
     */
    public synchronized void showNextButton(){
        nextButton.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        backButton.setEnabled(true);
        backButton.setAlpha(1f);
    }

    /**
     * Only posts work to the main looper; if showNextButton has hidden the spinner by the time the
     * check runs, the loading text stays hidden.
     */
    public synchronized void showLoadingText(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (AnalysisIntroFragment.this){
                    if(loadingProgressBar.getVisibility() == View.VISIBLE){
                        loadingText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }

    /**
     * Leaves loadingText as it is, so the text appears only once showLoadingText is called; the
     * back button drops to half opacity and is disabled, which onBackClick checks.
     */
    public synchronized void showLoading(){
        nextButton.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        backButton.setEnabled(false);
        backButton.setAlpha(0.5f);

    }

    public void refreshContent(){
        // The config is loaded before the views are checked, so calling this before binding still
        // refreshes garnoLixHelper. After that, titleText stands in for all views being bound.
        garnoLixHelper.loadConfig();
        if(titleText == null) return;
        if(backButtonVisible) backButton.setVisibility(View.VISIBLE);
        else backButton.setVisibility(View.GONE);
        // The translation under the key InstructionText is used when present, with the helper's
        // own instruction text as the fallback.
        titleText.setText(appConfig.getTranslationWithFallback("InstructionText", garnoLixHelper.getInstructionText()));
        // Exactly one of the two images is visible: the router image when the helper reports next
        // to router, the device image otherwise.
        if(garnoLixHelper.isNextToRouter()){
            deviceImage.setVisibility(View.GONE);
            routerImage.setVisibility(View.VISIBLE);
        }
        else {
            deviceImage.setVisibility(View.VISIBLE);
            routerImage.setVisibility(View.GONE);
        }
    }
}
