/*
 * Answers feature-flag and text queries for the rest of the app. Each call reads the client config
 * JSON held by AppSettings and falls back to Android resources when the config is absent or
 * silent. Flags follow one pattern: a true config value wins, otherwise the resource boolean
 * decides, so the config can switch a feature on but never off. The static debugMode
 * short-circuits some flags before either source is read. Text getters prefer a config string, and
 * some route their resource fallback through getTranslationMap. Both fields must be injected
 * before any lookup.
 */
package com.garnolix.networkanalyzer.camera;

import android.content.Context;
import android.view.ViewGroup;

import com.garnolix.networkanalyzer.AppSettings;
import com.garnolix.onenz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes app-wide feature flags, strings and translations, preferring values from the stored
 * client config over the app's resources.
 */
public class AppConfig {
    // When set, several feature flags return fixed values instead of the configured ones.
    public static boolean debugMode;

    /**
     * Source of the client config JSON. It is queried on every lookup rather than cached here, and
     * is assigned by AppConfigInjector after construction.
     */
    AppSettings appSettings;
    /**
     * Used for resource fallbacks and to resolve string ids in getTranslationOr. It is also
     * assigned by AppConfigInjector.
     */
    Context context;

    public AppConfig() {}

    /**
     * Rebuilds the translation map and re-reads the key-display flag, then hands both with v to
     * ViewTranslator.
     */
    public void translateView(ViewGroup v) {
        ViewTranslator.translateViews(v, getTranslationMap(), shouldShowTranslationKeys());
    }

    /**
     * Config-only flag with no resource fallback: false when there is no client config or the key
     * is absent.
     */
    public boolean shouldShowTranslationKeys() {
        JSONObject config = appSettings.getClientConfig();
        if (config != null) {
            return config.optBoolean("appShowTranslationKeys", false);
        }
        else {
            return false;
        }
    }

    /**
     * Example: with displaySpeedTest false in the config and the resource set to true, the config
     * check fails and the resource returns true. debugMode returns true before either is read.
     */
    public boolean isSpeedTestDisplayed() {
        if(debugMode){ return true; }
        JSONObject config = appSettings.getClientConfig();
        if (config != null && config.optBoolean("displaySpeedTest", false)) { return true; }
        return context.getResources().getBoolean(R.bool.display_speed_test);
    }

    /**
     * Three outcomes: null with no client config, an empty string when the config lacks the key,
     * otherwise the configured code. Callers must handle both null and empty.
     */
    public String getLocalizedCountryCode() {
        JSONObject config = appSettings.getClientConfig();
        if (config != null) {
            return config.optString("localizedCountryCode", "");
        }
        return null;
    }

    /**
     * A config value is returned as is, even an empty one. Only an absent key, where optString
     * yields the null default, falls through to the translated resource string.
     */
    public String getEmailButtonBodyPrefix() {
        JSONObject config = appSettings.getClientConfig();
        if (config != null) {
            String emailButtonBodyPrefix = config.optString("emailButtonBodyPrefix", null);
            if(emailButtonBodyPrefix != null){ return emailButtonBodyPrefix; }
        }
        return getTranslationOr("emailButtonBodyPrefix", R.string.email_button_body_prefix);
    }

    /**
     * Unlike the subject and body prefix, the fallback here is the raw resource string with no
     * translation-map lookup.
     */
    public String getEmailButtonEmail() {
        JSONObject config = appSettings.getClientConfig();
        if (config != null) {
            String emailButtonEmail = config.optString("emailButtonEmail", null);
            if(emailButtonEmail != null){ return emailButtonEmail; }
        }
        return context.getResources().getString(R.string.email_button_email);
    }

    /**
     * Same lookup order as getEmailButtonBodyPrefix, with emailButtonSubject as the key in both
     * the config and the translation map.
     */
    public String getEmailButtonSubject() {
        JSONObject config = appSettings.getClientConfig();
        if (config != null) {
            String emailButtonSubject = config.optString("emailButtonSubject", null);
            if(emailButtonSubject != null){ return emailButtonSubject; }
        }
        return getTranslationOr("emailButtonSubject", R.string.email_button_subject);
    }

