/*
 * AutoCloseable whose close throws no checked exception, so try-with-resources needs no catch.
 */
package com.sap.odataframework.spring;

public interface EntityManagerReleaser extends AutoCloseable {
	void close();
}
