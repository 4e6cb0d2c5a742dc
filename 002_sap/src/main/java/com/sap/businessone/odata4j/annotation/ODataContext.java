/*
 * Field marker with no members, kept at runtime so reflection can find the fields that carry it.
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
public @interface ODataContext {
}
