/*
 * Contract with one method taking user, model, version and branch names, returning a boolean.
 */
package com.sap.businessone.sld.function;

public interface ModelPackageService {
    public boolean createPackageModel(String userName, String modelName, String modelVersionId,
                               String modelVersionName, String branchName);
}
