/*
 * Remote reference type for the factory that returns LicenseServer references.
 */
package com.sap.businessone.license.corba;

import org.omg.CORBA.portable.IDLEntity;

public interface LicenseServerFactory extends LicenseServerFactoryOperations,
		org.omg.CORBA.Object, IDLEntity {
}
