package com.google.firebase.w;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Collector for library versions.
 */
public class e_2 {

    private static volatile e_2 a;
    private final Set<g_2> b = new HashSet<>();

    e_2() {
    }

    /**
     * @return the singleton instance of the registry.
     */
    public static e_2 a() {
        // Double-checked locking: the volatile field makes the instance built inside the lock
        // visible to threads that read it without locking.
        e_2 result = a;
        if (result == null) {
            synchronized (e_2.class) {
                result = a;
                if (result == null) {
                    result = new e_2();
                    a = result;
                }
            }
        }
        return result;
    }

    Set<g_2> b() {
        // Returns a read-only view, not a copy, so it reflects later changes to the set.
        synchronized (b) {
            return Collections.unmodifiableSet(b);
        }
    }

}
