/*
 * Runtime-retained field annotation carrying one int id, so code can read it through reflection to
 * link a field with that id.
 */
package com.garnolix.networkanalyzer.custom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Associates an id with the annotated field
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldBinding {
    public abstract int id();
}
