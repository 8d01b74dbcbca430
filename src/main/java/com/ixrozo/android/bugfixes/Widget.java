/*
 * Marker annotation allowed only on type declarations; its SOURCE retention keeps it out of class
 * files and runtime.
 */
package com.ixrozo.android.bugfixes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(value = {ElementType.TYPE})
public @interface Widget {
}
