/*
 * Class-level annotation kept at runtime; insert, update and delete are allowed unless switched
 * off, and persistType defaults to PersistType.JPA. The id and the names default to empty strings.
 */
package com.sap.businessone.odata4j.annotation;

import com.sap.odataframework.config.PersistType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataService {

	String id() default "";

	String entitySetName() default "";

	String entityName() default "";

	boolean insertable() default true;

	boolean updatable() default true;

	boolean deletable() default true;
	
	PersistType persistType() default PersistType.JPA;
}
