/*
 * Declares two operations on an Extension: importing it and deleting it.
 */
package com.sap.businessone.ext.businesslogic;

import com.sap.businessone.sld.model.Extension;

public interface ExtensionImportProvider {
	
	void importExtension(Extension extension);
	
	void deleteExtension(Extension extension);

}
