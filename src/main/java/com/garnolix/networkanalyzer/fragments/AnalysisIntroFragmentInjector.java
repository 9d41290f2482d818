/*
 * Writes the four package-private dependency fields of AnalysisIntroFragment; the factory calls
 * these static setters after the base-class injection, and each one only assigns the value it is
 * given, null included, without touching any view.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.Context;

import com.garnolix.networkanalyzer.AppSettings;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

public final class AnalysisIntroFragmentInjector {
    public static void injectAppConfig(AnalysisIntroFragment instance, AppConfig appConfig) {
        instance.appConfig = appConfig;
    }

    public static void injectContext(AnalysisIntroFragment instance, Context context) {
        instance.context = context;
    }

    public static void injectGarnoLixHelper(AnalysisIntroFragment instance, GarnoLixHelper garnoLixHelper) {
        instance.garnoLixHelper = garnoLixHelper;
    }

    public static void injectAppSettings(AnalysisIntroFragment instance, AppSettings appSettings) {
        instance.appSettings = appSettings;
    }
}
