/*
 * Throws a BusinessException with the error code, and params if given, only when the condition is
 * true.
 */
package com.sap.businessone.odata4j.enhance;

import com.sap.sbo.common.exception.BusinessException;

public class ODataExceptionUtils {

	public static void check(boolean throwException, String errorCode,
			Object... params) {
		if (throwException) {
			if (params == null) {
				throw new BusinessException(errorCode);
			}
			throw new BusinessException(errorCode, params);
		}
	}

	public static void check(boolean throwException, String errorCode) {
		// The bare null reaches the varargs method as a null array, so the code-only constructor
		// is used.
		check(throwException, errorCode, null);
	}
}
