/*
 * Manages installation package repository records together with the extensions loaded from them.
 * `persist` first has `ExtensionManager` load extensions from the repository. `delete` refuses
 * repositories still referenced by any `SUnit` (code 505), then removes their extensions before
 * the superclass delete. `remove` goes straight to the entity manager without either step.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.businesslogic.ExtensionManager;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("B1InstallationPackageRepositoryDAO")
public final class B1InstallationPackageRepositoryDaoImpl extends
        GenericDAOImpl<B1InstallationPackageRepository> {

    @Autowired
    private ExtensionManager extensionManager;

    @Override
    public void persist(B1InstallationPackageRepository obj) {
        // Extensions are loaded before the repository is persisted, so an exception thrown while
        // loading them leaves the repository unwritten.
        extensionManager.loadExtensionsFromRepository(getEntityManager(), obj);
        super.getEntityManager().persist(obj);
    }

    @Override
    public B1InstallationPackageRepository merge(B1InstallationPackageRepository obj) {
        return super.getEntityManager().merge(obj);
    }

    @Override
    public void delete(B1InstallationPackageRepository obj) {
        // check if ip repository is associate with su instance
        checkReference(obj);
        // The reference check runs first, so the extensions of a repository still in use are never
        // removed.
        extensionManager.removeExtensions(getEntityManager(), obj);
        super.delete(obj);
    }

    public void remove(B1InstallationPackageRepository obj) {
        super.getEntityManager().remove(obj);
    }

    public List<B1InstallationPackageRepository> queryByVersion(String version) {
        // Uses the session's current entity manager rather than `em`, and returns every repository
        // whose version string matches exactly.
        return JPASession.currentEntityManager()
                .createQuery("select ipr from B1InstallationPackageRepository ipr where ipr.version=:version", B1InstallationPackageRepository.class)
                .setParameter("version", version)
                .getResultList();
    }

    private void checkReference(B1InstallationPackageRepository obj) {
        // Counts the `SUnit` rows pointing at this repository; any count above zero blocks
        // deletion.
        long count = em
                .createQuery(
                        "SELECT count(t) from SUnit t where t.installationPackageRepository=:target",
                        Long.class).setParameter("target", obj)
                .getSingleResult();
        if (count > 0) {
            throw new ODataServiceException(505);
        }
    }

    public Optional<B1InstallationPackageRepository> getFirst() {
        // Loads every repository and returns the first; with no ordering, which one is first is
        // left to the database.
        List<B1InstallationPackageRepository> results = em.createQuery("SELECT r FROM B1InstallationPackageRepository r", B1InstallationPackageRepository.class).getResultList();
        return CollectionUtils.isEmpty(results) ? Optional.empty() : Optional.of(results.get(0));
    }
}