    /**
     * Builds a new one-element list on each call without consulting the config or resources.
     */
    public ArrayList<String> getShareApps() {
        ArrayList<String> shareApps = new ArrayList<>();
        shareApps.add("Messenger");
        return shareApps;
    }

    /**
     * The four no-internet and no-wifi getters share one rule: a config string under the
     * android-prefixed key, else the untranslated resource string.
     */
    public String getNoInternetDialogMessage() {
        JSONObject config = appSettings.getClientConfig();
        if (config != null) {
            String androidNoInternetDialogMessage = config.optString("androidNoInternetDialogMessage", null);
            if(androidNoInternetDialogMessage != null){ return androidNoInternetDialogMessage; }
        }
        return context.getResources().getString(R.string.no_internet_dialog_body);
    }

    public String getNoInternetDialogTitle() {
        JSONObject config = appSettings.getClientConfig();
        if (config != null) {
            String androidNoInternetDialogTitle = config.optString("androidNoInternetDialogTitle", null);
            if(androidNoInternetDialogTitle != null){ return androidNoInternetDialogTitle; }
        }
        return context.getResources().getString(R.string.no_internet_dialog_title);
    }

    public String getNoWifiDialogMessage() {
        JSONObject config = appSettings.getClientConfig();
        if (config != null) {
            String androidNoWifiDialogMessage = config.optString("androidNoWifiDialogMessage", null);
            if(androidNoWifiDialogMessage != null){ return androidNoWifiDialogMessage; }
        }
        return context.getResources().getString(R.string.no_wifi_dialog_body);
    }

    public String getNoWifiDialogTitle() {
        JSONObject config = appSettings.getClientConfig();
        if (config != null) {
            String androidNoWifiDialogTitle = config.optString("androidNoWifiDialogTitle", null);
            if(androidNoWifiDialogTitle != null){ return androidNoWifiDialogTitle; }
        }
        return context.getResources().getString(R.string.no_wifi_dialog_title);
    }

    /**
     * No resource fallback: returns null when the config is missing or has no shareButtonUrl.
     * HeaderBinder's share action treats null as "copy the username instead".
     */
    public String getShareButtonUrl() {
        JSONObject config = appSettings.getClientConfig();
        if (config != null) {
            return config.optString("shareButtonUrl", null);
        }
        return null;
    }

    /**
     * The resource string is resolved eagerly, even when the translation map holds key.
     * ViewTranslator then chooses between them using the map and the key-display flag.
     */
    public String getTranslationOr(String key, int resId) {
        return ViewTranslator.translate(getTranslationMap(), key, context.getString(resId), shouldShowTranslationKeys());
    }

    /**
     * Same as getTranslationOr, but the fallback is a caller-given string, so no resource id is
     * resolved.
     */
    public String getTranslationWithFallback(String key, String fallback) {
        return ViewTranslator.translate(getTranslationMap(), key, fallback, shouldShowTranslationKeys());
    }

    /**
     * Builds a fresh HashMap on every call, so changes a caller makes never reach later lookups.
     * Each entry of the config's translationMap object is copied in key order. A JSONException
     * while copying ends the loop but keeps the entries already added, so a partial map is
     * returned rather than an error.
     */
    public Map<String, String> getTranslationMap() {
        Map<String, String> map = new HashMap<>();
        map.put("TESTING_THIS", "OMG IT WORK");
        try {
            JSONObject config = appSettings.getClientConfig();
            if (config != null) {
                JSONObject translationMap = config.optJSONObject("translationMap");
                if (translationMap != null)
                    for (Iterator<?> it = translationMap.keys(); it.hasNext(); ) {
                        // keys() yields untyped values, hence the cast of each key to String.
                        String key = (String) it.next();
                        map.put(key, translationMap.getString(key));
                    }
            }
        }
        catch(JSONException e) { }
        return map;
    }

    /**
     * debugMode forces true. Otherwise a true enableCameraOption wins, then the enable_camera
     * resource decides.
     */
    public boolean isCameraEnabled() {
        if(debugMode){ return true; }
        JSONObject config = appSettings.getClientConfig();
        if (config != null && config.optBoolean("enableCameraOption", false)) { return true; }
        return context.getResources().getBoolean(R.bool.enable_camera);
    }

