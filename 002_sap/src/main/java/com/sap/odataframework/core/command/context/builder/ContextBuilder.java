/*
 * Declares the one operation every context builder offers: reading a request body into named
 * attributes for a given media type and settings.
 */
package com.sap.odataframework.core.command.context.builder;

import com.sap.businessone.odata4j.format.Settings;

import java.util.Map;

import org.springframework.http.MediaType;

public interface ContextBuilder {
    //解析payload，获得其相应的属性
    public  Map<String, Object> getPayloadAttribute(MediaType mediaType, Settings settings, String payload);
}
