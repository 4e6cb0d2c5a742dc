/*
 * Reads SInfo rows keyed by name, either one option at a time or all at once. InfoOption maps each
 * option to its stored name string, and get queries with that string and returns the first match
 * or null.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.SInfo;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository("SInfoDAO")
public class SInfoDAOImpl extends GenericDAOImpl<SInfo> {

    public static enum InfoOption {
        SSO_ENABLED("sso_enabled"),
        SBO_USER_DISABLED("sbo_user_disabled"),
        ENCRYPT_ALGORITHM("encrypt_algorithm"),
        SAML2_CERTIFICATE("saml2_certificate"),
        IS_IDP("is_idp");

        private String value;

        private InfoOption(String value) {
            this.value = value;
        }

        /**
         * Returns the stored name, not the constant name; get relies on this to build its query
         * parameter.
         */
        public String toString() {
            return this.value;
        }

        /**
         * Matching ignores case: "SSO_ENABLED" and "sso_enabled" both give SSO_ENABLED, while an
         * unknown or null name returns null.
         */
        public static InfoOption getOption(String name) {
            for (InfoOption i : InfoOption.values()) {
                if (i.value.equalsIgnoreCase(name)) {
                    return i;
                }
            }

            return null;
        }
    }

    public SInfo get(final InfoOption option) {
        List<SInfo> config = em.createQuery("SELECT c FROM SInfo c WHERE c.name=:name", SInfo.class)
                .setParameter("name", option.toString()).getResultList();
        if (CollectionUtils.isEmpty(config)) {
            return null;
        }
        return config.get(0);
    }

    public List<SInfo> getAll() {
        List<SInfo> config = em.createQuery("SELECT c FROM SInfo c", SInfo.class).getResultList();
        return config;
    }
}
