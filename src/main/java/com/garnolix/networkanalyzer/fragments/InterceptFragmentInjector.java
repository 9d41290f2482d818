/*
 * Static setters for InterceptFragment's two package-private fields, called by the factory after
 * the base-class injection; each only assigns its argument.
 */
package com.garnolix.networkanalyzer.fragments;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

public final class InterceptFragmentInjector {
    public static void injectActivity(InterceptFragment instance, Activity activity) {
        instance.activity = activity;
    }

    public static void injectGarnoLixHelper(InterceptFragment instance, GarnoLixHelper garnoLixHelper) {
        instance.garnoLixHelper = garnoLixHelper;
    }
}
