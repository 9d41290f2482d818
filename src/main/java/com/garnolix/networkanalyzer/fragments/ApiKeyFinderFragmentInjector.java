package com.garnolix.networkanalyzer.fragments;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

import com.garnolix.networkanalyzer.camera.MessagePresenter;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

/**
 * Assigns ApiKeyFinderFragment's package-private fields for the factory. The parameter names match
 * the fields, not the method names.
 */
public final class ApiKeyFinderFragmentInjector {
    public static void injectActivity(ApiKeyFinderFragment instance, Activity activity) {
        instance.activity = activity;
    }

    public static void injectInputMethodManager(ApiKeyFinderFragment instance,
                                                InputMethodManager inputMethodManager) {
        instance.inputMethodManager = inputMethodManager;
    }

    public static void injectMessagePresenter(ApiKeyFinderFragment instance,
                                              MessagePresenter messagePresenter) {
        instance.messagePresenter = messagePresenter;
    }

    public static void injectSession(ApiKeyFinderFragment instance, GarnoLixHelper sessionManager) {
        instance.sessionManager = sessionManager;
    }
}
