/*
 * Remote LicenseServer reference type combining its operations with CORBA object behavior.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.portable.IDLEntity;

public interface LicenseServer extends LicenseServerOperations,
		org.omg.CORBA.Object, IDLEntity {
}
