/*
 * Contract for writing a T to a Writer for a request's UriInfo and for reporting the content type
 * of that output.
 */
package com.sap.businessone.odata4j.format;

import com.sap.odataframework.web.http.UriInfo;

import java.io.Writer;

public interface FormatWriter<T> {

  void write(UriInfo uriInfo, Writer writer, T target);

  String getContentType();

}
