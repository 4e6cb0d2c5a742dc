package com.sap.odataframework.config.reader;

/**
 * The reader that can read OData configuration information from. for example
 * configuration annotated classes, xml files and so on
 */
public interface ODataServiceReader {

	/** Parse the configuration */
	public void parseConfig(ODataReadContext context);
}
