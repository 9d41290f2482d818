package com.garnolix.networkanalyzer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's stored state (API key, client id, username, client config, EULA and rating flags),
 * kept in a private SharedPreferences file so it survives restarts.
 */
public class AppSettings {
    // When set, MainActivity always adds the no-username slide.
    public static boolean usePlaceholderUsername = false;

    private static final String PREFS_NAME = "AppSettings";
    private static final String API_KEY = "apiKey";
    private static final String CLIENT_ID = "clientId";
    private static final String USERNAME = "username";
    private static final String CLIENT_CONFIG = "clientConfig";
    private static final String ACCEPTED_EULA = "hasAcceptedEula";
    private static final String ANALYSIS_COMPLETED = "analysisCompleted";
    private static final String DATA_SENT = "dataSent";
    private static final String SHOW_APP_RATING = "showAppRatingDialog";
    private static final String FEEDBACK_POSITIVE = "feedbackPositive";

    private final SharedPreferences prefs;

    public AppSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getApiKey() {
        return prefs.getString(API_KEY, null);
    }

    public void setApiKey(String apiKey) {
        prefs.edit().putString(API_KEY, apiKey).apply();
    }

    public UUID getClientId() {
        String clientId = prefs.getString(CLIENT_ID, null);
        return clientId != null ? UUID.fromString(clientId) : null;
    }

    public void setClientId(UUID clientId) {
        prefs.edit().putString(CLIENT_ID, clientId != null ? clientId.toString() : null).apply();
    }

    public String getUsername() {
        return prefs.getString(USERNAME, null);
    }

    public void setUsername(String username) {
        prefs.edit().putString(USERNAME, username).apply();
    }

    /**
     * The config is stored as its JSON text; null when none was stored or it cannot be parsed.
     */
    public JSONObject getClientConfig() {
        String config = prefs.getString(CLIENT_CONFIG, null);
        if (config == null) return null;
        try {
            return new JSONObject(config);
        } catch (JSONException e) {
            return null;
        }
    }

    public void setClientConfig(JSONObject clientConfig) {
        prefs.edit().putString(CLIENT_CONFIG, clientConfig != null ? clientConfig.toString() : null).apply();
    }

    public boolean hasAcceptedEula() {
        return prefs.getBoolean(ACCEPTED_EULA, false);
    }

    public void setHasAcceptedEula(boolean accepted) {
        prefs.edit().putBoolean(ACCEPTED_EULA, accepted).apply();
    }

    public void setAnalysisCompleted(boolean completed) {
        prefs.edit().putBoolean(ANALYSIS_COMPLETED, completed).apply();
    }

    public void setDataSent(boolean sent) {
        prefs.edit().putBoolean(DATA_SENT, sent).apply();
    }

    public void setShowAppRatingDialog(boolean show) {
        prefs.edit().putBoolean(SHOW_APP_RATING, show).apply();
    }

    /**
     * Due once an analysis has completed or its data was sent, until the rating dialog has been
     * dismissed.
     */
    public boolean shouldShowAppRating() {
        return prefs.getBoolean(SHOW_APP_RATING, true)
                && (prefs.getBoolean(ANALYSIS_COMPLETED, false) || prefs.getBoolean(DATA_SENT, false));
    }

    public boolean isFeedbackPositive() {
        return prefs.getBoolean(FEEDBACK_POSITIVE, false);
    }

    public void setFeedbackPositive(boolean positive) {
        prefs.edit().putBoolean(FEEDBACK_POSITIVE, positive).apply();
    }
}
