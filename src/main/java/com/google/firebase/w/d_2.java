package com.google.firebase.w;

import com.google.firebase.components.n;
import com.google.firebase.components.v;

import java.util.Iterator;
import java.util.Set;

/**
 * A {@link i_2} implementation that joins all available {@link g_2} instances and all
 * {@link e_2} entries into one string.
 */
public class d_2 implements i_2 {

    private final String a;
    private final e_2 b;

    /**
     * The set is joined once, here; registry entries are read again on every a() call, so later
     * additions appear.
     */
    d_2(Set<g_2> libraryInfos, e_2 registry) {
        this.a = d(libraryInfos);
        this.b = registry;
    }

    /**
     * Component for {@link i_2}.
     */
    public static n<i_2> b() {
        return n.c(i_2.class)
                .b(v.n(g_2.class))
                .f(container -> new d_2(container.c(g_2.class), e_2.a()))
                .d();
    }

    /**
     * Writes name/version pairs separated by single spaces, with none trailing. For example, names
     * x and y with versions 1.0 and 2 give "x/1.0 y/2". Order follows the set's iterator, and an
     * empty set gives an empty string.
     */
    private static String d(Set<g_2> infos) {
        StringBuilder b = new StringBuilder();
        Iterator<g_2> it = infos.iterator();
        while (it.hasNext()) {
            g_2 libraryInfo = it.next();
            b.append(libraryInfo.b());
            b.append('/');
            b.append(libraryInfo.c());
            if (it.hasNext()) {
                b.append(' ');
            }
        }
        return b.toString();
    }

    @Override
    public String a() {
        // Adds the space only when the registry has entries. If the set is empty but the registry
        // is not, the result starts with a space.
        if (b.b().isEmpty()) {
            return a;
        } else {
            return a + ' ' + d(b.b());
        }
    }

}
