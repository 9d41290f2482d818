package com.google.firebase.x;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.tracing.FirebaseTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the factory of every named component so that its creation runs between
 * {@code FirebaseTrace.pushTrace(name)} and {@code FirebaseTrace.popTrace()}.
 */
public class b_2 implements ComponentRegistrarProcessor {

    @Override
    public List<Component<?>> processRegistrar(final ComponentRegistrar library) {
        List<Component<?>> components = new ArrayList<>();
        for (Component<?> c : library.getComponents()) {
            // Only components with a non-null getName() are wrapped; the others are added unchanged.
            final String version = c.getName();
            if (version != null) {
                // Keeps the unwrapped factory so the wrapper calls it rather than itself.
                final Component original = c;
                c = original.withFactory(container -> {
                    // The finally pairs each pushTrace(version) with one popTrace(), even when the
                    // factory throws.
                    try {
                        FirebaseTrace.pushTrace(version);
                        return original.getFactory().create(container);
                    } finally {
                        FirebaseTrace.popTrace();
                    }
                });
            }
            components.add(c);
        }
        return components;
    }
}
