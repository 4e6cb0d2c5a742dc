/*
 * Each method checks its CommonDB argument, wraps it in a new CommonDBProxy, asks the proxy's
 * queryInterface for an operation by a string key, casts the result to the matching operation type
 * and delegates one call to it. The helper keeps no state of its own, and every call builds its
 * own proxy. The key passed to queryInterface and the cast on the next line must name the same
 * operation; if the returned object is of another type, the cast throws ClassCastException.
 */
package com.sap.businessone.dboperation;

import com.sap.businessone.dboperation.commondb.CommonDBProxy;
import com.sap.businessone.dboperation.commondb.ExtractSBOClientInstaller;
import com.sap.businessone.dboperation.commondb.GetChartOfAccountList;
import com.sap.businessone.dboperation.commondb.GetLocalizationList;
import com.sap.businessone.dboperation.commondb.RefreshCompanyList;
import com.sap.businessone.dboperation.commondb.RetrieveVersion;
import com.sap.businessone.dboperation.commondb.TrialPeriodOperation;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.odataframework.annotation.Mock;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean under the explicit name CommonDBOperationHelper, so lookups by name
 * depend on this exact string.
 */
@Service(value = "CommonDBOperationHelper")
@Mock
public class CommonDBOperationHelper {

	public String retrieveCommonDBVersion(CommonDB commonDB) {
		// A null CommonDB is rejected with the error ParameterNotFound (502) before any
		// proxy is built. All methods here use this check.
		if (commonDB == null)
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);

		CommonDBProxy common = new CommonDBProxy(commonDB);
		// The key picks which operation the proxy returns, and the cast below assumes it is a
		// RetrieveVersion.
		ExternalDBOperation operation = common.queryInterface("RetrieveVersion");
		return ((RetrieveVersion) operation).retrieveVersion();
	}

	public List<String> getLocalizationList(CommonDB commonDB) {
		if (commonDB == null)
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);

		CommonDBProxy common = new CommonDBProxy(commonDB);
		ExternalDBOperation operation = common.queryInterface("GetLocalizationList");
		return ((GetLocalizationList) operation).getLocalizationList();
	}

	/**
	 * Only commonDB is checked here; localization goes to the operation as given, null included.
	 */
	public List<String> getChartOfAccountList(CommonDB commonDB, String localization) {
		if (commonDB == null)
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);

		CommonDBProxy common = new CommonDBProxy(commonDB);
		ExternalDBOperation operation = common.queryInterface("GetChartOfAccountList");
		return ((GetChartOfAccountList) operation).getChartOfAccountList(localization);
	}

	public boolean refreshCompanyList(CommonDB commonDB) {
		if (commonDB == null)
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);

		CommonDBProxy common = new CommonDBProxy(commonDB);
		ExternalDBOperation operation = common.queryInterface("RefreshCompanyList");
		return ((RefreshCompanyList) operation).refreshCompanyList();
	}

	public int getRemainingDays(CommonDB commonDB) {
		if (commonDB == null)
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);

		CommonDBProxy common = new CommonDBProxy(commonDB);
		// The remaining-days query uses the TrialPeriodOperation key rather than a key of its own.
		ExternalDBOperation operation = common.queryInterface("TrialPeriodOperation");
		return ((TrialPeriodOperation) operation).getRemainingDays();
	}

	/**
	 * Declared to throw Exception, so any checked exception raised by the extract operation
	 * reaches the caller without being wrapped.
	 */
	public void extractSBOClientInstaller(CommonDB commonDB, String extractFolder, String otherFileName) throws Exception {
		// An empty folder string is rejected like a null one, with the same ParameterNotFound error.
		if (commonDB == null || extractFolder == null || extractFolder.isEmpty())
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);

		// otherFileName is not checked here and may reach the operation as null or empty.
		CommonDBProxy common = new CommonDBProxy(commonDB);
		ExternalDBOperation operation = common.queryInterface("ExtractSBOClientInstaller");

		((ExtractSBOClientInstaller) operation).extractSBOClientInstaller(extractFolder, otherFileName);
	}
}
