/*
 * Connects the camera screens to the GarnoLix SDK object held in api, and to a backend reached
 * through a Volley queue built once in the constructor. Screen changes come in through
 * setUserState or setUserStateWithPayload. Each one forwards the state to the SDK and keeps at
 * most one POST chain to the backend's user-app-state route running, using userState, sentState
 * and sendPending to merge changes made while a request is in flight. Client configuration is read
 * from AppSettings at construction, replaced by resolveApiKey or fetchClientConfig and written
 * back, and it overrides the built-in texts and the next-to-router choice. An init method must set
 * api before any method that calls it without a null check.
 */
package com.garnolix.networkanalyzer.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.garnolix.androidsdk.http.ServerSetting;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garnolix.androidsdk.GarnoLixAnalysisHandler;
import com.garnolix.androidsdk.GarnoLixApi;
import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.networkanalyzer.AppSettings;
import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.onenz.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the GarnoLix SDK and the backend for the camera screens; most calls go through api, so
 * initWithApiKey or initWithApiKeyAndUuid must run first or those methods throw on a null api.
 */
public class GarnoLixHelper {

    /**
     * Used for resources, package info and the Volley queue; activity is used only to read strings
     * in the text getters.
     */
    private final Context context;
    private final Activity activity;

    private final WifiManager wifiManager;
    private final RequestQueue requestQueue;

    /**
     * Null until one of the init methods runs; sendUserState, syncUserState and trackEvent check
     * for that, but the other api callers do not.
     */
    private GarnoLixApi api;
    private String apiKey;

    /**
     * Resolved once here and used by resolveApiKey, while syncUserState resolves the same string
     * resource again on each call.
     */
    private final String baseUrl;
    private AppSettings appSettings;
    /**
     * May be null; every reader checks for null before using it.
     */
    private JSONObject clientConfig;

    /**
     * State carried by the request now in flight, compared with userState when that request ends.
     */
    private String sentState = null;
    /**
     * Latest state asked for; while it is null syncUserState sends nothing.
     */
    private String userState = null;
    /**
     * True while a POST chain runs, so the set methods only update userState instead of queueing
     * another request.
     */
    private boolean sendPending;

    GarnoLixHelper(Context context, Activity activity, AppSettings appSettings, WifiManager wifiManager) {
        this.context = context;
        this.activity = activity;
        this.appSettings = appSettings;
        this.wifiManager = wifiManager;

        requestQueue = Volley.newRequestQueue(context);

        baseUrl = ServerSetting.url(context.getResources().getString(R.string.route_this_base_url));

        // Fills clientConfig from stored settings so the text getters can use it before any
        // network reply arrives.
        loadConfig();
    }

