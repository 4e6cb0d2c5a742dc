/*
 * Declares importing an extension and deleting an imported one.
 */
package com.sap.businessone.sld.businesslogic;

import com.sap.businessone.sld.model.Extension;

public interface ExtensionImportProvider {
	void importExtension(Extension extension);
	
	void deleteExtension(Extension extension);
}
