/*
 * Subtype of LicAssign that adds no fields or behavior.
 */
package com.sap.businessone.sld.taskframework.util;

public class LicRecede extends LicAssign {
}
