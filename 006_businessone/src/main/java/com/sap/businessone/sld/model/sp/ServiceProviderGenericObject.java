/*
 * Abstract base that joins BaseObject with the Monitorable and ServiceProvider contracts and adds
 * nothing but a serialization id.
 */
package com.sap.businessone.sld.model.sp;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.sld.monitor.Monitorable;

public abstract class ServiceProviderGenericObject extends BaseObject implements Monitorable, ServiceProvider {

	private static final long serialVersionUID = 1L;
}
