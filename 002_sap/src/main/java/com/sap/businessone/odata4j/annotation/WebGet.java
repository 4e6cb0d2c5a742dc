/*
 * Method marker with no members, kept at runtime so reflection can detect the methods that carry
 * it.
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
public @interface WebGet {
}
