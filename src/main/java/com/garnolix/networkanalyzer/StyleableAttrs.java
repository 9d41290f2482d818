package com.garnolix.networkanalyzer;

import com.garnolix.onenz.R;

/**
 * Attribute id arrays for the custom views that read their XML attributes directly.
 */
public final class StyleableAttrs {
    // RotatingTextView: index 0 = cycle (boolean), 1 = pipe-separated texts (string),
    // 2 = rotation interval in ms (integer).
    public static final int[] attrIds60 = R.styleable.RotatingTextView;
}
