/*
 * Marks a class as a service provider with an optional name. Runtime retention lets the mark be
 * read by reflection, and it may annotate only types.
 */
package com.sap.businessone.sld.event.notify.serviceProvider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceProvider {
	String name() default "";
}
