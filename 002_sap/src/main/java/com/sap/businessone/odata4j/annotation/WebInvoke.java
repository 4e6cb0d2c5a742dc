/*
 * Method annotation kept at runtime that names a Spring HttpMethod, which is POST unless another
 * method is given.
 */
package com.sap.businessone.odata4j.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.http.HttpMethod;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebInvoke {
	HttpMethod method() default HttpMethod.POST;
}
