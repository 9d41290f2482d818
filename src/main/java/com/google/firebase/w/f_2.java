package com.google.firebase.w;

public final class f_2 {
    /**
     * Returns {@code g.e_2.f} as a string.
     *
     * @return the string, or null when its class is not available.
     */
    public static String a() {
        // The catch returns null when g.e_2's class is absent at runtime.
        try {
            return g.e_2.f.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
