/*
 * Marks a type with a single int value as a Guice binding annotation, kept at runtime for
 * reflective lookup.
 */
package com.beldenix.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface ToolbarOverlayView {
    int value();
}
