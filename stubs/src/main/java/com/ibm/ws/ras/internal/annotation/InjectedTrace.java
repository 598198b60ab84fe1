/*
 * Stand-in for the platform's trace instrumentation marker annotation.
 */
package com.ibm.ws.ras.internal.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface InjectedTrace {
	String[] value() default {};
}
