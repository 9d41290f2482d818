/*
 * Shows a URL from the launching intent in two WebViews that take turns. Each load goes into the
 * hidden view, and the shared chrome client swaps it into sight once the page sets its title to
 * "ready", then blanks the view it replaced. loadUrl handles the first URL and later ones: it runs
 * on the main looper, may open a mood-panel or survey bottom sheet from query flags in the URL,
 * and reports the screen to analytics. currentUrl is read by the back handling, the analytics
 * calls and the tool-page check, which decides whether leaving needs a confirmation dialog. The
 * screen is kept on from onCreate until the user leaves.
 */
package com.garnolix.networkanalyzer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garnolix.networkanalyzer.base.BaseActivity;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.fragments.MoodPanelFragment;
import com.garnolix.networkanalyzer.fragments.MoodPanelOptInDialog;
import com.garnolix.networkanalyzer.fragments.ThemedBottomSheet;
import com.garnolix.onenz.R;

import java.util.UUID;

import javax.inject.Inject;

public class OpenUrlActivity extends BaseActivity {

    @Inject
    HeaderBinder headerController;
    @Inject
    GarnoLixHelper analytics;
    @Inject
    AppSettings appSettings;
    @Inject
    AppConfig remoteConfig;

    /**
     * Shared by both WebViews. onPageStarted and onResume show it at 0, onProgressChanged fills
     * it, and the "ready" title hides it again.
     */
    ProgressBar progressBar;
    WebView webView;
    WebView altWebView;
    /**
     * Set when a load is requested, and set again to the shown view's URL when the views swap.
     * isToolPage and the analytics payloads read it.
     */
    String currentUrl;
    OpenUrlWebViewClient webClient;
    /**
     * Set in onPause unless the activity is finishing, cleared at the end of onResume, and exposed
     * through isPaused.
     */
    private boolean paused = false;
    /**
     * True while the exit dialog is open, so onResume reports the popup state rather than the web
     * screen.
     */
    private boolean exitPopupShowing = false;