    /**
     * debugMode has no effect here, nor in isRemoteControlEnabled, isShareButtonEnabled or
     * isSpeedTestButtonEnabled.
     */
    public boolean isEmailButtonEnabled() {
        JSONObject config = appSettings.getClientConfig();
        if (config != null && config.optBoolean("enableEmailButton", false)) { return true; }
        return context.getResources().getBoolean(R.bool.email_button_enabled);
    }

    public boolean isHealthCheckEnabled() {
        if(debugMode){ return true; }
        JSONObject config = appSettings.getClientConfig();
        if (config != null && config.optBoolean("healthCheckEnabled", false)) { return true; }
        return context.getResources().getBoolean(R.bool.health_check_enabled);
    }

    /**
     * Config-only and false by default. Unlike most flags here, debugMode forces false rather than
     * true. optBoolean without a default also yields false for a missing key.
     */
    public boolean isLiveViewPreviewScaleModeFit() {
        if(debugMode){ return false; }
        JSONObject config = appSettings.getClientConfig();
        return (config != null && config.optBoolean("liveViewPreviewScaleModeFit"));
    }

    public boolean isLiveViewEnabled() {
        if(debugMode){ return true; }
        JSONObject config = appSettings.getClientConfig();
        if (config != null && config.optBoolean("liveViewEnabled", false)) { return true; }
        return context.getResources().getBoolean(R.bool.live_view_enabled);
    }

    /**
     * The config key is enableProxy, but the resource fallback is enable_modem_check.
     */
    public boolean isProxyEnabled() {
        if(debugMode){ return true; }
        JSONObject config = appSettings.getClientConfig();
        if (config != null && config.optBoolean("enableProxy", false)) { return true; }
        return context.getResources().getBoolean(R.bool.enable_modem_check);
    }

    public boolean isRemoteControlEnabled() {
        JSONObject config = appSettings.getClientConfig();
        if (config != null && config.optBoolean("remoteControlEnabled", false)) { return true; }
        return context.getResources().getBoolean(R.bool.enable_remote_control);
    }

    /**
     * debugMode forces false, so in debug self-help is off even when the config and the resource
     * enable it.
     */
    public boolean isSelfHelpEnabled() {
        if(debugMode){ return false; }
        JSONObject config = appSettings.getClientConfig();
        if (config != null && config.optBoolean("selfHelpEnabled", false)) { return true; }
        return context.getResources().getBoolean(R.bool.self_help_enabled);
    }

    public boolean isShareButtonEnabled() {
        JSONObject config = appSettings.getClientConfig();
        if (config != null && config.optBoolean("enableShareButton", false)) { return true; }
        return context.getResources().getBoolean(R.bool.share_button_enabled);
    }

    /**
     * Config-only flag that debugMode forces to false.
     */
    public boolean isSharePointerEnabled() {
        if(debugMode){ return false; }
        JSONObject config = appSettings.getClientConfig();
        return (config != null && config.optBoolean("sharePointerEnabled"));
    }

    /**
     * Whether the user must be shown the username (the no-username slide) before the first
     * content slide. Config-only like the pointer sharing; off when the config does not say so.
     */
    public boolean isUsernameRequired() {
        // Unlike sharePointerEnabled, this flag is left unchanged by debugMode.
        JSONObject config = appSettings.getClientConfig();
        return (config != null && config.optBoolean("usernameRequired"));
    }

    public boolean isSpeedTestButtonEnabled() {
        JSONObject config = appSettings.getClientConfig();
        if (config != null && config.optBoolean("speedTestButtonEnabled", false)) { return true; }
        return context.getResources().getBoolean(R.bool.speed_test_button_enabled);
    }

    /**
     * debugMode forces true before the config or the resource is read.
     */
    public boolean isTextMessagingEnabled() {
        if(debugMode){ return true; }
        JSONObject config = appSettings.getClientConfig();
        if (config != null && config.optBoolean("textMessagingEnabled", false)) { return true; }
        return context.getResources().getBoolean(R.bool.text_messaging_enabled);
    }
}
