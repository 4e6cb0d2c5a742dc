package com.sap.businessone.dboperation.commondb;

import java.util.List;

/**
 * Obtained from CommonDBProxy.queryInterface("GetLocalizationList"), already bound to a common
 * database.
 */
public interface GetLocalizationList extends CommonDBOperation {
	/**
	 * Get a list of available localizations.
	 * 
	 * @return A list of available localizations.
	 */
	List<String> getLocalizationList();
}
