package com.google.firebase.w;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.v;

/**
 * Builds {@link n}s for {@link g_2} objects.
 */
public class h_2 {

    /**
     * Creates a {@link g_2} component with the provided name and version.
     */
    public static n<?> a(String name, String version) {
        // The version is fixed at the time of this call.
        return n.j(g_2.a(name, version), g_2.class);
    }

    /**
     * Creates a {@link g_2} component with the provided name and version, by applying the
     * version supplier on the provided context.
     *
     * @param name            library identifier
     * @param versionSupplier function providing the version string.
     */
    public static n<?> b(final String name,
            final a<Context> versionSupplier) {
        // The version is computed only when the container runs this factory, from the Context it
        // supplies, so it can depend on that Context.
        return n.k(g_2.class)
                .b(v.k(Context.class))
                .f(container -> g_2.a(name, versionSupplier.a(container.a(Context.class))))
                .d();
    }

    /**
     * Supplies a version string.
     *
     * @param <T> context type.
     */
    public interface a<T> {
        /**
         * Returns the version that should be used to create {@link g_2}
         * instances.
         */
        String a(T context);
    }

}
