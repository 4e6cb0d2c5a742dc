/*
 * Field annotation kept at runtime; by default a column is nullable, has maxLength 250, an empty
 * name and default value, and is insertable and updatable.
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
public @interface DataServiceColumn {

	String name() default "";
	// annotation can not inherit
	boolean nullable() default true;

	int maxLength() default 250;
	
	String defaultValue() default "";
	
	boolean insertable() default true;

	boolean updatable() default true;

}
