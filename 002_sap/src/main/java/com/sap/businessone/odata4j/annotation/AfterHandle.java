/*
 * Method annotation kept at runtime, with format defaulting to ".", order to Integer.MAX_VALUE and
 * propagation to false.
 */
package com.sap.businessone.odata4j.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AfterHandle {

	String format() default ".";
	
	int order() default Integer.MAX_VALUE;
	
	boolean propagation() default false;
}
