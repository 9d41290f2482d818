package com.google.firebase.u;

public interface a<T> {
    /**
     * The handler's a method takes a b_2 of the same type T.
     */
    void a(a_2<T> handler);

    interface a_2<T> {
        void a(b_2<T> provider);
    }

}
