/*
 * Marks a method as an event handler, and runtime retention lets SyncActionBus find it by
 * reflection.
 */
package com.melritia.lib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Action {
}
