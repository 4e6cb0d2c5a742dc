/*
 * Runtime-retained method annotation with one required Class value, so reflection can read the
 * Class given on a marked method.
 */
package com.sap.businessone.sld.taskframework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/***
 * Indicates a task provider 
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TaskProvider {
	Class<?> value();
}
