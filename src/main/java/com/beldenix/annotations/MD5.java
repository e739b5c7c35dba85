/*
 * Marker Guice binding annotation for fields, without members, letting two injections of one type
 * be told apart at runtime.
 */
package com.beldenix.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MD5 {
}
