/*
 * Gives Extension entities the generic find, update, delete and persist of RepositoryBase.
 */
package com.sap.businessone.ext.repository;

import com.sap.businessone.sld.model.Extension;

import org.springframework.stereotype.Repository;

@Repository("ExtensionRepository")
public class ExtensionDataRepository extends RepositoryBase<Extension> {
	public ExtensionDataRepository() {
		super(Extension.class);
	}
}
