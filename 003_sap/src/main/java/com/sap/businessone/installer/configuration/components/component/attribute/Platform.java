/*
 * Processor platforms, each carrying the key that FeatureVersion.readFromMsi puts into its MSI
 * file name pattern, such as "x64".
 */
package com.sap.businessone.installer.configuration.components.component.attribute;

public enum Platform
{
    X86("x86"),
    X64("x64");

    private String platformKey;

    private Platform(String aKey)
    {
        platformKey = aKey;
    }

    public String getPlatformKey()
    {
        return platformKey;
    }
}
