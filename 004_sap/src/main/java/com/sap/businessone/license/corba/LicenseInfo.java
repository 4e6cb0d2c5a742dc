package com.sap.businessone.license.corba;

import org.omg.CORBA.portable.IDLEntity;

/**
 * Interface definition: LicenseInfo.
 */
public interface LicenseInfo extends LicenseInfoOperations,
		org.omg.CORBA.Object, IDLEntity {
}
