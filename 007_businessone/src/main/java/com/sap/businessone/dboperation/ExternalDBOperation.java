package com.sap.businessone.dboperation;

/**
 * Has no methods; callers must cast the result to the interface that matches the name they looked
 * up.
 */
public interface ExternalDBOperation {
	// Common interface for the operations returned by the DB proxies' queryInterface
}
