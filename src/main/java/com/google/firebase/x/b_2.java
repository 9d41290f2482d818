package com.google.firebase.x;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.n;
import com.google.firebase.components.s;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the factory of every named component so that its creation runs between
 * {@code c_2.b(name)} and {@code c_2.a()}.
 */
public class b_2 implements s {

    @Override
    public List<n<?>> a(final ComponentRegistrar library) {
        List<n<?>> components = new ArrayList<>();
        for (n<?> c : library.getComponents()) {
            // Only components with a non-null g() are wrapped; the others are added unchanged.
            final String version = c.g();
            if (version != null) {
                // Keeps the unwrapped factory so the wrapper calls it rather than itself.
                final n<?> original = c;
                c = c.r(container -> {
                    // The finally pairs each c_2.b(version) with one c_2.a(), even when the
                    // factory throws.
                    try {
                        c_2.b(version);
                        return original.f().a(container);
                    } finally {
                        c_2.a();
                    }
                });
            }
            components.add(c);
        }
        return components;
    }
}
