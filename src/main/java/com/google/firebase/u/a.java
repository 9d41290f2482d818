package com.google.firebase.u;

import com.google.firebase.inject.Provider;

public interface a<T> {
    /**
     * The handler's a method takes a Provider of the same type T.
     */
    void a(a_2<T> handler);

    interface a_2<T> {
        void a(Provider<T> provider);
    }

}
