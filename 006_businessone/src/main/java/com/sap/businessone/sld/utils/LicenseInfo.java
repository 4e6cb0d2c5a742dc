/*
 * Holds a license server ID, an install number and license assignments as public fields.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.sld.model.LicenseAssignment;

import java.util.List;

class LicenseInfo {
     public int liceseServerID;
     public String installNo;
     public List<LicenseAssignment> las;
}
