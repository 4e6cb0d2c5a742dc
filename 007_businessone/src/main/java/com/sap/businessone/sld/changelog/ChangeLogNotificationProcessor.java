/*
 * An empty public class in this package with no fields or methods.
 */
package com.sap.businessone.sld.changelog;

public class ChangeLogNotificationProcessor {

}