    /**
     * Reports a screen change to the SDK, separate from the backend POST; it is skipped before
     * init, and a JSON or package lookup failure drops the report.
     */
    private void sendUserState(String state, String payload) {
        if (api == null) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("screen", state);
            json.put("bundleId", context.getPackageName());
            json.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            Log.d("GarnoLixHelper", "sends message to server: " + json.toString());

            // When payload is null the key is left out of the JSON entirely.
            if (payload != null) {
                json.put("payload", payload);
            }

            api.sendUserStateData(json);
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            return;
        }
    }

    /**
     * Replaces api with the SDK instance for this key and turns on the battery saver check.
     */
    public void initWithApiKey(String apiKey) {
        this.apiKey = apiKey;
        api = GarnoLixApi.getInstance(context, apiKey);
        api.setCheckForBatterySaver(true);
    }

    public void setBatterySaverCheck(boolean enabled) {
        api.setCheckForBatterySaver(enabled);
    }

    public void setSpeedTestCallback(GarnoLixCallback<Pair<Double, Double>> callback) {
        api.setSpeedTestCallback(callback);
    }

    /**
     * Same as initWithApiKey but hands the given UUID to the SDK as well.
     */
    public void initWithApiKeyAndUuid(String apiKey, UUID uuid) {
        this.apiKey = apiKey;
        api = GarnoLixApi.getInstance(context, apiKey, uuid);
        api.setCheckForBatterySaver(true);
    }

    /** Sends the state again if it changed while the last request ran; otherwise the chain ends. */
    private void sendNewerStateOrEnd() {
        // Example: a request for "A" is running and setUserState("B") only sets userState; here
        // "B" differs from sentState "A", so "B" is sent and the chain continues with sendPending
        // still true.
        if (!userState.equals(sentState)) {
            sentState = userState;
            syncUserState();
            return;
        }
        sendPending = false;
    }

    /**
     * Posts userState together with the SDK user id; the chain runs through sendNewerStateOrEnd
     * until no newer state is left.
     */
    public void syncUserState() {
        // Clearing sendPending on a missing key, api, user id or state lets the next set call
        // start a fresh chain.
        if (appSettings.getApiKey() == null || api == null || api.getUserId() == null || userState == null) {
            sendPending = false;
            return;
        }

        final String url = ServerSetting.url(context.getString(R.string.route_this_base_url)) + "/user-app-state";

        JSONObject data = new JSONObject();

        // A JSON failure is only logged, and the body then holds whatever fields were put before
        // it.
        try {
            data.put("clientId", api.getUserId());
            data.put("state", userState);
        } catch (JSONException e) {
            Log.e("GarnoLixHelper", "JSON Error");
        }
        final String requestBody = data.toString();

        Request<String> postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("GarnoLixHelper", response);
                JSONObject json;
                try {
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    Log.e("GarnoLixHelper", "JSON Error");
                    json = null;
                }
                // optString turns a boolean true into "true" as well, so either form of the
                // success flag counts.
                if (json == null || !json.optString("success").equals("true")) {
                    Log.e("GarnoLixHelper", "API Error");
                } else {
                    Log.e("GarnoLixHelper", "Success");
                }
                // Either way the state is sent again if it changed while this request ran; a
                // failed reply with an unchanged state ends the chain without retrying.
                sendNewerStateOrEnd();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("GarnoLixHelper", "Internet Error");
                // A network error ends the chain like a failed reply; only a newer state is sent.
                sendNewerStateOrEnd();
            }
        }) {
            @Override
            public byte[] getBody() {
                // Sends the JSON text as UTF-8 bytes to match the JSON content type declared
                // below.
                try {
                    return requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.e("GarnoLixHelper", "Unsupported Encoding Error");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Adds the key from AppSettings to Volley's default headers; this request is only
                // built when that key is non-null.
                Map<String, String> headers = new HashMap<>(super.getHeaders());
                headers.put("X-RT-API-KEY", appSettings.getApiKey());
                return headers;
            }
        };
        // One attempt only with an 8 second timeout; the error listener sends again only a newer
        // state.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0f));

        requestQueue.add(postRequest);
    }

    public void trackEvent(String name) {
        if (api != null) {
            api.trackEvent(name);
        }
    }

    /**
     * Always forwards the state to the SDK, but starts a backend POST only when no chain is
     * pending; otherwise the running chain picks up the latest state when it ends, so states set
     * in between may never reach the backend.
     */
    public void setUserState(String state) {
        Log.e("GarnoLixHelper", "User state: " + state);

        sendUserState(state, null);

        userState = state;
        if (!sendPending) {
            sendPending = true;
            sentState = state;
            syncUserState();
        }
    }

    /**
     * Same flow as setUserState; the payload goes only into the SDK report, and the backend POST
     * carries the state alone.
     */
    public void setUserStateWithPayload(String state, String payload) {
        Log.e("GarnoLixHelper", "User state: " + state);

        sendUserState(state, payload);

        userState = state;
        if (!sendPending) {
            sendPending = true;
            sentState = state;
            syncUserState();
        }
    }

    /**
     * Looks up an API key for an auth code and posts the outcome through a main-thread handler
     * made here. The callback gets (key, null) on success, (null, "invalidCode") when the key is
     * missing or the reply cannot be parsed, and (null, "noInternet") on a network error.
     */
    public void resolveApiKey(String authCode, MainThreadCallback<Pair<String, String>> callback) {
        final Handler handler = MainThreadCallback.createMainHandler();

        // Uri.encode keeps a code with reserved characters as a single query value.
        final String url = baseUrl + "/resolve-api-key?query=" + Uri.encode(authCode);

        final StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String key = json.optString("apiKey", null);

                    // Replaced even when no key comes back; a reply without clientConfig stores
                    // null.
                    clientConfig = json.optJSONObject("clientConfig");
                    appSettings.setClientConfig(clientConfig);

                    callback.postResult(handler, new Pair<>(key, key == null ? "invalidCode" : null));
                } catch (JSONException e) {
                    callback.postResult(handler, new Pair<>(null, "invalidCode"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.postResult(handler, new Pair<>(null, "noInternet"));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>(super.getHeaders());
                headers.put("X-RT-API-KEY", appSettings.getApiKey());

                // Use the first default locale, or the second one if the first has no country
                Locale locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
                LocaleListCompat defaultLocales = LocaleListCompat.getDefault();
                Locale firstDefaultLocale = defaultLocales.get(0);
                // Example: defaults [en, de-DE] use de-DE, while [en] alone keeps the first locale
                // of the system configuration.
                if (firstDefaultLocale.getCountry().isEmpty()) {
                    if (defaultLocales.size() > 1) locale = defaultLocales.get(1);
                } else locale = firstDefaultLocale;
                // Header value is language-country, for example "de-DE".
                headers.put("Accept-Language", locale.getLanguage() + "-" + locale.getCountry());
                return headers;
            }
        };

        requestQueue.add(request);
    }

    public void destroy() {
        api.destroy();
    }

    /**
     * Updates and stores the config only for a non-null response; a null response keeps the old
     * config but is still passed on through the SDK's handler.
     */
    public void fetchClientConfig(final GarnoLixCallback<JSONObject> callback) {
        api.getClientConfig(new GarnoLixCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    clientConfig = response.optJSONObject("clientConfig");
                    appSettings.setClientConfig(clientConfig);
                }

                callback.postResponse(GarnoLixCallback.getHandler(), response);
            }
        });
    }

    /**
     * Server text wins when the config has the key; otherwise isNextToRouter picks the built-in
     * text. getInstructionText follows the same rule.
     */
    public String getDeviceConfirmationText() {
        if (clientConfig != null && clientConfig.has("androidDeviceConfirmationText")) {
            return clientConfig.optString("androidDeviceConfirmationText");
        }

        if (isNextToRouter()) {
            return activity.getString(R.string.phone_location_confirmation_dialog_text_router);
        } else {
            return activity.getString(R.string.phone_location_confirmation_dialog_text);
        }
    }

    public String getInstructionText() {
        if (clientConfig != null && clientConfig.has("androidInstructionText")) {
            return clientConfig.optString("androidInstructionText");
        }

        if (isNextToRouter()) {
            return activity.getString(R.string.analysis_intro_title_router);
        } else {
            return activity.getString(R.string.analysis_intro_title);
        }
    }

    public String getSelfHelpUrl() {
        return api.getSelfHelpUrl();
    }

    /**
     * Returns an empty string before any state has been set.
     */
    public String getUserState() {
        if (userState != null) {
            return userState;
        } else {
            return "";
        }
    }

    /**
     * With a null callback the generated name is dropped; the same holds for the mood and survey
     * senders below.
     */
    public void generateUsername(final MainThreadCallback<String> callback) {
        api.generateUsername(new GarnoLixCallback<String>() {
            @Override
            public void onResponse(String response) {
                if (callback == null) {
                    return;
                }
                callback.onResult(response);
            }
        });
    }

    /**
     * Discards the config held in memory in favour of the one stored in AppSettings.
     */
    public void loadConfig() {
        clientConfig = appSettings.getClientConfig();
    }

    /**
     * Treats an IP address of 0 as not connected, which is how WifiInfo reports that no address
     * has been assigned.
     */
    public boolean isWifiConnected() {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return false;
        }

        return info.getIpAddress() != 0;
    }

    /**
     * Defaults to false when there is no config or the key is absent.
     */
    public boolean isNextToRouter() {
        if (clientConfig != null) {
            return clientConfig.optBoolean("nextToRouter", false);
        } else {
            return false;
        }
    }

    public void notifyRemotePhotoClosed() {
        api.remotePhotoClosed();
    }

    public void notifyRemotePhotoOpened() {
        api.remotePhotoOpened();
    }

    public void startAnalysis(GarnoLixAnalysisHandler analysisHandler) {
        // The quick analysis runs only when the resource reads exactly "yes"; any other value runs
        // the full analysis.
        if ("yes".equals(context.getString(R.string.run_quick_scan))) {
            api.runQuickAnalysis(analysisHandler);
        } else {
            api.runAnalysis(analysisHandler);
        }
    }

    public void startAnalysisFragment(JSONObject options, GarnoLixAnalysisHandler analysisHandler) {
        api.runAnalysisFragment(options, analysisHandler);
    }

    public void sendMoodPanelSelection(String moodCategory, String moodValue, final MainThreadCallback<Boolean> callback) {
        this.api.sendMoodPanelSelection(moodCategory, moodValue, new GarnoLixCallback<Boolean>() {
            public void onResponse(Boolean result) {
                if (callback == null) {
                    return;
                }
                callback.onResult(result);
            }
        });
    }

    public void sendPostSurveyOptInResult(boolean optIn, final MainThreadCallback<Boolean> callback) {
        this.api.sendPostSurveyOptInResult(optIn, new GarnoLixCallback<Boolean>() {
            public void onResponse(Boolean result) {
                if (callback == null) {
                    return;
                }
                callback.onResult(result);
            }
        });
    }

    public void sendPostSurveyPhoneNo(String phoneNo, final MainThreadCallback<Boolean> callback) {
        this.api.sendPostSurveyPhoneNo(phoneNo, new GarnoLixCallback<Boolean>() {
            public void onResponse(Boolean result) {
                if (callback == null) {
                    return;
                }
                callback.onResult(result);
            }
        });
    }

    public void trackPhoto(byte[] photoData, GarnoLixCallback<Boolean> callback) {
        api.trackPhoto(photoData, callback);
    }
}
