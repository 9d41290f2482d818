package com.garnolix.androidsdk;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Keep;

import com.garnolix.androidsdk.helpers.CrashHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * This class is how you will interface with GarnoLix Analysis and any GarnoLix services
 * related to the given API key.
 */
@Keep
public class GarnoLixApi {

  /** used to identify the current version of this android sdk. */
  @Keep public static final String SDK_VERSION = "9.6.0";

  @Keep public static final int HEALTH_CHECK_COMPLETE_SENDING_DATA = 1;

  /** wifi is turned off */
  @Keep public static final int HEALTH_CHECK_ERROR_NO_WIFI = 2;

  /** system already started running healthcheck analysis */
  @Keep public static final int HEALTH_CHECK_ANALYSIS_RUNNING = 3;

  /** no internet, retry required */
  @Keep public static final int HEALTH_CHECK_ERROR_NO_INTERNET_RETRY_REQUIRED = 4;

  /** all health checks are successful */
  @Keep public static final int HEALTH_CHECK_SUCCESS = 0;

  /** instances per context, keyed by api key (and api key plus user id) */
  private static final Map<Context, Map<String, GarnoLixApi>> contextMap =
      new HashMap<Context, Map<String, GarnoLixApi>>();

  /** API Handler */
  private final GarnoLixApiInternal mGarnoLixApi;

  /** creates the internal api for the given context and apiKey. */
  private GarnoLixApi(Context context, String apiKey) {
    // Validation runs before the internal api is created. If it throws, getInstance stores no
    // instance for this key, though an empty map for the context may already have been added.
    if (context == null) {
      throw new IllegalArgumentException("No context provided");
    }

    if (apiKey == null) {
      throw new IllegalArgumentException("No ApiKey provided");
    }

    mGarnoLixApi = new GarnoLixApiInternal(context, apiKey);
  }

  /**
   * As above, but userId is also required and is handed to the internal api.
   */
  private GarnoLixApi(Context context, String apiKey, UUID userId) {
    if (context == null) {
      throw new IllegalArgumentException("No context provided");
    }

    if (apiKey == null) {
      throw new IllegalArgumentException("No ApiKey provided");
    }

    if (userId == null) {
      throw new IllegalArgumentException("No UserId provided");
    }

    mGarnoLixApi = new GarnoLixApiInternal(context, apiKey, userId);
  }

  /** Use this function to get the GarnoLixApi instance for a context and apiKey. */
  public static synchronized GarnoLixApi getInstance(Context context, String apiKey) {
    // The class-wide lock serializes all getInstance calls, so one context and key always yield a
    // single shared instance. Instances are kept for the application context, so an Activity and
    // its Application share one and no Activity is held. Nothing in this class removes entries.
    if (context != null) context = context.getApplicationContext();
    if (!contextMap.containsKey(context)) {
      contextMap.put(context, new HashMap<String, GarnoLixApi>());
    }

    Map<String, GarnoLixApi> keyMapping = contextMap.get(context);

    if (!keyMapping.containsKey(apiKey)) {
      keyMapping.put(apiKey, new GarnoLixApi(context, apiKey));
    }

    return keyMapping.get(apiKey);
  }

  /** Use this function to get a GarnoLixApi instance associated with a unique userId. */
  public static synchronized GarnoLixApi getInstance(Context context, String apiKey, UUID userId) {
    if (context != null) context = context.getApplicationContext();
    if (!contextMap.containsKey(context)) {
      contextMap.put(context, new HashMap<String, GarnoLixApi>());
    }

    Map<String, GarnoLixApi> keyMapping = contextMap.get(context);

    // The cache key is apiKey followed by userId.toString(): apiKey "k" with UUID u gives "k" + u.
    // It shares the map with the plain apiKey entries.
    if (!keyMapping.containsKey(apiKey + userId)) {
      keyMapping.put(apiKey + userId, new GarnoLixApi(context, apiKey, userId));
    }

    // Filled only when absent. The first userId instance becomes what getInstance(context, apiKey)
    // returns, but an instance already made without a userId is kept, and later userIds never
    // replace it.
    if (!keyMapping.containsKey(apiKey)) {
      keyMapping.put(apiKey, keyMapping.get(apiKey + userId));
    }

    return keyMapping.get(apiKey + userId);
  }

  /**
   * Unlike the wrapped methods below, exceptions from the internal call reach the caller here.
   */
  public void setSpeedTestCallback(GarnoLixCallback<Pair<Double, Double>> callback) {
    mGarnoLixApi.setSpeedTestCallback(callback);
  }

