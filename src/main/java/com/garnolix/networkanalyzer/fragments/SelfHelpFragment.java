/*
 * Loads a self-help web page and shows one of three views: loading, the page, or an error with
 * retry. loadUrl shows loading and arms a 15 s timeout; after the page finishes, a poll asks the
 * page every 100 ms whether an element with id startPage exists and reveals the web view once it
 * does. Errors on the requested URL, any HTTP or SSL error, or the timeout switch to the error
 * view. setUpViews must have run before loadUrl or goBack, which use the bound webView.
 */
package com.garnolix.networkanalyzer.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;

import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.custom.FieldBinding;
import com.garnolix.networkanalyzer.custom.TypeBinding;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.onenz.R;

@TypeBinding(id = R.layout.fragment_07_selfhelp)
public class SelfHelpFragment extends BaseUserFragment {

    @FieldBinding(id = R.id.web_view)
    public WebView webView;

    @FieldBinding(id =  R.id.self_help_start_over_button)
    public AppCompatButton startOverButton;

    @FieldBinding(id = R.id.error_view)
    public View errorView;

    @FieldBinding(id = R.id.retry_button)
    public Button retryButton;

    @FieldBinding(id = R.id.loading_view)
    public View loadingView;

    /**
     * These hide the same-named fields of the base classes and are filled by
     * SelfHelpFragmentMembers.
     */
    Context context;

    AppConfig localizer;

    GarnoLixHelper analytics;

    /**
     * Stored URL without the theme suffix; used as the prefix for matching failing requests and
     * reloaded on retry.
     */
    private String url;
    private MainThreadCallback<Void> callback;
    /**
     * Set when the requested URL fails so the onPageFinished that follows does not start polling;
     * cleared on retry.
     */
    public Boolean loadFailed = false;

    View.OnClickListener startOverListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The positive button hands control back through the callback; the negative listener
            // is empty, so it only closes the dialog.
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(localizer.getTranslationOr("selfHelpStartOverTitle", R.string.self_help_start_over_title))
                    .setMessage(localizer.getTranslationOr("selfHelpStartOverMessage", R.string.self_help_start_over_message))
                    .setPositiveButton(localizer.getTranslationOr("selfHelpStartOverConfirm", R.string.self_help_start_over_confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onResult(null);
                        }
                    })
                    .setNegativeButton(localizer.getTranslationOr("selfHelpStartOverCancel", R.string.self_help_start_over_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();

            // AlertDialog buttons exist only once the dialog is shown, so their colors are set in
            // onShow.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorDialogButton));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorDialogButton));
                }
            });

            dialog.show();
        }
    };

    View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cleared before reloading so the next onPageFinished can start polling again.
            loadFailed = false;
            loadUrl(url);
        }
    };

    WebViewClient webViewClient = new WebViewClient(){

        @Override
        public void onPageFinished(WebView view, String url) {
            if(loadFailed == false) {
                // Start polling for the start page and arm the load timeout shortly after the page finishes
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This arms a further 15 s timeout beside the one from loadUrl;
                        // removeCallbacksAndMessages(null) in showWebView and showError drops
                        // every pending one.
                        pollHandler.postDelayed(pollRunnable, 100);
                        timeoutHandler.postDelayed(timeoutRunnable, 15000);
                    }
                }, 600);
                Log.e("GKGK", "onPageFinished");
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Not implemented
        }

        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            boolean isError = false;
            // Only failures whose URL starts with the stored url count: the loaded URL is url plus
            // an appTheme suffix, so it matches, while a sub-resource from another address does
            // not.
            if(failingUrl.indexOf(SelfHelpFragment.this.url) == 0) {
                isError = true;
            }
            Log.e("GKGK", "onReceivedError");
            if(isError == true) {
                SelfHelpFragment.this.loadFailed = true;
                SelfHelpFragment.this.showError();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            boolean isError = false;
            if(request.getUrl().toString().indexOf(SelfHelpFragment.this.url) == 0) {
                isError = true;
            }

            Log.e("GKGK", "onReceivedError");
            if(isError == true) {
                SelfHelpFragment.this.loadFailed = true;
                SelfHelpFragment.this.showError();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Log.e("GKGK", "onReceivedHttpError");
            SelfHelpFragment.this.showError();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.e("GKGK", "onReceivedSslError");
            SelfHelpFragment.this.showError();
        }
    };

    public SelfHelpFragment() {
        // A static WebView setting, so it turns off remote content debugging for every WebView in
        // the process.
        WebView.setWebContentsDebuggingEnabled(false);
    }

    /**
     * Handlers built without a looper bind to the creating thread's looper; the timeout stops
     * polling and shows the error view.
     */
    Handler timeoutHandler = new Handler();
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            pollHandler.removeCallbacksAndMessages(null);
            showError();
        }
    };

    final Handler pollHandler = new Handler();
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // The script returns the match count as a string: "1" reveals the page, any other
            // count keeps the loading view and polls again in 100 ms until found or until the
            // timeout drops the pending poll.
            webView.evaluateJavascript("document.querySelectorAll('#startPage').length", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.i("GKGK", String.valueOf(s));
                    if (Integer.parseInt(s) == 1) {
                        showWebView();
                    } else {
                        webView.setVisibility(View.GONE);
                        errorView.setVisibility(View.GONE);
                        loadingView.setVisibility(View.VISIBLE);
                        pollHandler.postDelayed(pollRunnable, 100);
                    }
                }
            });
        }
    };

    WebChromeClient chromeClient = new WebChromeClient(){
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // window.open or target=_blank requests land in a fresh WebView whose client hands the
            // first URL to an ACTION_VIEW intent and returns true so it loads nothing itself; this
            // needs setSupportMultipleWindows(true) from setUpViews.
            WebView newWebView = new WebView(view.getContext());
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browser);
                    return true;
                }
            });
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    };


    private void showError() {
        timeoutHandler.removeCallbacksAndMessages(null);
        webView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    private void showWebView() {
        timeoutHandler.removeCallbacksAndMessages(null);
        pollHandler.removeCallbacksAndMessages(null);
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void setUpViews() {
        super.setUpViews();

        // If the layout has no web_view, no clients or button listeners are set.
        if (webView != null) {
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(chromeClient);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportMultipleWindows(true);
            startOverButton.setOnClickListener(startOverListener);
            retryButton.setOnClickListener(retryListener);
        }
    }

    public void goBack() {
        // Runs the page's own window.backPress through a javascript: URL; it has effect only if
        // the loaded page defines that function.
        webView.loadUrl("javascript:window.backPress();");
    }

    public void loadUrl(String url) {
        this.url = url;
        // The suffix begins with '&', so url must already carry a query string; e.g. a url ending
        // in ?id=7 is loaded as ?id=7&appTheme= followed by the theme string.
        webView.loadUrl(url + "&appTheme=" + getString(R.string.self_help_theme));
        webView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        // The timeout stays pending until showWebView or showError removes it, so a page that
        // never reaches the start page ends on the error view.
        timeoutHandler.postDelayed(timeoutRunnable, 15000);
    }

    public void setCallback(MainThreadCallback<Void> callback) {
        this.callback = callback;
    }
}
