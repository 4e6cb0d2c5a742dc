/*
 * Declares the operations the installer uses on its feature tree. They cover replacing and reading
 * the root, finding and removing features, listing selected features, building the regular and
 * rollback action lists, and querying selection and purpose by key. Each query comes in a String
 * form and a FeatureKey form; in DefaultFeatureAccess the FeatureKey form delegates with the key's
 * string.
 */
package com.sap.businessone.installer.configuration.components;

import com.sap.businessone.installer.actions.AbstractInstallerAction;
import com.sap.businessone.installer.configuration.components.component.Feature;
import com.sap.businessone.installer.configuration.components.component.FeatureKey;
import com.sap.businessone.installer.configuration.components.component.attribute.Purpose;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public interface FeatureAccess {

    Feature resetRoot();

    Feature getRoot();

    @Deprecated Feature get(FeatureKey key);

    Optional<Feature> find(String key);

    Optional<Feature> find(FeatureKey key);

    List<Feature> find(String... keys);

    List<Feature> find(FeatureKey... keys);

    void remove(FeatureKey key);

    Stream<Feature> stream();

    List<Feature> getSelectedFeatures();

    List<Feature> getAllSelectedFeatures();

    List<AbstractInstallerAction> getRegularActions();

    List<AbstractInstallerAction> getRollbackActions();

    boolean isSelected(String key);

    boolean isSelected(FeatureKey key);

    boolean isAnySelected(String... keys);

    boolean isAnySelected(FeatureKey... keys);

    Purpose getPurpose(String key);

    Purpose getPurpose(FeatureKey key);

    boolean hasPurpose(String key, Purpose... values);

    boolean hasPurpose(FeatureKey key, Purpose... values);

}
