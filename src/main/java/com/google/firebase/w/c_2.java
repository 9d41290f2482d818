package com.google.firebase.w;

import javax.annotation.Nonnull;

final class c_2 extends g_2 {

    private final String a;
    private final String b;

    /**
     * Both values are required: a null for either throws NullPointerException, so b() and c()
     * never return null.
     */
    c_2(String libraryName, String version) {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.a = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.b = version;
    }

    @Nonnull
    @Override
    public String b() {
        return a;
    }

    @Nonnull
    @Override
    public String c() {
        return b;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compares against any g_2 through b() and c(), so an equal g_2 need not be a c_2.
        if (o instanceof g_2) {
            g_2 that = (g_2) o;
            return (this.a.equals(that.b()))
                    && (this.b.equals(that.c()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal c_2 objects share a hash.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.a.hashCode();
        h$ *= 1000003;
        h$ ^= this.b.hashCode();
        return h$;
    }

    @Override
    public String toString() {
        return "LibraryVersion{" +
                "libraryName=" + a + ", " +
                "version=" + b +
                "}";
    }

}
