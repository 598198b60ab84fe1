/*
 * Stand-in for the platform's trace annotation: marks members that are not traced.
 */
package com.ibm.websphere.ras.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Trivial {
}
