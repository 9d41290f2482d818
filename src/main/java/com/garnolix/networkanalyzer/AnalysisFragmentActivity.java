/*
 * Screen shown while a remote-configured analysis runs: it cycles five logo frames, shows a
 * progress bar and weights its top area by orientation. onCreate sets up the analysis controller
 * with the stored API key and, if present, a client id, parses a JSON config from the launching
 * intent and starts the analysis. The handler's callbacks move the progress bar, toggle the
 * application's lock, keep or release the screen-on flag and finish the activity. onResume and
 * onPause start and stop the frame loop and report user state to the controller, and dismissing
 * the no-WiFi dialog also finishes the activity.
 */
package com.garnolix.networkanalyzer;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.widget.ContentLoadingProgressBar;

import com.garnolix.androidsdk.GarnoLixAnalysisHandler;
import com.garnolix.networkanalyzer.base.BaseActivity;
import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.dialogs.NoWifiDialog;
import com.garnolix.onenz.R;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisFragmentActivity extends BaseActivity {

  private LinearLayout topLayout;

  private ImageView logoView;
  private Handler handler;
  /**
   * Set by each finishing path; once true, onPause no longer reports the pause state.
   */
  private boolean analysisDone = false;
  private static String TAG = "ANALYSIS_FRAGMENT";
  /**
   * Frame is chosen by frameIndex % 5, so index 7 shows speedtest3.
   */
  private int frameIndex;
  private static int animationIntervalMs = 500; // 0.5 seconds
  private Runnable animationTask = new Runnable()
  {
    @Override
    public void run()
    {
      // Frames advance only while both handler and logo view are set.
      if (handler != null && logoView != null) {

        if (frameIndex % 5 == 0) {
          logoView.setImageDrawable(getResources().getDrawable(R.drawable.speedtest1));
        } else if (frameIndex % 5 == 1) {
          logoView.setImageDrawable(getResources().getDrawable(R.drawable.speedtest2));
        } else if (frameIndex % 5 == 2) {
          logoView.setImageDrawable(getResources().getDrawable(R.drawable.speedtest3));
        } else if (frameIndex % 5 == 3) {
          logoView.setImageDrawable(getResources().getDrawable(R.drawable.speedtest4));
        } else if (frameIndex % 5 == 4) {
          logoView.setImageDrawable(getResources().getDrawable(R.drawable.speedtest5));
        }
        frameIndex++;
      }

      // Reposts itself, so the loop runs until onPause removes the callback.
      handler.postDelayed(this, animationIntervalMs);
    }
  };

  @Override
  public void onBackPressed() {
    // Sends the task to the background instead of finishing, so the activity and its running
    // analysis stay alive.
    moveTaskToBack(true);
  }
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Log.d(TAG, "onconfig changed");

    int orientation = newConfig.orientation;
    LinearLayout.LayoutParams topParams = null;

    // Weight 5 in landscape, 6 in portrait; any other orientation leaves the layout as it is.
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      Log.d("TAG", "land");
      topParams = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT,
              5
               );
    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      topParams = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT,
              6
               );
    }
    else {
      return;
    }
    topLayout.setLayoutParams(topParams);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Runs first because the fields at the end of the class are read below and are set nowhere
    // else in this class.
    getComponent().inject(this);
    setContentView(R.layout.activity_analysis_fragment_running);

    headerBinder.bindHeader(findViewById(R.id.header_username_wrapper));


    topLayout = findViewById(R.id.topll);
    logoView = findViewById(R.id.speed_test_running_logo);
    progressBar = findViewById(R.id.analysis_progress_bar_step_1);

    LinearLayout.LayoutParams topParams = null;

    Configuration newConfiguration = getResources().getConfiguration();
    int orientation = newConfiguration.orientation;
    // Unlike onConfigurationChanged, any non-portrait value, including undefined, gets weight 5
    // here.
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      topParams = new LinearLayout.LayoutParams(
               ViewGroup.LayoutParams.MATCH_PARENT,
               ViewGroup.LayoutParams.MATCH_PARENT,
               6
               );
    } else {
      topParams = new LinearLayout.LayoutParams(
               ViewGroup.LayoutParams.MATCH_PARENT,
               ViewGroup.LayoutParams.MATCH_PARENT,
               5
               );
    }
    topLayout.setLayoutParams(topParams);
    // Dismissing the dialog runs completionCallback, which closes this screen.
    noWifiDialog.setDismissCallback(completionCallback);

    // Stretches the bar three times vertically.
    progressBar.setScaleY(3f);

    progressBar.show();

    UUID uuid = appSettings.getClientId();
    if (uuid != null) {
      analysisController.initWithApiKeyAndUuid(appSettings.getApiKey(), uuid);
    } else {
      analysisController.initWithApiKey(appSettings.getApiKey());
    }
    try {
      Intent i = getIntent();
      String config = i.getStringExtra("REMOTE_CONTROL_ANALYSIS_CONFIG");
      // A missing extra is raised as JSONException so the same catch covers missing and malformed
      // config; either way no analysis starts and the screen stays open.
      if (config == null) throw new JSONException("no analysis config");
      JSONObject jsonObject = new JSONObject(config);
      Log.d(TAG, "Client config obj is: " + jsonObject.toString());
      analysisController.startAnalysisFragment(jsonObject, new GarnoLixAnalysisHandler()
      {
        @Override
        public void onAnalysisComplete(boolean success)
        {
          Log.d(TAG, "Analysis complete");
          // Set to 100 whether or not the analysis succeeded.
          progressBar.setProgress(100);
          ((MainApplication) getApplication()).setLocked(false);
          analysisDone = true;
          // Success closes the screen at once; failure keeps it visible for 8000 ms first.
          if (success) {
            new Handler(getMainLooper()).post(new Runnable()
            {
              @Override
              public void run()
              {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finish();
              }
            });
          } else {
            new Handler(getMainLooper()).postDelayed(new Runnable()
            {
              @Override
              public void run()
              {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finish();
              }
            }, 8000);
          }

        }

        @Override
        public void onErrorInvalidApiKey()
        {
          ((MainApplication)getApplication()).setLocked(false);
          // Posting to the main looper keeps the window and finish calls on the main thread
          // whatever thread delivers this callback.
          new Handler(getMainLooper()).postDelayed(new Runnable()
          {
            @Override
            public void run()
            {
              analysisDone = true;
              getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
              finish();
            }
          }, 0);
        }

        @Override
        public void onErrorAnalysisAlreadyRunning()
        {
          ((MainApplication)getApplication()).setLocked(false);
        }

        @Override
        public void onErrorNoInternetConnection()
        {
          ((MainApplication)getApplication()).setLocked(false);
          new Handler(getMainLooper()).postDelayed(new Runnable()
          {
            @Override
            public void run()
            {
              analysisDone = true;
              getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
              finish();
            }
          }, 0);
        }

        @Override
        public void onErrorNoWifi()
        {
          ((MainApplication)getApplication()).setLocked(false);
          // Instead of finishing, shows the dialog; the screen closes through completionCallback
          // when the dialog is dismissed.
          new Handler(getMainLooper()).postDelayed(new Runnable()
          {
            @Override
            public void run()
            {
              analysisController.setUserState("no-wifi-analysis");
              noWifiDialog.show(getSupportFragmentManager(), "Dialog03NoWifi");
            }
          }, 0);

        }

        @Override
        public boolean onLocationServicesDisabled()
        {
          return false;
        }

        @Override
        public boolean onMissingLocationPermission()
        {
          return false;
        }

        @Override
        public void onWarningBatterySaverOn()
        {

        }


        @Override
        public void onAnalysisStarted()
        {
          ((MainApplication)getApplication()).setLocked(true);
          // Cleared again on every path that finishes the activity.
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          progressBar.setProgress(0);
        }
        @Override
        public void onAnalysisProgress(float progress, int remainingSec)
        {
          Log.d(TAG, "Progress is: "  + progress);
          // Scales a 0 to 1 fraction to the bar's range: 0.42 becomes 42.
          progressBar.setProgress((int) (progress * 100));
        }
        @Override
        public void onDataPersisted() {

        }

      }
        );
    } catch (JSONException e) {
      Log.d(TAG, "Exception is: " +  e.toString());
      e.printStackTrace();
    }


  }

  @Override
  protected void onPause() {
    super.onPause();
    handler.removeCallbacks(animationTask);
    // Nulling the handler makes animationTask skip frame changes if it still runs.
    handler = null;
    // Reports pause only while the analysis has not finished.
    if (!analysisDone) {
      analysisController.setUserState("pause");
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // A fresh handler on the main looper each resume; the first frame follows after 5 ms.
    handler = new Handler();
    handler.postDelayed(animationTask, 5);
    analysisController.setUserState("screen-analysis-fragment");
    // Sent on every resume, not only the first.
    sendBroadcast(new Intent("START_ANALYSIS_FRAGMENT"));
  }

  /**
   * Marks the analysis done and finishes on the main thread.
   */
  private final MainThreadCallback<Void> completionCallback = new MainThreadCallback<Void>()
  {
    @Override
    public void onResult(Void aVoid)
    {
      analysisDone = true;
      new Handler(getMainLooper()).post(new Runnable()
      {
        @Override
        public void run()
        {
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          finish();
        }
      });
    }
  };

  ContentLoadingProgressBar progressBar;
  AppSettings appSettings;
  NoWifiDialog noWifiDialog;
  HeaderBinder headerBinder;
  GarnoLixHelper analysisController;
}
