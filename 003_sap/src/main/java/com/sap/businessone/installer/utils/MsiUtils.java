/*
 * Builds msiexec command lines to install, upgrade, downgrade or remove Windows Installer
 * products, runs them through the machine's shell and returns the ReturnValue. The set-based
 * overloads map features to their products and stop at the first product whose command fails,
 * returning that result. When every product succeeds, or the set is empty, they return code 0.
 */
package com.sap.businessone.installer.utils;

import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.MsiFeature;
import com.sap.businessone.installer.configuration.components.component.MsiProduct;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;
import com.sap.businessone.installer.configuration.parameters.Parameter;
import com.sap.businessone.installer.configuration.parameters.ParameterAccess;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;

import java.io.IOException;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class MsiUtils {

    private MsiUtils() {
        throw new UnsupportedOperationException();
    }

    public static ReturnValue uninstall(Machine machine, Set<MsiFeature> features, Purpose purpose) {
        // distinct makes a product shared by several features get uninstalled once, and findFirst
        // stops the lazy stream at the first failure, so the remaining products are never
        // processed.
        return features.stream()
            .map(MsiFeature::getProduct)
            .distinct()
            .map(product -> uninstall(machine, product, purpose))
            .filter(result -> !result.hasCode(0))
            .findFirst()
            .orElseGet(() -> new ReturnValue(0));
    }

    public static ReturnValue uninstall(Machine machine, MsiProduct product, Purpose purpose) {
        // The purpose picks which check defines the installed set: isInstalled for UNINSTALL and
        // isCurrentlyInstalled for anything else.
        Predicate<Feature> predicate = (purpose == Purpose.UNINSTALL)
            ? Feature::isInstalled
            : Feature::isCurrentlyInstalled;

        Set<Feature> allFeaturesInstalledByProduct = product.getFeatures()
            .stream()
            .filter(predicate)
            .collect(Collectors.toSet());

        Set<Feature> allFeaturesToBeUninstalled = product.getFeatures()
            .stream()
            .filter(f -> f.hasPurpose(purpose))
            .collect(Collectors.toSet());

        // When the features marked with the purpose are exactly the installed ones, the whole
        // product is removed by its GUID. Otherwise only those feature keys go to REMOVE, so with
        // A, B and C installed and A and B targeted the command gets REMOVE=A,B.
        if (allFeaturesInstalledByProduct.equals(allFeaturesToBeUninstalled)) {
            return uninstallWhole(machine, product);
        } else {
            String featuresToBeUninstalled = allFeaturesToBeUninstalled.stream()
                    .map(Feature::getKey)
                    .collect(Collectors.joining(","));
            return uninstallPerFeature(machine, product, featuresToBeUninstalled);
        }
    }

    private static ReturnValue uninstallPerFeature(Machine machine, MsiProduct product, String features) {
        // /qn runs without any user interface and /norestart suppresses a reboot; every command
        // here passes both.
        return machine.accessShell().execute("cmd", "/c", "msiexec /i " + product.getFileName(machine) + " REMOVE=" + features + " /qn /norestart");
    }

    private static ReturnValue uninstallWhole(Machine machine, MsiProduct product) {
        return machine.accessShell().execute("cmd", "/c", "msiexec /x " + product.getProductGuid() + " /qn /norestart");
    }

    public static ReturnValue upgrade(Machine machine, MsiProduct product, String features) {
        try {
            // The local cache is backed up before installing. If the backup throws IOException, no
            // install runs, and code -1 carries the message as error text.
            product.backUpLocalCache(machine);
            return install(machine, product, features);
        } catch (IOException e) {
            return new ReturnValue(-1, "", e.getMessage());
        }
    }

    public static ReturnValue downgrade(Machine machine, Set<MsiFeature> features) {
        return features.stream()
            .map(MsiFeature::getProduct)
            .map(product -> downgrade(machine, product))
            .filter(result -> !result.hasCode(0))
            .findFirst()
            .orElseGet(() -> new ReturnValue(0));
    }

    public static ReturnValue downgrade(Machine machine, MsiProduct product) {
        // Reinstalls from the product's local cache path and calls msiexec directly instead of
        // going through cmd /c.
        return machine.accessShell().execute("msiexec", "/i", product.getLocalCache(machine), "/qn", "/norestart");
    }

    public static ReturnValue install(Machine machine, MsiProduct product, String features) {
        ParameterAccess parameters = machine.getWizard().configuration().parameters();

        String productName = product.getFileName(machine);
        // The format string receives the InstallationFolder parameter, which puts the folder in
        // quotes after INSTALLLOCATION; ADDLOCAL takes the features string as given.
        String location = parameters.toString(" INSTALLLOCATION=\"%s\"", Parameter.InstallationFolder);
        String components = String.format(" ADDLOCAL=%s", features);

        return machine.accessShell().execute("cmd", "/c", "msiexec /i " + productName + location + components + " /qn /norestart");
    }

}