  /**
   * @exclude prepares this android device to receive live view commands
   */
  @Keep
  public void connectLiveViewClient() {
    // Failures are reported to CrashHandler and swallowed, so the caller gets no sign that the
    // call failed. Most methods below follow this pattern.
    try {
      mGarnoLixApi.connectLiveView();
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * @exclude prepares this android device to receive remote control commands
   */
  @Keep
  public void connectRemoteControlClient() {
    try {
      mGarnoLixApi.connectRemoteControl();
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  @Keep
  public void connectProxyClient() {
    try {
      mGarnoLixApi.connectProxy();
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * @exclude disconnects current live view session
   */
  @Keep
  public void disconnectLiveViewClient() {
    try {
      mGarnoLixApi.disconnectLiveView();
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * @exclude disconnects current remote control session
   */
  @Keep
  public void disconnectRemoteControlClient() {
    try {
      mGarnoLixApi.disconnectRemoteControl();
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  @Keep
  public void disconnectProxyClient() {
    try {
      mGarnoLixApi.disconnectProxy();
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * @param liveViewHandler
   * @exclude assign class to receive live view commands
   */
  @Keep
  public void setLiveViewHandler(GarnoLixLiveViewHandler liveViewHandler) {
    try {
      mGarnoLixApi.setLiveViewHandler(liveViewHandler);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * @param callback
   * @exclude assign class to receive proxy commands
   */
  @Keep
  public void setProxyClientHandler(GarnoLixProxyHandler callback) {
    try {
      mGarnoLixApi.setProxyHandler(callback);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * @param remoteControlHandler
   * @exclude assign class to receive remote control commands
   */
  @Keep
  public void setRemoteControlHandler(GarnoLixRemoteControlHandler remoteControlHandler) {
    try {
      mGarnoLixApi.setRemoteControlHandler(remoteControlHandler);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  @Keep
  public void liveViewInitializeRoom() {
    try {
      mGarnoLixApi.initializeLiveViewRoom();
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * @exclude
   */
  @Keep
  public void liveViewSendState(String features) {
    try {
      mGarnoLixApi.sendLiveViewState(features);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * @exclude
   */
  @Keep
  public void remotePhotoOpened() {
    try {
      mGarnoLixApi.notifyImageOpened();
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * @exclude
   */
  @Keep
  public void remotePhotoClosed() {
    try {
      mGarnoLixApi.notifyImageClosed();
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * @exclude
   */
  @Keep
  public void remoteControlSendFeatures(List<String> features) {
    try {
      mGarnoLixApi.sendRemoteControlFeatures(features);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * @exclude
   */
  @Keep
  public void remoteControlPause() {
    try {
      mGarnoLixApi.notifyRemoteControlPaused();
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * @exclude
   */
  @Keep
  public void remoteControlResume() {
    try {
      mGarnoLixApi.notifyRemoteControlResumed();
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * There is no try block, so exceptions from getClientConfig propagate to the caller.
   */
  public void getClientConfig(GarnoLixCallback<JSONObject> callback) {
    mGarnoLixApi.getClientConfig(callback);
  }

  /**
   * @param callback receives back either true, or false depending on whether phone number was sent
   */
  @Keep
  public void sendPostSurveyPhoneNo(String phoneNo, GarnoLixCallback<Boolean> callback) {
    // Exceptions from sendSurveyPhoneNumber propagate to the caller instead of being reported to
    // CrashHandler.
    mGarnoLixApi.sendSurveyPhoneNumber(phoneNo, callback);
  }

  public void sendMoodPanelSelection(
      String screenId, String mood, GarnoLixCallback<Boolean> callback) {
    // Not wrapped either, so exceptions from sendMoodPanelSelection propagate.
    mGarnoLixApi.sendMoodPanelSelection(screenId, mood, callback);
  }

  /**
   * @param hasOptedIn set to true if user has opted in
   * @param callback receives back either true, or false depending on whether it was sent
   */
  @Keep
  public void sendPostSurveyOptInResult(boolean hasOptedIn, GarnoLixCallback<Boolean> callback) {
    // Not wrapped either, so exceptions from setOptIn propagate.
    mGarnoLixApi.setOptIn(hasOptedIn, callback);
  }

  /**
   * @exclude
   */
  @Keep
  public synchronized void appResume() {
    // appResume and appPause are synchronized, so their listening calls on one instance never run
    // at the same time.
    try {
      mGarnoLixApi.notifyAppResumed();
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * @exclude
   */
  @Keep
  public synchronized void appPause() {
    try {
      mGarnoLixApi.notifyAppPaused();
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * @exclude used to send state objects
   */
  @Keep
  public synchronized void sendUserStateData(JSONObject screenState) {
    try {
      mGarnoLixApi.sendUserStateData(screenState);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  @Keep
  public void addCustomIp(String ip) {
    try {
      mGarnoLixApi.addCustomIp(ip);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  @Keep
  public void checkWiFiPasswordForSpecialCharacters(String password) {
    try {
      mGarnoLixApi.checkWiFiPasswordForSpecialCharacters(password);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * adds a status object
   *
   * @param name name used to store value under
   * @param value string value used if you wish to save states or answers
   */
  @Keep
  public void addStatusObject(String name, String value) {
    try {
      mGarnoLixApi.addStatusObject(name, value);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /** clears all status objects */
  @Keep
  public void clearStatusObjects() {
    try {
      mGarnoLixApi.clearStatusObjects();
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * start the health check process using this function
   *
   * @param finishedCallback receives the result of the health check
   * @param progressCallback receives the progress of the health check
   */
  @Keep
  public synchronized void startHealthCheck(
      GarnoLixCallback<Integer> finishedCallback, GarnoLixCallback<Float> progressCallback) {
    try {
      // Synchronized with the other health check and analysis calls on this instance, so starting,
      // cancelling and retrying cannot interleave in their synchronous part.
      mGarnoLixApi.startHealthCheck(finishedCallback, progressCallback);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * @param jsonObjectAsString additional health check configuration as a json string
   */
  @Keep
  public synchronized void setAdditionalHealthCheckConfig(String jsonObjectAsString) {
    try {
      mGarnoLixApi.setCustomJson(jsonObjectAsString);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /** destroys the internal api */
  @Keep
  public synchronized void destroy() {
    // The instance stays cached by getInstance, so later getInstance calls for the same context
    // and key return this same object after destroy.
    try {
      mGarnoLixApi.destroy();
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /** cancel health check submission */
  @Keep
  public synchronized void cancelHealthCheckSubmission() {
    try {
      mGarnoLixApi.resetHealthCheck();
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  @Keep
  public synchronized void retryHealthCheckSubmission(GarnoLixCallback<Integer> finishedCallback) {
    try {
      mGarnoLixApi.checkHealthCheckSession(finishedCallback);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  @Keep
  public synchronized void runAnalysisFragment(
      JSONObject metaData, GarnoLixAnalysisHandler analysisHandler) {
    try {
      // getUserId reports its own errors and yields null, so this line logs "USERID: null" rather
      // than throwing.
      Log.d("XD", "USERID: " + getUserId());
      // Runs first; if it throws, the fragment analysis is not started and the error is reported.
      mGarnoLixApi.initialFragmentAnalysisVariables();
      mGarnoLixApi.runAnalysisFragment(metaData, analysisHandler);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * runs the analysis
   *
   * @param analysisHandler receives the analysis events
   */
  @Keep
  public synchronized void runAnalysis(GarnoLixAnalysisHandler analysisHandler) {
    try {
      Log.d("XD", "USERID: " + getUserId());
      mGarnoLixApi.runAnalysis(analysisHandler);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * runs a quick analysis
   *
   * @param analysisHandler receives the analysis events
   */
  @Keep
  public synchronized void runQuickAnalysis(GarnoLixAnalysisHandler analysisHandler) {
    try {
      mGarnoLixApi.runQuickAnalysis(analysisHandler);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /** replace the flow choice */
  @Keep
  public void replaceFlowChoice(String newFlowChoice) {
    try {
      mGarnoLixApi.setAnalysisLabel(newFlowChoice);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /** enables or disables the local battery saver check */
  @Keep
  public void setCheckForBatterySaver(boolean useBatteryCheck) {
    // There is no try block, so exceptions propagate to the caller.
    mGarnoLixApi.setCheckForBatterySaver(useBatteryCheck);
  }

  /**
   * sets the user's name
   *
   * @param firstName first name
   * @param lastName last name
   */
  @Keep
  public void setName(String firstName, String lastName) {
    try {
      mGarnoLixApi.setName(firstName, lastName);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * sets the user's email
   *
   * @param email the email address
   */
  @Keep
  public void setEmail(String email) {
    try {
      mGarnoLixApi.setEmail(email);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  @Keep
  public void generateUsername(GarnoLixCallback<String> callback) {
    try {
      mGarnoLixApi.generateUsername(callback);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * set username
   *
   * @param username preferred username
   */
  @Keep
  public void setUsername(String username) {
    try {
      mGarnoLixApi.setUsername(username);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  /**
   * report an api event
   *
   * @param eventName name of the event
   */
  @Keep
  public void trackEvent(String eventName) {
    try {
      mGarnoLixApi.trackEvent(eventName);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  @Keep
  public void trackPhoto(byte[] byteArray, GarnoLixCallback<Boolean> finishedCallback) {
    try {
      mGarnoLixApi.trackPhoto(byteArray, finishedCallback);
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
  }

  @Keep
  public String getUserId() {
    try {
      // Returns null both when the internal call fails and when it returns null, so callers cannot
      // tell the two apart.
      return mGarnoLixApi.getUserId();
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
    return null;
  }

  @Keep
  public synchronized String getSelfHelpUrl() {
    try {
      // Synchronized, unlike getUserId; it returns null after a reported failure.
      return mGarnoLixApi.getSelfHelpUrl();
    } catch (Exception e) {
      CrashHandler.getInstance().reportException(e);
    }
    return null;
  }
}
