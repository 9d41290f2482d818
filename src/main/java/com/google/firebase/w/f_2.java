package com.google.firebase.w;

public final class f_2 {
    /**
     * Returns {@code kotlin.KotlinVersion.CURRENT} as a string.
     *
     * @return the string, or null when its class is not available.
     */
    public static String a() {
        // The catch returns null when kotlin.KotlinVersion's class is absent at runtime.
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
