package com.garnolix.speedtest.ping;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Looks up a public method by name and parameter types on the target's runtime class. A null
 * returnType accepts any return type.
 */
public class MethodInvoker<T> {
    public final String name;
    public final Class<?>[] parameterTypes;
    public final Class<?> returnType;

    public MethodInvoker(Class<?> returnType, String name, Class<?>... parameterTypes) {
        this.returnType = returnType;
        this.name       = name;
        this.parameterTypes = parameterTypes;
    }

    public
    Object invoke(T target, Object... arguments)
            throws InvocationTargetException {
        // A null target throws NullPointerException here.
        Method method = findMethod(target.getClass());
        if (method == null) {
            throw new AssertionError("Method " + name
                                     + " not supported for object " + target);
        }

        try {
            return method.invoke(target, arguments);
        } catch (IllegalAccessException e) {
            // This should not happen, as we check whether the method is public
            // before calling it.
            AssertionError error = new AssertionError("Unexpectedly could not call: "
                                                      + method);
            error.initCause(e);
            throw error;
        }
    }

    public final Method findMethod(Class<?> clazz) {
        // A null name means the method is never found.
        if (name == null) {
            return null;
        }
        try {
            Method method

                = clazz.getMethod(name, parameterTypes);
            // getMethod finds only public methods, inherited ones included. The return type may be
            // a subtype of returnType.
            if (method != null
                && (method.getModifiers() & Modifier.PUBLIC) != 0
                && (returnType == null || returnType.isAssignableFrom(method.getReturnType()))) {
                return method;
            }
        } catch (NoSuchMethodException e) {
            // OK
        }

        return null;
    }

    /**
     * Returns null when the method is missing or cannot be accessed. Runtime exceptions thrown by
     * the method are rethrown unwrapped; checked ones are wrapped in AssertionError.
     */
    public Object invokeQuietly(T target, Object... arguments) {
        try {
            Method method
                = findMethod(target.getClass());
            if (method != null) {
                try {
                    return method.invoke(target, arguments);
                } catch (IllegalAccessException e) {
                    // OK
                }
            }
            return null;

        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            AssertionError error = new AssertionError("Unexpected exception");
            error.initCause(cause);
            throw error;
        }

    }

    /**
     * Unwraps exceptions the same way as invokeQuietly, but a missing method throws
     * AssertionError.
     */
    public Object invokeChecked(T target, Object... arguments) {
        try {
            return invoke(target, arguments);
        } catch (InvocationTargetException e) {
            Throwable targetException = e.getTargetException();
            if (targetException instanceof RuntimeException) {
                throw (RuntimeException) targetException;
            }
            AssertionError error = new AssertionError("Unexpected exception");
            error.initCause(targetException);
            throw error;
        }
    }
}
