/*
 * Text view whose typeface is chosen once, in the constructor, from the all_roboto boolean
 * resource. Because that flag is a resource, the choice can differ between resource
 * configurations.
 */
package com.garnolix.networkanalyzer.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.garnolix.networkanalyzer.camera.FontLoader;
import com.garnolix.onenz.R;

/**
 * Applies the custom typeface unless the all_roboto resource is set
 */
public class ProximaTextView extends AppCompatTextView {

    public ProximaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    private void applyTypeface() {
        if (!getContext().getResources().getBoolean(R.bool.all_roboto)) {
            setTypeface(FontLoader.typeface);
        }
    }
}
