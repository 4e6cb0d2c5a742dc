/*
 * Loads error message templates from the files listed under error.path and turns an error code
 * into an ErrorMessage holding the code, a number and the text. The private constructor registers
 * the single instance; getInstance returns null until it has run, and a second construction
 * throws.
 */
package com.sap.businessone.odata4j.config;

import com.sap.sbo.common.config.CustomizedPropertyConfigurer;
import com.sap.sbo.common.config.PropertiesResources;
import com.sap.sbo.common.exception.BusinessException;
import com.sap.sbo.common.exception.SystemException;

import org.apache.commons.lang.StringUtils;

public final class ErrorProperties {
	private static ErrorProperties instance;
	private CustomizedPropertyConfigurer customizedProperty;

	private void initialization(PropertiesResources prop) {
		String[] errorFilePathArr = prop.getStringList("error.path");
		customizedProperty = new CustomizedPropertyConfigurer(errorFilePathArr);
	}

	private ErrorProperties(PropertiesResources prop) {
		if (instance != null) {
			throw new RuntimeException("Instance already created, use getInstance() method");
		}
		instance = this;
		initialization(prop);
	}

	public static ErrorProperties getInstance() {
		return instance;
	}

	/**
	 * The first five characters of the code are dropped and the rest is looked up with an E
	 * prefix, with replaceContext filled into the template.
	 */
	public ErrorMessage getErrorMessage(String errorCode, Object... replaceContext) {
		if (StringUtils.isEmpty(errorCode)) {
			throw new BusinessException("P132B501");
		}
		String code = StringUtils.substring(errorCode, 5, errorCode.length());
		String message = customizedProperty.getString("E" + code, replaceContext);
		if (message == null) {
			throw new SystemException("P132S329");
		}
		// A template is read as a number in characters 1 to 3 and as text from character 5 on; a
		// template shorter than that, or one whose characters 1 to 3 are not digits, throws.
		return new ErrorMessage(errorCode, Integer.parseInt(message.substring(1, 4)), message.substring(5));
	}

	/**
	 * The numeric codes of ODataServiceException share the keys, of at least three digits: code
	 * 502 is key "E502", as is "P132S502"; code 7 is "E007".
	 */
	public ErrorMessage getErrorMessage(int errorCode, Object... replaceContext) {
		String message = customizedProperty.getString(String.format("E%03d", errorCode), replaceContext);
		if (message == null) {
			throw new SystemException("P132S329");
		}
		return new ErrorMessage(errorCode, Integer.parseInt(message.substring(1, 4)), message.substring(5));
	}
}
