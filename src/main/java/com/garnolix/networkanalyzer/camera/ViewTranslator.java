/*
 * Fills the text of tagged views from a translation map. translateViews walks a view tree depth
 * first, and for each view that is not a group and has a String tag, it looks the tag up through
 * translate. The result is set on a RotatingTextView's text list, a Button or a TextView. In dev
 * mode the keys themselves are shown instead of translations.
 */
package com.garnolix.networkanalyzer.camera;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garnolix.networkanalyzer.custom.RotatingTextView;

import java.util.Map;

public class ViewTranslator {

    /**
     * Looks up key first, then "APP_" + key; with only "APP_title" present, key "title" returns
     * that value. With neither present it logs and returns fallback, which the callers pass as the
     * view's current text.
     */
    public static String translate(Map<String, String> translations, String key, String fallback, boolean devMode) {
        if (devMode) {
            return key;
        }

        if (translations.containsKey(key) || translations.containsKey("APP_" + key)) {
            return translations.containsKey(key) ? translations.get(key) : translations.get("APP_" + key);
        } else {
            Log.w("TranslationHelper", "Missing Key: " + key);
            return fallback;
        }
    }

    public static void translateViews(ViewGroup container, Map<String, String> translations, boolean devMode) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            Object tag = view.getTag();
            // Groups are only recursed into, so a String tag on a ViewGroup is never translated.
            if (view instanceof ViewGroup) {
                translateViews((ViewGroup) view, translations, devMode);
            } else if (tag instanceof String) {
                if (view instanceof RotatingTextView) {
                    RotatingTextView rotatingTextView = (RotatingTextView) view;
                    rotatingTextView.setTextList(translate(translations, tag.toString(), rotatingTextView.getTextList(), devMode));
                } else if (view instanceof Button) {
                    Button button = (Button) view;
                    button.setText(translate(translations, tag.toString(), button.getText().toString(), devMode));
                } else if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setText(translate(translations, tag.toString(), textView.getText().toString(), devMode));
                }
            }
        }
    }
}
