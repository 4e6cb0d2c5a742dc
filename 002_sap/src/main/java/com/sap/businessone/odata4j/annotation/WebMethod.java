/*
 * Method annotation kept at runtime; by default entityType is Object, parameters is empty, and the
 * method is side-effecting but neither queryable nor bindable, with row access control applied.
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
public @interface WebMethod {
	String name() default "";
	
	Class<?> entityType() default Object.class;
	
	String[] parameters() default {};
	
	boolean queryable() default false;
	
	boolean isBindable() default false;
	
	boolean isSideEffecting() default true;
	
	boolean ignoreRowAccessControl() default false;
}
