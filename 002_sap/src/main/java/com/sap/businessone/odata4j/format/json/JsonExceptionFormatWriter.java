/*
 * Writes an ErrorMessage as a JSON "error" object: the code as a string, and a "message" object
 * with lang en-US and the text. When the odata4j.error.stack property is true, it adds an
 * "innererror" object that repeats the message.
 */
package com.sap.businessone.odata4j.format.json;

import com.sap.businessone.odata4j.config.ErrorMessage;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.odataframework.web.http.UriInfo;
import com.sap.sbo.common.config.PropertiesResources;

public class JsonExceptionFormatWriter extends JsonFormatWriter<ErrorMessage>{
	private boolean isShowDebugLog = false;
	private PropertiesResources prop = WebContext.getODataProperties();
	
	public JsonExceptionFormatWriter(String jsonpCallback) {
		super(jsonpCallback);		
		setHasHeader(false);
		// prop is set by its field initializer before this body runs, so it can be read here; the
		// flag stays fixed for this writer's whole life.
		isShowDebugLog = prop.getBoolean("odata4j.error.stack");
	}

	private void writeProp(JsonWriter w, String name,String value){
		w.writeName(name);
		w.writeString(value);
	}
	
	@Override
	protected void writeContent(UriInfo uriInfo, JsonWriter sw, ErrorMessage error) {
		sw.writeName("error");
		sw.startObject();
		{
			// String.valueOf means the code is always written as a JSON string, never as a number.
			writeProp(sw, "code",String.valueOf(error.getErrorCode()));
			sw.writeSeparator();
			sw.writeName("message");
			sw.startObject();{
				writeProp(sw, "lang","en-US");
				sw.writeSeparator();
				writeProp(sw, "value",error.getMessage()==null?"":error.getMessage());
			}sw.endObject();
			// Closes the outer "error" object before returning, so the braces stay balanced when
			// the innererror block is skipped.
			if(!isShowDebugLog){
				sw.endObject();
				return ;
			}
			sw.writeSeparator();
			sw.writeName("innererror");
			sw.startObject();{
				// A null message becomes an empty string, as in the outer "value" above.
				String message =error.getMessage()==null?"":error.getMessage();
				writeProp(sw,"message",message);
			}sw.endObject();
		}	sw.endObject();
	}
	
}
