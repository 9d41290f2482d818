package com.google.firebase.w;

/**
 * Provides version information.
 */
public interface i_2 {

    /**
     * @return The library versions joined into one user agent string.
     */
    String a();

}
