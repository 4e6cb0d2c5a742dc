/*
 * Holds validation checks for B1InstallationPackageRepository entities and is registered as the
 * Spring bean "SSoftwareRepositoryService". validate accepts a repository only when its root URI
 * is non-empty.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.odataframework.annotation.Mock;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 
 * <li>Business function of {@link B1InstallationPackageRepository}</li>
 *
 */
@Service("SSoftwareRepositoryService")
@Mock
public class B1InstallationPackageRepositoryService {

	private static final Logger logger = LoggerFactory
			.getLogger(B1InstallationPackageRepositoryService.class);

	/**
	 * StringUtils.isEmpty treats both null and "" as empty. A whitespace-only URI such as " "
	 * counts as non-empty and passes.
	 */
	public Boolean validate(B1InstallationPackageRepository obj) {
		Boolean flag = false;
		String rootUri = obj.getRootURI();
		if (!StringUtils.isEmpty(rootUri)) {
			flag = true;
		}

		return flag;
	}

	/**
	 * Uniqueness is not checked; always returns true.
	 */
	public Boolean checkSoftwareRepositoryUnique(B1InstallationPackageRepository obj) {
		
		obj.getId();
		obj.getRootURI().trim();
		obj.getVersion();

		Boolean flag = false;
		
		flag = true;

		return flag;
	}

	private static void error(B1InstallationPackageRepository obj) {
		DataService ds = obj.getClass().getAnnotation(DataService.class);
		String errorMessage = null;
		if (ds != null) {
			errorMessage = ds.entitySetName();
		} else {
			errorMessage = obj.getClass().getSimpleName();
		}
		throw new ODataServiceException(901,
				new Object[] { errorMessage });
	}

	
}
