package com.sap.businessone.sld.constants;

/**
 * Offline status flags for tenant, customer, hosting unit, common services and servers. Each value is a power of 2.
 * 
 */
public final class SldStatus {
	/**
	 * Flags are combined with OR into one long and tested with (status & flag) != 0, e.g. tenant
	 * and hosting unit offline is 1 | 4 = 5.
	 */
	public static final long	tenantOffline	 		 = 1;
	public static final long	customerOffline 		 = 2;
	public static final long	hostingUnitOffline 		 = 4;
	public static final long	commonOffline	 	     = 8;

	public static final long	licenseServerOffline     = 16;
	public static final long	dbServerInstanceOffline  = 32;
	public static final long	PresentationSeverOffline = 64;
	public static final long	resellerOffline          = 128;
}
