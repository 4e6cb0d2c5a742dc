/*
 * Whether nothing, all, or only part of something is selected.
 */
package com.sap.businessone.installer.configuration.components.component.attribute;

public enum Selection
{
    NONE,
    FULL,
    PARTIAL;
}
