/*
 * Field annotation kept at runtime that carries only insertable and updatable flags, both true
 * unless set otherwise.
 */
package com.sap.businessone.odata4j.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataServiceColumnAction {

	boolean insertable() default true;
	
	boolean updatable() default true;	
}
