/*
 * Declares the operation that loads a company's users as a list of B1UserBinding entries.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.sld.model.B1UserBinding;

import java.util.List;

public interface LoadCompanyUsersInterface extends CompanyDBOperation
{
    List<B1UserBinding> loadCompanyUsers();
}
