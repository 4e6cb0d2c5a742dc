/*
 * Stores SAML service provider metadata under a normalized issuer and reads it back by issuer.
 * persist and merge lower-case the issuer and strip one trailing slash before delegating, and get
 * normalizes its argument the same way, so stored and queried issuers match.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.SAMLSPMetadata;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository("SAMLSPMetadataDAO")
public class SAMLSPMetadataDAOImpl extends GenericDAOImpl<SAMLSPMetadata> {
    @Override
    public void persist(SAMLSPMetadata metadata) {
        // Example: "ABC/" is stored as "abc"; the pattern removes only a single final slash, so
        // "abc//" becomes "abc/".
        metadata.setIssuer(metadata.getIssuer().toLowerCase().replaceAll("/$", ""));
        super.persist(metadata);
    }

    @Override
    public SAMLSPMetadata merge(SAMLSPMetadata metadata) {
        metadata.setIssuer(metadata.getIssuer().toLowerCase().replaceAll("/$", ""));
        return super.merge(metadata);
    }

    public SAMLSPMetadata get(final String issuer) {
        String name = null;
        // Repeats the persist normalization by hand, so "Issuer/" is queried as "issuer".
        if (issuer.endsWith("/")) {
            name = issuer.substring(0, issuer.length() - 1).toLowerCase();
        } else {
            name = issuer.toLowerCase();
        }
        List<SAMLSPMetadata> metadata = em
                .createQuery("SELECT s FROM SAMLSPMetadata s WHERE s.issuer=:issuer", SAMLSPMetadata.class)
                .setParameter("issuer", name).getResultList();
        if (CollectionUtils.isEmpty(metadata)) {
            return null;
        }
        return metadata.get(0);
    }
}