    /**
     * One instance is set on both WebViews, so each callback tells the views apart by comparing
     * its view argument with the fields.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {

        // Before API 18 clearView empties the view. Later versions load about:blank instead, which
        // onPageStarted ignores so the progress bar stays hidden.
        private void clearWebView(WebView view) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                view.clearView();
            } else {
                view.loadUrl("about:blank");
            }
        }

        @Override
        public void onProgressChanged(WebView view, final int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The progress value is applied 100 ms later on the main looper rather than directly.
            // newProgress is final so the runnable can capture it.
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(newProgress);
                }
            }, 100);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (title == null) {
                return;
            }
            // the page reports it has loaded by setting its title to "ready";
            // show that view and clear the other one
            if ("ready".equals(title) && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setProgress(100);
                progressBar.setVisibility(View.GONE);

                WebView oldWebView;
                // Example: altWebView is visible and loadUrl put the new page into webView. Its
                // "ready" title arrives with view == webView, so webView is shown and altWebView
                // is hidden and blanked.
                if (view == webView) {
                    webView.setVisibility(View.VISIBLE);
                    currentUrl = webView.getUrl();
                    altWebView.setVisibility(View.GONE);
                    oldWebView = altWebView;
                } else {
                    webView.setVisibility(View.GONE);
                    altWebView.setVisibility(View.VISIBLE);
                    currentUrl = altWebView.getUrl();
                    oldWebView = webView;
                }
                clearWebView(oldWebView);
            }
        }
    };

    /**
     * Returns true when currentUrl contains "/tools/" followed by any app name in the remote
     * config's share-app list. With an empty list it is false. currentUrl is read directly, so it
     * must be set first.
     */
    private boolean isToolPage() {
        for (String app : remoteConfig.getShareApps()) {
            String path = "/tools/" + app;
            if (currentUrl.contains(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A single instance serves both WebViews. It only drives the progress bar and keeps link
     * clicks inside the app.
     */
    private class OpenUrlWebViewClient extends WebViewClient {

        /**
         * Only delegates. The view swap is triggered by the title callback, not by page
         * completion.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Blanking the hidden view after a swap is no page load, so the bar stays hidden.
            if ("about:blank".equals(url)) return;
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        }

        /**
         * A tapped link loads in the same view that asked and returning true stops the default
         * handling. It bypasses this activity's loadUrl, so it gets no hidden-view swap, sheet
         * check or analytics report.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);

            return true;
        }
    }

    /**
     * Chosen from two boolean query flags by parseViewMode. SHOW_MODE_PANEL_AND_SURVEY means both
     * flags are set.
     */
    public enum ViewMode {
        SHOW_MODE_PANEL_AND_SURVEY,
        SHOW_MOOD_PANEL,
        SHOW_SURVEY,
        SHOW_NOTHING
    }

    /**
     * Uri.getBooleanQueryParameter counts a missing flag, "false" or "0" as false and any other
     * value as true. Example: "?showMoodPanel=true" gives SHOW_MOOD_PANEL,
     * "?showMoodPanel=1&showSurvey=yes" gives both, and no flags gives SHOW_NOTHING.
     */
    private ViewMode parseViewMode(String url) {
        ViewMode vm = ViewMode.SHOW_NOTHING;

        Uri uri = Uri.parse(url);
        boolean showMoodPanel = uri.getBooleanQueryParameter("showMoodPanel", false);
        boolean showSurvey = uri.getBooleanQueryParameter("showSurvey", false);

        if (showMoodPanel && showSurvey) {
            vm = ViewMode.SHOW_MODE_PANEL_AND_SURVEY;
        } else if (showMoodPanel) {
            vm = ViewMode.SHOW_MOOD_PANEL;
        } else if (showSurvey) {
            vm = ViewMode.SHOW_SURVEY;
        }

        return vm;
    }

    /**
     * Returns null when the parameter is absent. loadUrl passes the value to MoodPanelFragment as
     * its session id.
     */
    private String getMoodPanelOrigin(String url) {
        Uri uri = Uri.parse(url);
        return uri.getQueryParameter("moodPanelOrigin");
    }

    /**
     * Texts come from remote-config translations, falling back to string resources. The dialog is
     * not cancelable, so only its two buttons close it.
     */
    private void showExitConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(remoteConfig.getTranslationOr("confirmExitMessage", R.string.url_exit_message));
        builder.setCancelable(false);
        builder.setPositiveButton(
                remoteConfig.getTranslationOr("confirmExitPosButton", R.string.url_exit_pos_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The positive button leaves exactly as the back button does for a
                        // non-tool page: it clears keep-screen-on, broadcasts OPEN_URL_TERMINATE
                        // and finishes.
                        dialog.cancel();
                        exitPopupShowing = false;
                        OpenUrlActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        sendBroadcast(new Intent("OPEN_URL_TERMINATE"));
                        finish();
                    }
                });
        builder.setNegativeButton(
                remoteConfig.getTranslationOr("confirmExitNegButton", R.string.url_exit_neg_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        exitPopupShowing = false;
                        // Restores the web-view screen state that showing the popup replaced with
                        // "web-view-exit-popup".
                        analytics.setUserStateWithPayload("screen-web-view", currentUrl);
                    }
                });
        final AlertDialog exitDialog = builder.create();
        // Dialog buttons only exist once the dialog is shown, so their styling is done in the show
        // listener.
        exitDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                exitDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                exitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                exitDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                        getResources().getColor(R.color.colorExitConfimationPosButton)
                );
            }
        });
        // Set before show so that an onResume during the dialog reports the popup state.
        exitPopupShowing = true;
        analytics.setUserState("web-view-exit-popup");
        exitDialog.show();
    }

    /**
     * Posts to the main looper, so callers on any thread can use it and the WebViews are touched
     * only from that thread. When silent is true the analytics report is skipped; onCreate uses
     * this because onResume reports right after.
     */
    public void loadUrl(final String url, final boolean silent) {
        Handler mainHandler = new Handler(this.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                currentUrl = url;

                ViewMode mode = parseViewMode(currentUrl);
                if (mode != ViewMode.SHOW_NOTHING) {
                    //handle mood panel (& other)
                    boolean visible = false;
                    // Any visible fragment blocks a new sheet, so a URL carrying the flags does
                    // not stack a second sheet on one already showing.
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if (fragment.isVisible()) {
                            visible = true;
                        }
                    }
                    if (!visible) {
                        //if a fragment is not visible, show it (panel, survey, or both)
                        if (mode == ViewMode.SHOW_MOOD_PANEL || mode == ViewMode.SHOW_MODE_PANEL_AND_SURVEY){
                            String moodPanelOrigin = getMoodPanelOrigin(url);
                            showFragment(mode, moodPanelOrigin);
                        }
                        else if (mode == ViewMode.SHOW_SURVEY) {
                            showFragment(mode, null);
                        }
                    }
                }

                // load into the hidden view; it is shown once its title reports "ready"
                if (webView.getVisibility() == View.VISIBLE) {
                    altWebView.loadUrl(currentUrl);
                } else {
                    webView.loadUrl(currentUrl);
                }
                if (!silent) {
                    analytics.setUserStateWithPayload("screen-web-view", currentUrl);
                }
            }
        });
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * The survey mode builds the opt-in dialog. Both mood modes build MoodPanelFragment and
     * suppress its navigation only when the panel shows alone. SHOW_NOTHING adds nothing.
     */
    public void showFragment(ViewMode mode, String moodPanelOrigin) {
        if(mode == ViewMode.SHOW_NOTHING) {
            return;
        }
        ThemedBottomSheet sheet;

        if(mode == ViewMode.SHOW_SURVEY) {
            MoodPanelOptInDialog dialog = new MoodPanelOptInDialog();
            sheet = dialog;
            dialog.setLocalizer(remoteConfig);
            dialog.setAnalytics(analytics);
        }
        else {
            MoodPanelFragment fragment = new MoodPanelFragment();
            sheet = fragment;
            fragment.setSessionId(moodPanelOrigin);
            fragment.setStrings(remoteConfig);
            fragment.setAnalytics(analytics);
            fragment.setAppSettings(appSettings);
            fragment.setFromWebView(true);
            if (mode == ViewMode.SHOW_MOOD_PANEL){
                fragment.setSuppressNavigation(true);
            }
            else if (mode == ViewMode.SHOW_MODE_PANEL_AND_SURVEY){
                fragment.setSuppressNavigation(false);
            }
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Added without a container or tag and placed on the back stack.
        transaction.add(sheet, null);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Uses the same branching as the on-screen back button. The non-tool branch also runs the
        // default back handling first.
        if (isToolPage()) {
            showExitConfirmation();
        } else {
            super.onBackPressed();

            Intent intent = new Intent("OPEN_URL_TERMINATE");
            sendBroadcast(intent);
            finish();
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before any injected field is used below.
        getComponent().injectOpenUrlActivity(this);
        setContentView(R.layout.activity_open_url);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        headerController.bindHeader(findViewById(R.id.header_username_wrapper));
        UUID clientId = appSettings.getClientId();
        // Analytics is initialized with the stored client id when there is one, otherwise with the
        // API key alone.
        if (clientId != null) {
            analytics.initWithApiKeyAndUuid(appSettings.getApiKey(), clientId);
        } else {
            analytics.initWithApiKey(appSettings.getApiKey());
        }
        progressBar = findViewById(R.id.web_view_progress_bar);
        ImageView backButton = findViewById(R.id.web_view_back_button);

        webView = findViewById(R.id.web_view);
        altWebView = findViewById(R.id.web_view_alt);
        webClient = new OpenUrlWebViewClient();
        String url = getIntent().getStringExtra("REMOTE_CONTROL_OPEN_URL");
        currentUrl = url;

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isToolPage()) {
                    showExitConfirmation();
                } else {
                    OpenUrlActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    sendBroadcast(new Intent("OPEN_URL_TERMINATE"));
                    finish();
                }
            }
        });

        // Both views get identical settings, JavaScript and DOM storage included, so either one
        // can take the next page.
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(getResources().getColor(R.color.colorBackground));

        altWebView.setWebViewClient(webClient);
        altWebView.setWebChromeClient(chromeClient);
        altWebView.getSettings().setLoadsImagesAutomatically(true);
        altWebView.getSettings().setJavaScriptEnabled(true);
        altWebView.getSettings().setDomStorageEnabled(true);
        altWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        altWebView.setBackgroundColor(getResources().getColor(R.color.colorBackground));

        // Silent, because onResume reports the screen once the activity starts.
        loadUrl(url, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause caused by finishing is not reported as "pause".
        if (!this.isFinishing()) {
            paused = true;
            analytics.setUserState("pause");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reports the current state on every resume, restarts the progress bar at 0 and
        // broadcasts OPEN_URL.
        if (exitPopupShowing) {
            analytics.setUserState("web-view-exit-popup");
        } else {
            analytics.setUserStateWithPayload("screen-web-view", currentUrl);
        }
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);

        Intent intent = new Intent("OPEN_URL");
        sendBroadcast(intent);

        paused = false;
    }
}
