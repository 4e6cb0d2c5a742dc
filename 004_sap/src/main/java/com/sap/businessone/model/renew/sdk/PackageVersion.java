/*
 * Each constant pairs a package version string with the info XML and content archive file names
 * that ContentPackageMetadata appends to the model content path. The older version uses the _old
 * files.
 */
package com.sap.businessone.model.renew.sdk;

public enum PackageVersion {
    VERSION_1_1_4("1.1.4", "Info_old.xml", "content_old.zip"),
    VERSION_2_0_0("2.0.0", "Info.xml", "content.zip");

    private String packageVersion;
    private String InfoFileName;
    private String packageFileName;

    PackageVersion(String packageVersion, String InfoFileName,
                   String packageFileName) {
        this.packageVersion = packageVersion;
        this.InfoFileName = InfoFileName;
        this.packageFileName = packageFileName;
    }

    public String getInfoFileName() {
        return InfoFileName;
    }
    
    public String getPackageFileName() {
        return packageFileName;
    }

    public String getPackageVersion() {
        return packageVersion;
    }
}
