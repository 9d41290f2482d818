/*
 * Routes text changes from any number of CustomEditText fields to one shared callback, passing
 * each field with its text after every change so a single handler can tell the sources apart.
 */
package com.garnolix.networkanalyzer.camera;

import android.text.Editable;
import android.util.Pair;

import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.custom.CustomEditText;
import com.garnolix.networkanalyzer.custom.SimpleTextWatcher;

public class TextWatcherBinder {
    private MainThreadCallback<Pair<CustomEditText, Editable>> callback;

    public TextWatcherBinder(MainThreadCallback<Pair<CustomEditText, Editable>> callback) {
        this.callback = callback;
    }

    public void bindEditText(final CustomEditText editText) {
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                callback.onResult(new Pair<>(editText, s));
            }
        });
    }
}
