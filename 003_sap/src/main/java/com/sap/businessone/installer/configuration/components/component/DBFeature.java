/*
 * Models a database-backed feature that is never reported as installed and whose product key is
 * its own key. Its installed version comes from the attached Database's current version, or an
 * empty FeatureVersion when getDatabase yields nothing. Its new version is borrowed from the
 * SERVER_SHARE feature, but only when every data file of this feature exists under the ORIG_PATH
 * environment directory. Otherwise the new version is FeatureVersion.EMPTY.
 */
package com.sap.businessone.installer.configuration.components.component;

import com.sap.businessone.installer.configuration.components.component.version.FeatureVersion;
import com.sap.businessone.installer.exceptions.MissingRPMPackageException;
import com.sap.businessone.installer.wizard.InstallWizard;

import java.io.File;

public final class DBFeature extends Feature {
    public DBFeature(InstallWizard wizard, String key, FeatureType type) {
        super(wizard, key, type);
    }

    public DBFeature(InstallWizard wizard, String key) {
        super(wizard, key, FeatureType.DEFAULT);
    }

    public DBFeature(InstallWizard wizard, FeatureKey key) {
        this(wizard, key.getKey(), FeatureType.DEFAULT);
    }

    @Override
    public String getProductKey() {
        return this.getKey();
    }

    @Override
    public boolean isCurrentlyInstalled() {
        return false;
    }

    @Override
    protected FeatureVersion determineVersionInstaled() {
        return this.getDatabase()
                .map(Database::getCurrentVersion)
                .map(FeatureVersion::new).orElseGet(FeatureVersion::new);
    }

    @Override
    protected FeatureVersion determineVersionNew() {
        try {
            String origPath = wizard.getMachine().accessShell().getEnv("ORIG_PATH");
            for (String filePath : this.getDataFile()) {
                // origPath is joined to each file path with no separator added, so the data file
                // paths supply any separator that is needed.
                File file = wizard.getMachine().accessFilesystem().getFile(origPath + filePath);
                if (!wizard.getMachine().accessFilesystem().exists(file)) {
                    throw new MissingRPMPackageException(FeatureKey.SERVER_SHARE);
                }
            }
            Feature featureShr = FeatureKey.SERVER_SHARE.getObject(wizard.configuration());
            return FeatureVersion.fromDB(featureShr.getVersionNew().toDBString());
        } catch (MissingRPMPackageException ex) {
            return FeatureVersion.EMPTY;
        }
    }
}
