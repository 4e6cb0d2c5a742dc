/*
 * Implemented by objects bound to a Machine, so callers can reach that host's access objects.
 */
package com.sap.businessone.installer.machine;

public interface MachineDependant
{
	Machine getMachine();
}
