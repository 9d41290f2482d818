/*
 * Holds only static setters and no state; the factory calls all four in turn after the base-class
 * localizer, and each overwrites its field with the argument as given, null included, without
 * touching the fragment's views or listeners.
 */
package com.garnolix.networkanalyzer.fragments;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

import com.garnolix.networkanalyzer.camera.MessagePresenter;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

/**
 * Assigns ApiKeyFinderFragment's package-private fields for the factory; each setter is named
 * after the field it writes.
 */
public final class ApiKeyFinderFragmentInjector {
    public static void injectActivity(ApiKeyFinderFragment instance, Activity activity) {
        instance.activity = activity;
    }

    public static void injectInputMethodManager(ApiKeyFinderFragment instance,
                                                InputMethodManager inputMethodManager) {
        // Must be set before the first focus change, since focusField uses this manager.
        instance.inputMethodManager = inputMethodManager;
    }

    public static void injectMessagePresenter(ApiKeyFinderFragment instance,
                                              MessagePresenter messagePresenter) {
        instance.messagePresenter = messagePresenter;
    }

    public static void injectGarnoLixHelper(ApiKeyFinderFragment instance, GarnoLixHelper garnoLixHelper) {
        instance.garnoLixHelper = garnoLixHelper;
    }
}
