/*
 * Common-database operation that returns a list of strings for the language it is given.
 */
package com.sap.businessone.dboperation.commondb;

import java.util.List;

public interface GetChartOfAccountList extends CommonDBOperation {
    List<String> getChartOfAccountList(String language);
}
