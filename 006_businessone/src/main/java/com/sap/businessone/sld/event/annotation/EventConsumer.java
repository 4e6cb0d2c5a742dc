/*
 * Runtime marker for handler classes; an empty type list subscribes the class to every event type.
 */
package com.sap.businessone.sld.event.annotation;

import com.sap.businessone.sld.event.EventType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventConsumer {

    EventType[] type() default {};

}
