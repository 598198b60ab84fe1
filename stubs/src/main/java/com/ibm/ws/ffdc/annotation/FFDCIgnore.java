/*
 * Stand-in for the platform's FFDC annotation: marks catch blocks whose exceptions are not
 * captured.
 */
package com.ibm.ws.ffdc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR })
public @interface FFDCIgnore {
	Class<?>[] value();
}
